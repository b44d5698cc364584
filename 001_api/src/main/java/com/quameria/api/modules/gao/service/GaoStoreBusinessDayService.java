package com.quameria.api.modules.gao.service;

import com.quameria.api.modules.gao.entity.GaoStoreBusinessDay;
import com.quameria.spring.service.BaseService;

import java.util.List;

/**
 * 营业天 Service 接口
 *
 */
public interface GaoStoreBusinessDayService extends BaseService<GaoStoreBusinessDay, String> {

    /**
     * 确定事项归属营业天
     *
     * @param storeId   店铺 ID
     * @param eventDate 事项日期
     * @return 开启中的营业天
     */
    GaoStoreBusinessDay resolveOpenBusinessDay(String storeId, Integer eventDate);

    /**
     * 重建营业天编号
     *
     * @param storeId        店铺 ID
     * @param beginDateValue 起始日期值（yyyyMMdd）
     */
    void rebuildBusinessDayNo(String storeId, Integer beginDateValue);

    /**
     * 自动结单（日终结算）
     *
     * @param storeId   店铺 ID
     * @param eventDate 事项日期
     */
    void autoCloseBusinessDay(String storeId, Integer eventDate);

    /**
     * 查询营业天列表
     *
     * @param storeId    店铺 ID
     * @param startDate  开始日期
     * @param endDate    结束日期
     * @return 营业天列表
     */
    List<GaoStoreBusinessDay> listByDateRange(String storeId, Integer startDate, Integer endDate);
}
