/*
 * Serves notification endpoints in two groups. The first works on a whole Notify by id: create,
 * detail, delete and cancel. The second, under /internal, lets the logged-in user list, read,
 * delete and mark read their own internal NotifyDetail entries. Every endpoint needs a token and a
 * core permission code. All /internal endpoints use NOTIFY_READ and take the user id from
 * UserLoginService instead of the request. Before returning, detail and internalDetail attach
 * sender and recipient User objects: detail does it in one batch lookup, internalDetail with one
 * lookup per field.
 */
package com.quameria.api.modules.common.controller;

import com.fasterxml.jackson.annotation.JsonView;
import com.quameria.api.annotation.RequireCorePermission;
import com.quameria.api.bean.CorePermissionCode;
import com.quameria.api.modules.common.entity.Notify;
import com.quameria.api.modules.common.entity.NotifyDetail;
import com.quameria.api.modules.common.service.NotifyDetailService;
import com.quameria.api.modules.common.service.NotifyService;
import com.quameria.api.modules.user.entity.User;
import com.quameria.api.modules.user.service.UserLoginService;
import com.quameria.api.modules.user.service.UserService;
import com.quameria.java.TimiJava;
import com.quameria.spring.annotation.RequiredToken;
import com.quameria.spring.bean.Page;
import com.quameria.spring.bean.PageResult;
import com.quameria.spring.util.ResponseView;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>消息
 */
@RestController
@RequestMapping("/notify")
@RequiredArgsConstructor
public class NotifyController {

    /**
     * Resolves sender and recipient ids into User objects for the two detail endpoints.
     */
    private final UserService userService;
    private final NotifyService service;
    private final UserLoginService userLoginService;
    /**
     * Owns the per-recipient NotifyDetail rows. The /internal endpoints go through it, scoped by
     * the current user id.
     */
    private final NotifyDetailService detailService;

    /**
     * <p>创建
     *
     * @param notify 消息
     * @return 消息
     */
    @RequireCorePermission(CorePermissionCode.NOTIFY_CREATE)
    @RequiredToken
    @PostMapping("/create")
    public Notify create(@RequestBody Notify notify) {
        service.create(notify);
        return notify;
    }

    /**
     * <p>详情
     *
     * @param id 消息 ID
     * @return 消息
     */
    @JsonView(ResponseView.Public.class)
    @RequireCorePermission(CorePermissionCode.NOTIFY_READ)
    @RequiredToken
    @RequestMapping("/detail")
    public Notify detail(@RequestParam String id) {
        Notify notify = service.get(id);
        // Loaded by the notify id, not by user, so this returns every recipient's detail row.
        List<NotifyDetail> detailList = detailService.listByNotifyId(id);

        // 查询消息涉及的用户信息
        Set<String> userIdSet = detailList.stream()
            .filter(it -> it.getMsgType() == NotifyDetail.MsgType.INTERNAL)
            .flatMap(it -> Stream.of(it.getSendFrom(), it.getSendTo()))
            .collect(Collectors.toSet());
        // One batch lookup for all distinct ids instead of one query per detail. For example,
        // internal details A→B and A→C produce the id set {A, B, C} and a single call.
        Map<String, User> userMap = userService.mapByIdList(userIdSet);
        for (NotifyDetail detail : detailList) {
            // The empty check skips ids that are null or blank. Only ids from INTERNAL details
            // were queried, so other message types get null here unless their id also appears on
            // an internal detail.
            if (TimiJava.isNotEmpty(detail.getSendFrom())) {
                detail.setFromUser(userMap.get(detail.getSendFrom()));
            }
            if (TimiJava.isNotEmpty(detail.getSendTo())) {
                detail.setToUser(userMap.get(detail.getSendTo()));
            }
        }
        // The enriched rows are attached to the Notify so they are serialized with it in the
        // Public view.
        notify.setDetailList(detailList);
        return notify;
    }

    /**
     * <p>删除
     *
     * @param id 消息 ID
     */
    @RequireCorePermission(CorePermissionCode.NOTIFY_DELETE)
    @RequiredToken
    @PostMapping("/delete")
    public void delete(@RequestParam String id) {
        service.delete(id);
    }

    /**
     * <p>取消
     *
     * @param id 消息 ID
     */
    @RequireCorePermission(CorePermissionCode.NOTIFY_CANCEL)
    @RequiredToken
    @PostMapping("/cancel")
    public void cancel(@RequestParam String id) {
        // Cancel is a separate service operation from delete and uses its own permission code.
        service.cancel(id);
    }

    /**
     * <p>可见列表
     *
     */
    @RequireCorePermission(CorePermissionCode.NOTIFY_READ)
    @RequiredToken
    @PostMapping("/internal/internal")
    public PageResult<NotifyDetail> listInternal(@RequestBody(required = false) Page<NotifyDetail> page, @RequestParam(defaultValue = "false") boolean unreadOnly) {
        // The page body is optional and may be null. unreadOnly defaults to false, which lists
        // read and unread entries. The user id always comes from the login session, never from the
        // request.
        return detailService.pageInternalByUserId(page, userLoginService.getRequireLoginUserId(), unreadOnly);
    }

    /**
     * <p>可见详情
     *
     * @param id 消息 ID
     * @return 消息
     */
    @JsonView(ResponseView.Public.class)
    @RequireCorePermission(CorePermissionCode.NOTIFY_READ)
    @RequiredToken
    @PostMapping("/internal/detail")
    public NotifyDetail internalDetail(@RequestParam String id) {
        // The lookup is scoped by both the detail id and the current user's id, so the id alone
        // does not select the row.
        NotifyDetail detail = detailService.getInternalByUserId(id, userLoginService.getRequireLoginUserId());
        // At most two ids are involved here, so each is fetched with a single get instead of the
        // batch map used in detail.
        if (TimiJava.isNotEmpty(detail.getSendFrom())) {
            detail.setFromUser(userService.get(detail.getSendFrom()));
        }
        if (TimiJava.isNotEmpty(detail.getSendTo())) {
            detail.setToUser(userService.get(detail.getSendTo()));
        }
        return detail;
    }

    /**
     * <p>可见删除
     *
     * @param id 消息 ID
     */
    @RequireCorePermission(CorePermissionCode.NOTIFY_READ)
    @RequiredToken
    @PostMapping("/internal/delete")
    public void deleteInternal(@RequestParam String id) {
        // Scoped to the current user in the same way as internalDetail.
        detailService.deleteInternalByUserId(id, userLoginService.getRequireLoginUserId());
    }

    @RequireCorePermission(CorePermissionCode.NOTIFY_READ)
    @RequiredToken
    @PostMapping("/internal/unread/count")
    public long countUnreadSite() {
        // Only the current login user's unread entries are counted.
        return detailService.countUnreadSiteByUserId(userLoginService.getRequireLoginUserId());
    }

    @RequireCorePermission(CorePermissionCode.NOTIFY_READ)
    @RequiredToken
    @PostMapping("/internal/read")
    public void markSiteRead(@RequestParam String id) {
        // The argument order is user id first, then detail id, which is the reverse of the other
        // detailService calls in this class.
        detailService.markSiteRead(userLoginService.getRequireLoginUserId(), id);
    }

    @RequireCorePermission(CorePermissionCode.NOTIFY_READ)
    @RequiredToken
    @PostMapping("/internal/read/all")
    public void markAllSiteRead() {
        // Marks every entry read for the current user only. No id parameter is involved.
        detailService.markAllSiteRead(userLoginService.getRequireLoginUserId());
    }
}
