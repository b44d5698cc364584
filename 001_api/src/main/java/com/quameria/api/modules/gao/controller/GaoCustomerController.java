/*
 * Serves customer paging, detail, create, update, delete, lookups, invitation links, statistics
 * and spreadsheet export under /gao/customer, with persistence delegated to GaoCustomerService.
 * Read endpoints decorate the returned customers with attachments of business type GAO_CUSTOMER
 * from AttachmentService. Lists use one batch lookup keyed by customer id, and single results use
 * one lookup per customer. Create and update first ask RoleChecker whether the caller is a
 * GLOBAL_MANAGER in the GAO module. Other callers have the body's store id replaced by the store
 * bound to the logged-in user. Export bypasses the global return wrapper and writes the workbook
 * bytes straight to the servlet response.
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
import com.quameria.api.modules.gao.service.GaoCustomerService;
import com.quameria.api.modules.gao.service.GaoStoreService;
import com.quameria.api.modules.gao.vo.GaoCustomerDailyStateView;
import com.quameria.api.modules.gao.vo.GaoCustomerGenderStatView;
import com.quameria.api.modules.gao.vo.GaoCustomerPage;
import com.quameria.api.modules.gao.vo.GaoCustomerTrendStateReq;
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
import com.quameria.spring.bean.Page;
import com.quameria.spring.bean.PageResult;
import com.quameria.spring.entity.UUIDEntity;
import com.quameria.spring.util.ResponseView;
import com.quameria.utils.Time;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpHeaders;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/gao/customer")
@RequiredArgsConstructor
public class GaoCustomerController {

    /**
     * Used only by detail, to resolve the customer's creator user.
     */
    private final UserService userService;
    /**
     * Decides whether the caller is a GAO global manager; callers who are not are pinned to their
     * own store on create and update.
     */
    private final RoleChecker roleChecker;
    private final AttachmentService attachmentService;
    private final GaoCustomerService service;
    /**
     * Together with userLoginService, maps the logged-in user id to that user's store when the
     * store id has to be forced.
     */
    private final GaoStoreService gaoStoreService;
    private final UserLoginService userLoginService;

    /**
     * 分页查询客户
     */
    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.CUSTOMER_READ)
    @PostMapping("/list")
    @JsonView(ResponseView.Public.class)
    public PageResult<GaoCustomer> list(@RequestBody GaoCustomerPage page) {
        PageResult<GaoCustomer> result = service.pageByQuery(page);
        // Collects the page's ids once, with duplicates removed, so attachments for every row come
        // from a single batch query instead of one query per customer.
        List<String> idList = result.getList().stream()
                .map(UUIDEntity::getId)
                .distinct()
                .toList();
        Map<String, List<Attachment>> attachmentMap = attachmentService.mapByBizIdList(Attachment.BizType.GAO_CUSTOMER, idList);
        // A customer with no attachments has no map entry, so Map.get yields null and that
        // customer's attachmentList is set to null, not to an empty list.
        for (GaoCustomer customer : result.getList()) {
            customer.setAttachmentList(attachmentMap.get(customer.getId()));
        }
        return result;
    }

    /**
     * 查询客户详情
     */
    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.CUSTOMER_READ)
    @PostMapping("/detail")
    @JsonView(ResponseView.Public.class)
    public GaoCustomer detail(@RequestParam String id) {
        GaoCustomer customer = service.get(id);
        // Existence is checked before any field is read, and a missing id is reported with the
        // message "not found customer".
        TimiException.required(customer, "not found customer");
        // The introducer is loaded only when the reference is non-empty. If the referenced id no
        // longer resolves, introducerCustomer is null, its attachment lookup is skipped and null
        // is stored as the introducer.
        if (TimiJava.isNotEmpty(customer.getIntroducerCustomerId())) {
            GaoCustomer introducerCustomer = service.get(customer.getIntroducerCustomerId());
            if (introducerCustomer != null) {
                introducerCustomer.setAttachmentList(attachmentService.listByBizId(Attachment.BizType.GAO_CUSTOMER, introducerCustomer.getId()));
            }
            customer.setIntroducerCustomer(introducerCustomer);
        }
        // The creator is looked up only when a creator id is present, and the result is stored as
        // returned.
        if (TimiJava.isNotEmpty(customer.getCreatorUserId())) {
            customer.setCreatorUser(userService.get(customer.getCreatorUserId()));
        }
        customer.setAttachmentList(attachmentService.listByBizId(Attachment.BizType.GAO_CUSTOMER, customer.getId()));
        return customer;
    }

    /**
     * 创建客户
     */
    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.CUSTOMER_CREATE)
    @PostMapping("/create")
    @JsonView(ResponseView.Public.class)
    public String create(@RequestBody GaoCustomer customer) {
        // For example, a store user bound to store S1 who posts storeId S2 ends up creating the
        // customer in S1, while a global manager posting S2 creates it in S2. The store lookup
        // runs only for callers who are not global managers.
        if (!roleChecker.hasAny(ModuleCode.GAO, GaoRoleCode.GLOBAL_MANAGER.name())) {
            customer.setStoreId(gaoStoreService.getByUserId(userLoginService.getRequireLoginUserId()).getId());
        }
        service.create(customer);
        // The id is read only after service.create returns, so the caller receives the id the
        // entity holds after the create call.
        return customer.getId();
    }

    /**
     * 更新客户
     */
    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.CUSTOMER_UPDATE)
    @PostMapping("/update")
    public void update(@RequestBody GaoCustomer customer) {
        if (!roleChecker.hasAny(ModuleCode.GAO, GaoRoleCode.GLOBAL_MANAGER.name())) {
            customer.setStoreId(gaoStoreService.getByUserId(userLoginService.getRequireLoginUserId()).getId());
        }
        // Applies the same store pinning as create before updateWithAttachment runs, so the saved
        // customer carries the caller's store.
        service.updateWithAttachment(customer);
    }

    /**
     * 删除客户
     */
    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.CUSTOMER_DELETE)
    @PostMapping("/delete")
    public void delete(@RequestParam String id) {
        service.delete(id);
    }

    /**
     * 按 ID 查询客户
     */
    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.CUSTOMER_READ)
    @PostMapping("/find/id")
    @JsonView(ResponseView.Public.class)
    public GaoCustomer findById(@RequestParam String id) {
        // Unlike detail, this loads no introducer or creator, only the customer's own attachments.
        GaoCustomer customer = service.get(id);
        TimiException.required(customer, "not found customer");
        customer.setAttachmentList(attachmentService.listByBizId(Attachment.BizType.GAO_CUSTOMER, customer.getId()));
        return customer;
    }

    /**
     * 按客户编号查询客户
     */
    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.CUSTOMER_READ)
    @PostMapping("/find/code")
    @JsonView(ResponseView.Public.class)
    public GaoCustomer findByCode(@RequestParam String storeId, @RequestParam String code) {
        // The lookup is scoped to the given store. A miss yields a null response here, rather than
        // the not-found check used by detail and findById.
        GaoCustomer customer = service.getByCode(storeId, code);
        if (customer == null) {
            return null;
        }
        customer.setAttachmentList(attachmentService.listByBizId(Attachment.BizType.GAO_CUSTOMER, customer.getId()));
        return customer;
    }

    /**
     * 按客户名称查询客户
     */
    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.CUSTOMER_READ)
    @PostMapping("/find/name")
    @JsonView(ResponseView.Public.class)
    public GaoCustomer findByName(@RequestParam String storeId, @RequestParam String name) {
        // Returns null on a miss, like findByCode, but matches by name within the given store.
        GaoCustomer customer = service.getByName(storeId, name);
        if (customer == null) {
            return null;
        }
        customer.setAttachmentList(attachmentService.listByBizId(Attachment.BizType.GAO_CUSTOMER, customer.getId()));
        return customer;
    }

    /**
     * 导出客户列表
     */
    @AOPLog
    @RequestRateLimit
    @IgnoreGlobalReturn
    @RequireGaoPermission(GaoPermissionCode.CUSTOMER_EXPORT)
    @PostMapping("/export")
    public void export(@RequestBody Page<GaoCustomer> page) throws IOException {
        // The content type and headers are set before anything is written to the output stream.
        // Under the servlet API, headers changed after the response is committed are no longer
        // sent.
        HttpServletResponse resp = TimiSpring.getResponse();
        // The download file name embeds the current time formatted by Time.serialize, so each
        // export's name carries the moment of the request.
        String contentDisposition = Network.getFileDownloadHeader("客户列表-%s.xlsx".formatted(Time.serialize.format(Time.now())));
        resp.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        resp.setHeader(HttpHeaders.CONTENT_DISPOSITION, contentDisposition);
        // Because of @IgnoreGlobalReturn and the void return, the bytes produced by service.export
        // form the entire response body.
        resp.getOutputStream().write(service.export(page));
    }

    /**
     * 按邀请人客户查询被邀请客户
     */
    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.CUSTOMER_READ)
    @PostMapping("/invited/list")
    @JsonView(ResponseView.Public.class)
    public List<GaoCustomer> listInvited(@RequestParam String introducerCustomerId) {
        List<GaoCustomer> result = service.listInvited(introducerCustomerId);
        // Uses the same distinct-id batch lookup as list, so invited customers without attachments
        // also get null.
        List<String> idList = result.stream().map(UUIDEntity::getId).distinct().toList();
        Map<String, List<Attachment>> attachMap = attachmentService.mapByBizIdList(Attachment.BizType.GAO_CUSTOMER, idList);
        for (GaoCustomer customer : result) {
            customer.setAttachmentList(attachMap.get(customer.getId()));
        }
        return result;
    }

    /**
     * 保存邀请关系
     */
    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.CUSTOMER_UPDATE)
    @PostMapping("/invite/save")
    public void saveInvite(@RequestParam String introducerCustomerId, @RequestParam String customerId) {
        // Both ids are required request parameters; the relation links customerId to
        // introducerCustomerId.
        service.saveInviteRelation(introducerCustomerId, customerId);
    }

    /**
     * 删除邀请关系
     */
    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.CUSTOMER_UPDATE)
    @PostMapping("/invite/delete")
    public void deleteInvite(@RequestParam String customerId) {
        // Removing the relation needs only the invited customer's id; no introducer id is passed.
        service.deleteInviteRelation(customerId);
    }

    /**
     * 统计客户每日趋势
     */
    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.CUSTOMER_READ)
    @PostMapping("/state/daily")
    public List<GaoCustomerDailyStateView> dailyStat(@RequestBody GaoCustomerTrendStateReq req) {
        return service.stateDailyTrend(req);
    }

    /**
     * 统计客户性别
     */
    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.CUSTOMER_READ)
    @PostMapping("/state/gender")
    public List<GaoCustomerGenderStatView> genderStat(@RequestParam String storeId) {
        // The storeId is used as sent; no store pinning is applied here, unlike create and update.
        return service.stateGender(storeId);
    }
}
