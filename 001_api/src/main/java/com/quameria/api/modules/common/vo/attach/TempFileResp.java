package com.quameria.api.modules.common.vo.attach;

import lombok.Data;

/**
 * <p>ProjectName:    api</p>
 * <p>Description:    创建附件临时文件 DTO</p>
 *
 */
@Data
public class TempFileResp {

    /**
     * 临时文件 ID
     */
    private String id;

    /**
     * 到期时间
     */
    private Long expireAt;
}
