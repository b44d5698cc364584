/*
 * Adds a required unicode string to the inherited paging request.
 */
package com.quameria.api.modules.common.vo.icon;

import com.quameria.spring.bean.Page;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class UnicodePage extends Page {

    /**
     * Null, empty or whitespace-only values fail validation with this message key.
     */
    @NotBlank(message = "icon.page.unicode.empty")
    private String unicode;
}
