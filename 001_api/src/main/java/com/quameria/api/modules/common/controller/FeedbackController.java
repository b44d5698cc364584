/*
 * Handles user feedback: anyone can submit feedback that carries a captcha, while reading,
 * updating and deleting need core permissions and use the Admin JSON view. On submission, the
 * caller's IP and, when logged in, the user id overwrite the matching fields in the body before
 * FeedbackService stores it. On update, the logged-in user is recorded as the responder.
 */
package com.quameria.api.modules.common.controller;

import com.fasterxml.jackson.annotation.JsonView;
import com.quameria.api.annotation.RequireCorePermission;
import com.quameria.api.bean.CorePermissionCode;
import com.quameria.api.modules.common.entity.Feedback;
import com.quameria.api.modules.common.service.FeedbackService;
import com.quameria.api.modules.user.service.UserLoginService;
import com.quameria.spring.TimiSpring;
import com.quameria.spring.annotation.AOPLog;
import com.quameria.spring.annotation.CaptchaValid;
import com.quameria.spring.annotation.RequestRateLimit;
import com.quameria.spring.bean.CaptchaData;
import com.quameria.spring.bean.Page;
import com.quameria.spring.bean.PageResult;
import com.quameria.spring.util.ResponseView;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RequiredArgsConstructor
@RestController
@RequestMapping("/feedback")
public class FeedbackController {

    private final FeedbackService service;
    /**
     * Tells whether the caller is logged in and supplies the user id stamped on feedback.
     */
    private final UserLoginService userLoginService;

    /**
     * 创建反馈数据
     *
     * @param data 带验证码的反馈数据
     */
    @AOPLog
    @JsonView(ResponseView.Public.class)
    @CaptchaValid
    @RequestRateLimit(value = 3, inSeconds = 60)
    @PostMapping("/create")
    public void create(@RequestBody @Valid CaptchaData<Feedback> data) {
        // The captcha wrapper is unwrapped here; the captcha itself is checked by @CaptchaValid
        // before this method runs.
        Feedback feedback = data.getData();
        // Overwrites any IP sent in the body with the address seen on the request.
        feedback.setIp(TimiSpring.getRequestIP());
        // The user id is set only for logged-in callers; anonymous feedback keeps whatever userId
        // the body carried.
        if (userLoginService.isLogged()) {
            feedback.setUserId(userLoginService.getRequireLoginUserId());
        }
        service.create(feedback);
    }

    /**
     * 分页查询反馈数据
     *
     * @param page 分页参数
     * @return 分页后的数据
     */
    @JsonView(ResponseView.Admin.class)
    @RequestRateLimit
    @RequireCorePermission(CorePermissionCode.FEEDBACK_READ)
    @PostMapping("/list")
    public PageResult<Feedback> list(@RequestBody Page<Feedback> page) {
        // Paging parameters come from the JSON body, and results are serialized with the Admin
        // view rather than Public.
        return service.page(page);
    }

    /**
     * 根据 ID 查询反馈数据
     *
     * @param id ID
     * @return data
     */
    @JsonView(ResponseView.Admin.class)
    @RequestRateLimit
    @RequireCorePermission(CorePermissionCode.FEEDBACK_READ)
    @PostMapping("/detail")
    public Feedback detail(@RequestParam String id) {
        // Reading a single entry needs the same FEEDBACK_READ permission as the list.
        return service.get(id);
    }

    /**
     * 更新反馈数据
     *
     * @param feedback 反馈数据
     */
    @AOPLog
    @RequestRateLimit
    @RequireCorePermission(CorePermissionCode.FEEDBACK_UPDATE)
    @PostMapping("/update")
    public void update(@RequestBody Feedback feedback) {
        // The responder is always the current login user, so a respondedBy value sent in the body
        // is replaced.
        feedback.setRespondedBy(userLoginService.getRequireLoginUserId());
        service.update(feedback);
    }

    /**
     * 删除反馈数据
     *
     * @param id ID
     */
    @AOPLog
    @RequestRateLimit
    @RequireCorePermission(CorePermissionCode.FEEDBACK_DELETE)
    @PostMapping("/delete")
    public void delete(@RequestParam String id) {
        // Needs FEEDBACK_DELETE, which is separate from the read and update permissions.
        service.delete(id);
    }
}
