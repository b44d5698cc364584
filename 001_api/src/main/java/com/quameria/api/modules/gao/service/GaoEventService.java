package com.quameria.api.modules.gao.service;

import com.quameria.api.modules.gao.entity.GaoEvent;
import com.quameria.spring.service.BaseService;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 按摩事项 Service 接口
 * <p>
 * 负责 gao_event 的读取及按事项角色权限读取。
 * 基础写操作继承自 BaseService。
 *
 */
public interface GaoEventService extends BaseService<GaoEvent, String> {

    /**
     * 根据 ID 列表批量查询事项
     */
    Map<String, GaoEvent> mapByIdList(Collection<String> idList);

    /**
     * 根据事项 ID 列表批量查询事项-角色映射
     */
    Map<String, List<String>> mapRoleCodeListByEventIdList(Collection<String> eventIdList);

    /**
     * 查询当前店铺有效且当前用户可访问的事项列表
     *
     * @param storeId 店铺ID
     * @return 事项列表
     */
    List<GaoEvent> listValid(String storeId);

    /**
     * 查询事项角色标签标识集合
     *
     * @param eventId 事项 ID
     * @return 角色标签标识列表
     */
    List<String> listRoleCode(String eventId);

    /**
     * 按列表重排事项 sort
     */
    void sort(List<String> idList);
}
