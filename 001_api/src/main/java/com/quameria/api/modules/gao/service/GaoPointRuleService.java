package com.quameria.api.modules.gao.service;

import com.quameria.api.modules.gao.entity.GaoPointRule;
import com.quameria.spring.service.BaseService;

import java.util.List;

/**
 * 积分规则 Service
 *
 */
public interface GaoPointRuleService extends BaseService<GaoPointRule, String> {

    /**
     * 根据店铺、事项和时间查询启用规则
     */
    List<GaoPointRule> listActive(String storeId, String eventId, long eventAt);

    /**
     * 根据 ID 列表批量查询积分规则
     */
    List<GaoPointRule> listByIdList(List<String> pointRuleIds);

    /**
     * 更新规则排序权重
     *
     * @param idList 按新展示顺序排列的积分规则 ID 列表
     */
    void sort(List<String> idList);

    /**
     * 新增积分规则并同步事项绑定
     */
    @Override
    void create(GaoPointRule rule);

    /**
     * 更新积分规则并同步事项绑定
     */
    @Override
    void update(GaoPointRule rule);

    /**
     * 逻辑删除积分规则并同步清理事项绑定
     */
    @Override
    void delete(String id);
}
