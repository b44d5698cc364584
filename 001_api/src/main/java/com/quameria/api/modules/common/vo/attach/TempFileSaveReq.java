package com.quameria.api.modules.common.vo.attach;

import com.quameria.api.modules.common.entity.Attachment;

import lombok.Data;

/**
 * <p>ProjectName:    api</p>
 * <p>Description:    附件保存 DTO</p>
 *
 */
@Data
public class TempFileSaveReq {

    /**
     * 业务类型
     */
    private Attachment.BizType bizType;

    /**
     * 业务 ID
     */
    private String bizId;

    /**
     * 临时文件 ID
     */
    private String[] tempFileIds;
}
