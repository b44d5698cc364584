package com.quameria.api.modules.system.bean;

import lombok.Data;

import org.springframework.web.multipart.MultipartFile;

/**
 * 文件上传表单，path 和 name 为 URL 编码
 */
@Data
public class TransferFile {

    private String path;
    private String name;
    private long length;
    private MultipartFile file;
}
