package com.quameria.api.modules.gao.vo;

import com.quameria.java.bean.BasePage;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 行为事件顾客排行榜分页查询
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class GaoEventRecordRankPage extends BasePage {

	/** 所属场馆 ID */
	private String storeId;
	/** 所属顾客 ID */
	private String customerId;
	/** 所属事件 ID */
	private List<String> eventIdList;
	/** 榜单类型 */
	private RankType rankType;
	/** 开始时间 */
	private Long beginAt;
	/** 结束时间 */
	private Long endAt;
	/** 今天日期值 */
	private Integer todayDateValue;

	/**
	 * 行为事件榜单类型
	 */
	public enum RankType {

		/** 累计天数 */
		TOTAL_DAYS,
		/** 累计次数 */
		TOTAL_COUNT,
		/** 连续天数 */
		CONTINUOUS_DAYS,
		/** 累计数值总合 */
		TOTAL_NUMBER_VALUE
	}
}
