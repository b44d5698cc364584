package com.quameria.api.modules.common.service;

import com.quameria.api.modules.common.vo.attach.TempFileResp;
import com.quameria.api.modules.common.vo.attach.TempFileSaveReq;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * 临时文件服务
 */
public interface TempFileService {

    /**
     * 创建临时文件
     */
    List<TempFileResp> create(List<MultipartFile> multipartFiles, Long ttl);

    /**
     * 转存附件
     */
    void save(TempFileSaveReq req);
}
