/*
 * Carries one event's summed number value for a single date value.
 */
package com.quameria.api.modules.gao.vo;

import lombok.Data;

/**
 * 行为事件数值每日合计视图
 */
@Data
public class GaoEventRecordNumberValueDailyStatView {

	private String eventId;
	private Integer dateValue;
	private Long dailyNumberValue;
}
