/*
 * Pairs a latest-marker number with the full icon list; Lombok generates the accessors.
 */
package com.quameria.api.modules.common.vo.icon;

import com.quameria.api.modules.common.entity.Icon;

import java.util.List;

import lombok.Data;

@Data
public class AllResponse {
    /** 最新标记 */
    private long latest;
    /** 所有图标 */
    private List<Icon> icons;
}
