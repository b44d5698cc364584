/*
 * Result row pairing a gender with its customer count, as read by a statistics query.
 */
package com.quameria.api.modules.gao.vo;

import com.quameria.api.modules.user.bean.Gender;

import lombok.Data;

@Data
public class GaoCustomerGenderStatView {

    /** 性别，未填写为空 */
    private Gender gender;
    /** 顾客数 */
    private Long customerCount;
}
