package com.quameria.api.modules.gao.vo;

import lombok.Data;

/**
 * 岩币手动调整请求
 */
@Data
public class GaoPointAdjustRequest {

	/** 调整请求 ID */
	private String adjustRequestId;
	/** 所属场馆 ID */
	private String storeId;
	/** 所属顾客 ID */
	private String customerId;
	/** 岩币数量变化 */
	private Long pointDelta;
	/** 备注 */
	private String remark;
}
