package com.quameria.api.modules.common.bean.attachment;

import lombok.Data;

/**
 * APIyeyu - 访问密钥
 *
 */
@Data
public class AccessKey {

    private String value;
    /**
     * A wrapper, so it is null until set.
     */
    private Boolean highAuthority;
}
