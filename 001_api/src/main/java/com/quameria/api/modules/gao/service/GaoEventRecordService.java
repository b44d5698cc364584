package com.quameria.api.modules.gao.service;

import com.quameria.api.modules.gao.entity.GaoCustomer;
import com.quameria.api.modules.gao.entity.GaoEventRecord;
import com.quameria.api.modules.gao.vo.GaoCustomerEventRankView;
import com.quameria.api.modules.gao.vo.GaoEventRecordPage;
import com.quameria.api.modules.gao.vo.GaoEventRecordRankPage;
import com.quameria.java.TimiJava;
import com.quameria.spring.bean.PageResult;
import com.quameria.spring.service.BaseService;

import java.io.IOException;
import java.util.List;

/**
 * 事件记录 Service 接口
 * <p>
 * 负责 gao_event_record 的分页查询和 Excel 导出。
 * 基础写操作继承自 BaseService。
 *
 */
public interface GaoEventRecordService extends BaseService<GaoEventRecord, String> {

    /**
     * 根据顾客 ID 查询事件记录列表
     *
     * @param customerId 顾客 ID
     * @return 事件记录列表
     */
    List<GaoEventRecord> listByCustomerId(String customerId);

    /**
     * 批量创建事件记录
     *
     * @param recordList 事件记录列表
     */
    default void createBatch(List<GaoEventRecord> recordList) {
        // Records are created one at a time through create, in list order, so any override of
        // create runs for every record. If one call throws, iteration stops and earlier records
        // have already been passed to create; only a surrounding transaction can undo them.
        TimiJava.safeIterable(recordList).forEach(this::create);
    }

    /**
     * 同步区间内容至用户
     *
     * @param customer 需同步的用户
     */
    void createWithCustomer(GaoCustomer customer);

    /**
     * 分页组合筛选查询事件记录
     *
     * @param page 分页查询对象
     * @return 事件记录分页结果
     */
    PageResult<GaoEventRecord> pageByRange(GaoEventRecordPage page);

    /**
     * 时间区间内事件数值合计
     *
     * @param page 分页查询对象
     * @return 数值合计
     */
    Long sumNumberValueByRange(GaoEventRecordPage page);

    /**
     * 服务次数排行分页
     *
     * @param page 服务次数排行查询对象
     * @return 服务次数排行分页结果
     */
    PageResult<GaoCustomerEventRankView> pageRankByRange(GaoEventRecordRankPage page);

    /**
     * 导出事件记录 Excel
     *
     * @param page 分页查询对象
     * @return Excel 文件字节
     */
    byte[] export(GaoEventRecordPage page) throws IOException;
}
