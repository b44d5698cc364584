/*
 * Manages tags owned by Gao stores and the links between tags and customers or event records, on
 * top of the shared TagService. Every tag it creates or lists gets owner type GAO_STORE. Callers
 * without the GLOBAL_MANAGER role are confined to their own store, whose id GaoStoreService
 * resolves from the logged-in user. requireStoreTag and requireStoreBiz enforce that limit for
 * single tags and for customer or event-record targets. The detail, update, delete, list-by-target
 * and apply endpoints run these checks before calling TagService.
 */
package com.quameria.api.modules.gao.controller;

import com.fasterxml.jackson.annotation.JsonView;
import com.quameria.api.annotation.RequireCorePermission;
import com.quameria.api.bean.CorePermissionCode;
import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.common.entity.Tag;
import com.quameria.api.modules.common.entity.TagApply;
import com.quameria.api.modules.common.service.TagService;
import com.quameria.api.modules.gao.bean.GaoRoleCode;
import com.quameria.api.modules.gao.entity.GaoCustomer;
import com.quameria.api.modules.gao.entity.GaoEventRecord;
import com.quameria.api.modules.gao.service.GaoCustomerService;
import com.quameria.api.modules.gao.service.GaoEventRecordService;
import com.quameria.api.modules.gao.service.GaoStoreService;
import com.quameria.api.modules.user.service.RoleChecker;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.annotation.AOPLog;
import com.quameria.spring.annotation.RequestRateLimit;
import com.quameria.spring.bean.Page;
import com.quameria.spring.bean.PageResult;
import com.quameria.spring.util.ResponseView;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 标签
 */
@RestController
@AllArgsConstructor(onConstructor = @__(@Autowired))
@RequestMapping("/gao/tag")
public class GaoTagController {

    /**
     * The shared tag service. This controller applies owner scoping before any call reaches it.
     */
    private final TagService service;
    private final RoleChecker roleChecker;
    private final GaoStoreService storeService;
    private final GaoCustomerService customerService;
    private final GaoEventRecordService eventRecordService;
    /**
     * Forces the GAO_STORE owner type into the equality example and, for non-global managers, the
     * caller's store id as owner, then pages by keyword or by example. A null equals example is
     * first replaced with an empty Tag so the setters below have an object to write into.
     */
    @JsonView(ResponseView.Public.class)
    @RequestRateLimit
    @RequireCorePermission(CorePermissionCode.TAG_READ)
    @PostMapping("/list")
    public PageResult<Tag> list(@RequestBody Page<Tag> page) {
        // 必须要有分页参数
        TimiException.required(page, "未找到分页参数");
        // 等值查询
        page.setEqualsExample(TimiJava.defaultIfNull(page.getEqualsExample(), new Tag()));

        // 归属类型
        page.getEqualsExample().setOwnerType(Tag.OwnerType.GAO_STORE);
        // 归属 ID
        String ownerId = null;
        // 非全局管理员，只能获取当前门店
        if (!roleChecker.hasAny(ModuleCode.GAO, GaoRoleCode.GLOBAL_MANAGER.name())) {
            // Kept in ownerId so the keyword branch below gets the same store scope. For global
            // managers it stays null.
            ownerId = storeService.getBelongIdByRequiredLoginUserId();
            page.getEqualsExample().setOwnerId(ownerId);
        }

        // 处理查询关键字模糊搜索
        String keyword = page.getLikesExample() == null ? null : page.getLikesExample().getName();
        // A non-empty name in the likes example selects the keyword query, trimmed first; for
        // example "  milk " is searched as "milk". Otherwise the plain example page is used.
        if (TimiJava.isNotEmpty(keyword)) {
            return service.pageByOwnerAndKeyword(page, Tag.OwnerType.GAO_STORE, ownerId, keyword.trim());
        }
        return service.page(page);
    }

    @JsonView(ResponseView.Public.class)
    @RequestRateLimit
    @RequireCorePermission(CorePermissionCode.TAG_READ)
    @PostMapping("/detail")
    public Tag detail(@RequestParam String id) {
        // Non-managers get the same not-found error for a missing tag as for another store's tag.
        return requireStoreTag(service.get(id));
    }

