/*
 * Mutable pair holding a name-table record's numeric ID and its string value.
 */
package com.quameria.font.icon.ttf;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * name 表记录：nameID 与字符串值
 */
@Data
@AllArgsConstructor
class NameRecord {
    private int id;
    private String value;
}
