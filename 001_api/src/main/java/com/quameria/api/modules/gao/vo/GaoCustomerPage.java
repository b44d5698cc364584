package com.quameria.api.modules.gao.vo;

import com.quameria.java.bean.BasePage;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 顾客分页查询参数
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class GaoCustomerPage extends BasePage {

    /** 店铺 ID */
    private String storeId;

    /** 关键字，编号、姓名 */
    private String keyword;

    /** 标签列表 */
    private List<String> tagIdList;
}
