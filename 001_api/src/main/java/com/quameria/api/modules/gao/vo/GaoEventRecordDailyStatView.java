/*
 * Carries one event's record count for a single date value.
 */
package com.quameria.api.modules.gao.vo;

import lombok.Data;

/**
 * 行为事件每日统计视图
 */
@Data
public class GaoEventRecordDailyStatView {

	private String eventId;
	private Integer dateValue;
	private Long dailyCount;
}
