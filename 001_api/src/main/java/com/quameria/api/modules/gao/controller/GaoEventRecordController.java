/*
 * Exposes HTTP endpoints for listing, viewing, creating, updating, deleting, exporting and ranking
 * event records. Each handler is guarded by a GAO permission, a rate limit and log annotations.
 * Every write path checks whether the caller holds the GLOBAL_MANAGER role. Callers without that
 * role are held to the store that GaoStoreService resolves for the logged-in user, either by
 * stamping that store id onto incoming records or by comparing it with a stored record's store id
 * in checkStore. Read paths fetch records from GaoEventRecordService and then attach related
 * events, customers, operators and attachments through batch or single lookups.
 */
package com.quameria.api.modules.gao.controller;

import com.fasterxml.jackson.annotation.JsonView;
import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.common.entity.Attachment;
import com.quameria.api.modules.common.service.AttachmentService;
import com.quameria.api.modules.gao.annotation.RequireGaoPermission;
import com.quameria.api.modules.gao.bean.GaoPermissionCode;
import com.quameria.api.modules.gao.bean.GaoRoleCode;
import com.quameria.api.modules.gao.entity.GaoCustomer;
import com.quameria.api.modules.gao.entity.GaoEvent;
import com.quameria.api.modules.gao.entity.GaoEventRecord;
import com.quameria.api.modules.gao.service.GaoCustomerService;
import com.quameria.api.modules.gao.service.GaoEventRecordService;
import com.quameria.api.modules.gao.service.GaoEventService;
import com.quameria.api.modules.gao.service.GaoStoreService;
import com.quameria.api.modules.gao.vo.GaoCustomerEventRankView;
import com.quameria.api.modules.gao.vo.GaoEventRecordPage;
import com.quameria.api.modules.gao.vo.GaoEventRecordPageResult;
import com.quameria.api.modules.gao.vo.GaoEventRecordRankPage;
import com.quameria.api.modules.user.service.RoleChecker;
import com.quameria.api.modules.user.service.UserLoginService;
import com.quameria.api.modules.user.service.UserService;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.network.Network;
import com.quameria.spring.TimiSpring;
import com.quameria.spring.annotation.AOPLog;
import com.quameria.spring.annotation.IgnoreGlobalReturn;
import com.quameria.spring.annotation.RequestRateLimit;
import com.quameria.spring.bean.PageResult;
import com.quameria.spring.util.ResponseView;
import com.quameria.utils.Time;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 高订单登记事件记录接口
 */
@RestController
@RequestMapping("/gao/event/record")
@RequiredArgsConstructor
public class GaoEventRecordController {

