package com.quameria.api.modules.gao.vo;

import com.fasterxml.jackson.annotation.JsonView;
import com.quameria.api.modules.gao.entity.GaoEventRecord;
import com.quameria.spring.bean.PageResult;
import com.quameria.spring.util.ResponseView;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 行为事件分页结果
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class GaoEventRecordPageResult extends PageResult<GaoEventRecord> {

	/** 数值总合 */
	@JsonView(ResponseView.Public.class)
	private Long numberValueTotal;
}
