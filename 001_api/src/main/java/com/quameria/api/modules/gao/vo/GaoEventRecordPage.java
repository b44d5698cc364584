package com.quameria.api.modules.gao.vo;

import com.quameria.java.bean.BasePage;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 行为事件分页查询
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class GaoEventRecordPage extends BasePage {

	/** 所属场馆 ID */
	private String storeId;
	/** 所属顾客 ID */
	private String customerId;
	/** 行为事件 ID */
	private List<String> eventIdList;
	/** 搜索关键词 */
	private String keyword;
	/** 开始时间 */
	private Long beginAt;
	/** 结束时间 */
	private Long endAt;
}