    private final UserService userService;
    private final RoleChecker roleChecker;
    private final GaoEventService eventService;
    private final AttachmentService attachmentService;
    private final GaoCustomerService customerService;
    private final GaoStoreService gaoStoreService;
    /**
     * Record service that owns paging, number-value sums, creation, update, deletion, export and
     * rank paging.
     */
    private final GaoEventRecordService service;
    private final UserLoginService userLoginService;

    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.EVENT_RECORD_READ)
    @PostMapping("/list")
    @JsonView(ResponseView.Public.class)
    public GaoEventRecordPageResult list(@RequestBody GaoEventRecordPage page) {
        // The page request is passed through unchanged, so any filtering by store or range is left
        // to pageByRange.
        PageResult<GaoEventRecord> pageResult = service.pageByRange(page);
        GaoEventRecordPageResult result = new GaoEventRecordPageResult();
        result.setTotal(pageResult.getTotal());
        result.setList(pageResult.getList());
        // The total is computed from the same page filter as the list, but only when the filter
        // names exactly one number-typed event; otherwise it is left null.
        result.setNumberValueTotal(resolveNumberValueTotal(page));

        // Customer ids are collected once and reused for both the customer lookup and the
        // attachment lookup.
        List<String> customerIdList = result.getList().stream()
                .map(GaoEventRecord::getCustomerId)
                .toList();

        // Related events, customers and attachments are each fetched with one batch call and keyed
        // by id, instead of one query per record.
        Map<String, GaoEvent> eventMap = eventService.mapByIdList(result.getList().stream().map(GaoEventRecord::getEventId).toList());
        Map<String, GaoCustomer> customerMap = customerService.mapByIdList(customerIdList);
        Map<String, List<Attachment>> attachMap = attachmentService.mapByBizIdList(Attachment.BizType.GAO_CUSTOMER, customerIdList);

        for (GaoEventRecord record : result.getList()) {
            // A record whose event or customer id has no match in the batch maps gets null for
            // that field.
            record.setEvent(eventMap.get(record.getEventId()));
            record.setCustomer(customerMap.get(record.getCustomerId()));
            // Attachments can only be hung on a customer that was found, so the null check guards
            // the nested setter.
            if (record.getCustomer() != null) {
                record.getCustomer().setAttachmentList(attachMap.get(record.getCustomerId()));
            }
        }
        return result;
    }

    /**
     * Returns a sum only for a single-event filter of NUMBER type. For example, [e1] with e1
     * numeric gives sumNumberValueByRange(page); [e1, e2], an empty list, a null list or a
     * non-numeric e1 each give null.
     */
    private Long resolveNumberValueTotal(GaoEventRecordPage page) {
        List<String> eventIdList = page.getEventIdList();
        if (eventIdList == null || eventIdList.size() != 1) {
            return null;
        }
        // mapByIdList is reused for the single id, and a missing event yields null from the map.
        GaoEvent event = eventService.mapByIdList(eventIdList).get(eventIdList.get(0));
        if (event == null || event.getValueType() != GaoEvent.ValueType.NUMBER) {
            return null;
        }
        return service.sumNumberValueByRange(page);
    }

    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.EVENT_RECORD_READ)
    @PostMapping("/detail")
    @JsonView(ResponseView.Public.class)
    public GaoEventRecord detail(@RequestParam String id) {
        GaoEventRecord record = service.get(id);
        // The record must exist before its store id is read for the permission check.
        TimiException.required(record, "not found event record");
        // The store check comes before any related data is loaded, so a caller from another store
        // is stopped before customer, event or operator lookups run.
        checkStore(record.getStoreId());
        record.setCustomer(customerService.get(record.getCustomerId()));
        if (record.getCustomer() != null) {
            // Customer attachments are listed under the customer biz type and keyed by the
            // customer id.
            record.getCustomer().setAttachmentList(attachmentService.listByBizId(Attachment.BizType.GAO_CUSTOMER, record.getCustomerId()));
        }
        record.setEvent(eventService.get(record.getEventId()));
        record.setOperator(userService.get(record.getOperatorUserId()));
        // The record's own attachments use a separate biz type keyed by the record id.
        record.setAttachmentList(attachmentService.listByBizId(Attachment.BizType.GAO_EVENT_RECORD, record.getId()));
        return record;
    }

    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.EVENT_RECORD_CREATE)
    @PostMapping("/create")
    public void create(@RequestBody GaoEventRecord record) {
        // 更新 STORE_ID
        if (!roleChecker.hasAny(ModuleCode.GAO, GaoRoleCode.GLOBAL_MANAGER.name())) {
            // Non-managers get the store of the logged-in user, read through getByUserId and its
            // id, in place of any store id sent in the body; global managers keep the submitted
            // value.
            record.setStoreId(gaoStoreService.getByUserId(userLoginService.getRequireLoginUserId()).getId());
        }
        service.create(record);
    }

    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.EVENT_RECORD_CREATE)
    @PostMapping("/create/batch")
    public void createBatch(@RequestBody List<GaoEventRecord> recordList) {
        // 更新 STORE_ID
        if (!roleChecker.hasAny(ModuleCode.GAO, GaoRoleCode.GLOBAL_MANAGER.name())) {
            // The caller's store id is fetched once and stamped on every record in the batch.
            String storeId = gaoStoreService.getBelongIdByRequiredLoginUserId();
            for (GaoEventRecord record : recordList) {
                record.setStoreId(storeId);
            }
        }
        service.createBatch(recordList);
    }

    /**
     * 创建登记事件并关联创建客户
     *
     * @param customer 客户数据
     */
    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.EVENT_RECORD_CREATE)
    @PostMapping("/create/customer")
    public void createWithCustomer(@RequestBody GaoCustomer customer) {
        // 更新 STORE_ID
        if (!roleChecker.hasAny(ModuleCode.GAO, GaoRoleCode.GLOBAL_MANAGER.name())) {
            String storeId = gaoStoreService.getBelongIdByRequiredLoginUserId();
            // Only the event records nested inside the customer receive the store id; the customer
            // object itself is passed on as received.
            for (GaoEventRecord record : TimiJava.safeIterable(customer.getEventRecordList())) {
                record.setStoreId(storeId);
            }
        }
        service.createWithCustomer(customer);
    }

    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.EVENT_RECORD_UPDATE)
    @PostMapping("/update")
    public void update(@RequestBody GaoEventRecord record) {
        // 更新 STORE_ID
        if (!roleChecker.hasAny(ModuleCode.GAO, GaoRoleCode.GLOBAL_MANAGER.name())) {
            // A non-manager may only update a record that already belongs to their store. The
            // check runs only when an id is given and the record exists, and the store id is then
            // overwritten with the caller's own.
            if (record.getId() != null) {
                GaoEventRecord existing = service.get(record.getId());
                if (existing != null) {
                    checkStore(existing.getStoreId());
                }
            }
            record.setStoreId(gaoStoreService.getBelongIdByRequiredLoginUserId());
        }
        service.update(record);
    }

    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.EVENT_RECORD_DELETE)
    @PostMapping("/delete")
    public void delete(@RequestParam String id) {
        GaoEventRecord record = service.get(id);
        TimiException.required(record, "not found event record");
        checkStore(record.getStoreId());
        service.delete(id);
    }

    /**
     * Global managers skip the check. For anyone else, the caller's own store id must equal the
     * record's store id. For example, own store "s1" against record store "s2" fails with the "no
     * permission for other store data" message.
     */
    private void checkStore(String storeId) {
        if (!roleChecker.hasAny(ModuleCode.GAO, GaoRoleCode.GLOBAL_MANAGER.name())) {
            TimiException.requiredTrue(gaoStoreService.getBelongIdByRequiredLoginUserId().equals(storeId), "无权操作其他门店数据");
        }
    }

    @AOPLog
    @RequestRateLimit
    @IgnoreGlobalReturn
    @RequireGaoPermission(GaoPermissionCode.EVENT_RECORD_EXPORT)
    @PostMapping("/export")
    public void export(@RequestBody GaoEventRecordPage page) throws IOException {
        // The handler writes the workbook bytes straight to the servlet response.
        // IgnoreGlobalReturn is applied to this void method, which has no body to wrap.
        HttpServletResponse resp = TimiSpring.getResponse();
        // The download file name embeds the current time, formatted by Time.serialize, so repeated
        // exports get distinct names.
        String contentDisposition = Network.getFileDownloadHeader("登记事件记录-%s.xlsx".formatted(Time.serialize.format(Time.now())));
        resp.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        // Content type and disposition must be set before the body is written, because headers
        // sent after the response commits are not applied.
        resp.setHeader("Content-Disposition", contentDisposition);
        resp.getOutputStream().write(service.export(page));
    }

    /**
     * 分页查询客户事件排名
     *
     * @param page 排名请求
     * @return 排名分页结果
     */
    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.STAT_READ)
    @PostMapping("/rank")
    public PageResult<GaoCustomerEventRankView> eventRank(@RequestBody GaoEventRecordRankPage page) {
        // 排名目标客户不强制门店隔离
        PageResult<GaoCustomerEventRankView> result = service.pageRankByRange(page);
        // Ids are de-duplicated because one customer can appear on several rank rows.
        List<String> customerIdList = result.getList().stream()
                .map(GaoCustomerEventRankView::getCustomerId)
                .distinct()
                .toList();
        // With no rows there is nothing to enrich, so the customer and attachment lookups are
        // skipped.
        if (customerIdList.isEmpty()) {
            return result;
        }

        Map<String, GaoCustomer> customerMap = customerService.mapByIdList(customerIdList);
        Map<String, List<Attachment>> attachmentMap = attachmentService.mapByBizIdList(Attachment.BizType.GAO_CUSTOMER, customerIdList);
        for (GaoCustomerEventRankView view : result.getList()) {
            GaoCustomer customer = customerMap.get(view.getCustomerId());
            if (customer != null) {
                customer.setAttachmentList(attachmentMap.get(view.getCustomerId()));
            }
            // Rows whose customer is not found get a null customer, and that customer carries no
            // attachments.
            view.setCustomer(customer);
        }
        return result;
    }
}
