package com.quameria.api.modules.gao.service;

import com.quameria.api.modules.gao.entity.GaoCustomer;
import com.quameria.api.modules.gao.vo.GaoCustomerDailyStateView;
import com.quameria.api.modules.gao.vo.GaoCustomerGenderStatView;
import com.quameria.api.modules.gao.vo.GaoCustomerPage;
import com.quameria.api.modules.gao.vo.GaoCustomerTrendStateReq;
import com.quameria.spring.bean.Page;
import com.quameria.spring.bean.PageResult;
import com.quameria.spring.entity.UUIDEntity;
import com.quameria.spring.service.BaseService;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 按摩顾客信息 Service 接口
 * <p>
 * 负责 gao_customer 的创建、编辑、筛选查询、邀请关系维护。
 *
 */
public interface GaoCustomerService extends BaseService<GaoCustomer, String> {

    /**
     * 分页组合筛选查询顾客
     *
     * @param page 分页查询对象
     * @return 顾客分页结果
     */
    PageResult<GaoCustomer> pageByQuery(GaoCustomerPage page);

    /**
     * 创建或更新顾客附件信息
     *
     * @param customer 顾客信息
     */
    void updateWithAttachment(GaoCustomer customer);

    /**
     * 根据编号查询顾客
     */
    GaoCustomer getByCode(String storeId, String code);

    /**
     * 根据姓名查询顾客
     */
    GaoCustomer getByName(String storeId, String name);

    /**
     * 根据 ID 列表批量查询顾客
     */
    List<GaoCustomer> listByIdList(Collection<String> idList);

    /**
     * 根据 ID 列表批量查询顾客映射表
     */
    default Map<String, GaoCustomer> mapByIdList(Collection<String> idList) {
        // Keys are entity IDs, so duplicate IDs returned by listByIdList make Collectors.toMap
        // throw IllegalStateException, and a null element fails on getId. Requested IDs with no
        // matching customer are simply absent from the map, so callers must expect a null lookup.
        // The map type and iteration order are not specified; do not rely on the order of idList.
        return listByIdList(idList).stream().collect(Collectors.toMap(UUIDEntity::getId, item -> item));
    }

    /**
     * 导出顾客 Excel
     *
     * @param page 分页查询对象
     * @return Excel 文件字节
     */
    byte[] export(Page<GaoCustomer> page) throws IOException;

    /**
     * 筛选 invited_by 指定推荐人的顾客列表
     *
     * @param inviterId 推荐人 ID
     * @return 被推荐顾客列表
     */
    List<GaoCustomer> listInvited(String inviterId);

    /**
     * 保存邀请关系（被邀请人.invited_by = 邀请人ID）
     *
     * @param inviterId 邀请人 ID
     * @param inviteeId 被邀请人 ID
     */
    void saveInviteRelation(String inviterId, String inviteeId);

    /**
     * 删除邀请关系
     *
     * @param inviteeId 被邀请人 ID
     */
    void deleteInviteRelation(String inviteeId);

    /**
     * 用户每日状态变化趋势
     *
     * @param req 用户状态趋势请求
     * @return 每日状态变化列表
     */
    List<GaoCustomerDailyStateView> stateDailyTrend(GaoCustomerTrendStateReq req);

    /**
     * 用户性别分布统计
     *
     * @param storeId 店铺 ID
     * @return 性别统计列表
     */
    List<GaoCustomerGenderStatView> stateGender(String storeId);
}
