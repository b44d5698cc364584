/*
 * Response carrying a temporary file ID and its expiry time.
 */
package com.quameria.api.modules.common.vo;

import lombok.Data;

@Data
public class TempFileResponse {

    /**
     * 临时文件 ID
     */
    private String id;

    /**
     * 过期时间
     */
    private Long expireAt;
}