    @AOPLog
    @JsonView(ResponseView.Public.class)
    @RequestRateLimit
    @RequireCorePermission(CorePermissionCode.TAG_CREATE)
    @PostMapping("/create")
    public Tag create(@RequestBody Tag tag) {
        // The owner type is forced whatever the client sent. A global manager's owner id stays as
        // supplied in the body, while anyone else is pinned to their own store.
        tag.setOwnerType(Tag.OwnerType.GAO_STORE);

        // 非全局管理员，只能给当前门店添加标签
        if (!roleChecker.hasAny(ModuleCode.GAO, GaoRoleCode.GLOBAL_MANAGER.name())) {
            String loginUserBelongId = storeService.getBelongIdByRequiredLoginUserId();
            tag.setOwnerId(loginUserBelongId);
        }

        service.create(tag);
        return tag;
    }

    @AOPLog
    @RequestRateLimit
    @RequireCorePermission(CorePermissionCode.TAG_UPDATE)
    @PostMapping("/update")
    public void update(@RequestBody Tag tag) {
        // The ownership check passes null through for global managers, so the explicit required
        // check is what rejects an unknown id for them.
        Tag dbTag = requireStoreTag(service.get(tag.getId()));
        TimiException.required(dbTag, "未找到标签");
        // Owner fields are copied from the stored tag, so an update cannot move a tag to another
        // owner or owner type.
        tag.setOwnerType(dbTag.getOwnerType());
        tag.setOwnerId(dbTag.getOwnerId());
        service.update(tag);
    }

    @AOPLog
    @RequestRateLimit
    @RequireCorePermission(CorePermissionCode.TAG_DELETE)
    @PostMapping("/delete")
    public void delete(@RequestParam String id) {
        // Checked before deleting so that a non-manager cannot remove another store's tag. The
        // fetched tag is not otherwise used.
        requireStoreTag(service.get(id));
        service.delete(id);
    }

    /**
     * 非全局管理员，只能操作当前门店的标签
     */
    private Tag requireStoreTag(Tag tag) {
        // For global managers the tag is returned as given, possibly null, and the caller handles
        // null.
        if (!roleChecker.hasAny(ModuleCode.GAO, GaoRoleCode.GLOBAL_MANAGER.name())) {
            String loginUserBelongId = storeService.getBelongIdByRequiredLoginUserId();
            // A null tag and a differing owner id both fail the same required check. For example,
            // a user of store "s1" asking for a tag owned by "s2" gets "未找到标签".
            boolean owned = tag != null && Objects.equals(loginUserBelongId, tag.getOwnerId());
            TimiException.required(owned ? tag : null, "未找到标签");
        }
        return tag;
    }

    /**
     * 非全局管理员，只能操作当前门店的客户和事件记录
     */
    private void requireStoreBiz(TagApply.BizType bizType, String bizId) {
        if (!roleChecker.hasAny(ModuleCode.GAO, GaoRoleCode.GLOBAL_MANAGER.name())) {
            // Any biz type other than GAO_CUSTOMER is looked up as an event record. A target that
            // does not exist yields a null store id.
            String bizStoreId = bizType == TagApply.BizType.GAO_CUSTOMER
                    ? Optional.ofNullable(customerService.get(bizId)).map(GaoCustomer::getStoreId).orElse(null)
                    : Optional.ofNullable(eventRecordService.get(bizId)).map(GaoEventRecord::getStoreId).orElse(null);
            // A null target store id fails this equality, so a missing customer or record is
            // rejected the same way as one from another store.
            TimiException.requiredTrue(storeService.getBelongIdByRequiredLoginUserId().equals(bizStoreId), "无权操作其他门店数据");
        }
    }

    @JsonView(ResponseView.Public.class)
    @RequestRateLimit
    @RequireCorePermission(CorePermissionCode.TAG_READ)
    @GetMapping("/list/biz/id")
    public List<Tag> listByBizType(@RequestParam TagApply.BizType bizType, @RequestParam String bizId) {
        requireStoreBiz(bizType, bizId);
        // The check is made on the target only, so the returned tags are not filtered by tag owner
        // here.
        return service.listByBizType(bizType, bizId);
    }

    @AOPLog
    @RequestRateLimit
    @RequireCorePermission(CorePermissionCode.TAG_APPLY)
    @PostMapping("/apply")
    public void apply(@RequestBody TagApply apply) {
        requireStoreBiz(apply.getBizType(), apply.getBizId());
        if (apply.getTagIdList() != null) {
            // Each listed tag must also pass the ownership check, so a non-manager cannot attach
            // another store's tags to their own customer or record.
            apply.getTagIdList().forEach(tagId -> requireStoreTag(service.get(tagId)));
        }
        // A null tag id list skips the per-tag checks and is passed through as null.
        service.apply(apply.getBizType(), apply.getBizId(), apply.getTagIdList());
    }
}
