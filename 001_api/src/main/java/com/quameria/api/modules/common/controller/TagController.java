/*
 * Serves /tag endpoints that manage tags and attach them to business records, each delegating to
 * TagService. List and detail read tags. Create, update and delete change tags, and apply assigns
 * a list of tag ids to one record; these four writes are logged through @AOPLog. listByBizType is
 * the only GET and returns the tags already chosen for one record. Every endpoint is rate limited,
 * and those that return tags use the Public JSON view.
 */
package com.quameria.api.modules.common.controller;

import com.fasterxml.jackson.annotation.JsonView;
import com.quameria.api.modules.common.entity.Tag;
import com.quameria.api.modules.common.entity.TagApply;
import com.quameria.api.modules.common.service.TagService;
import com.quameria.spring.annotation.AOPLog;
import com.quameria.spring.annotation.RequestRateLimit;
import com.quameria.spring.bean.Page;
import com.quameria.spring.bean.PageResult;
import com.quameria.spring.util.ResponseView;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>标签控制层
 */
@Slf4j
@RestController
@RequestMapping("/tag")
@RequiredArgsConstructor
public class TagController {

    /**
     * Set by the Lombok constructor and shared by every endpoint.
     */
    private final TagService service;

    /**
     * <p>列表
     *
     * @param page 分页
     * @return 标签
     */
    @RequestRateLimit
    @JsonView(ResponseView.Public.class)
    @PostMapping("/list")
    public PageResult<Tag> list(@RequestBody Page<Tag> page) {
        // The paging criteria arrive as a required JSON body. The service returns the page as-is.
        return service.page(page);
    }

    /**
     * <p>详情
     *
     * @param id 标签 ID
     * @return 标签
     */
    @RequestRateLimit
    @JsonView(ResponseView.Public.class)
    @PostMapping("/detail")
    public Tag detail(@RequestParam String id) {
        // The id is bound from a request parameter, so omitting it fails before the service is
        // called.
        return service.get(id);
    }

    /**
     * <p>标签创建
     *
     * @param tag 标签
     * @return 标签
     */
    @AOPLog
    @RequestRateLimit
    @JsonView(ResponseView.Public.class)
    @PostMapping("/create")
    public Tag create(@RequestBody Tag tag) {
        // The service works directly on the deserialized Tag.
        service.create(tag);
        // The request instance is echoed back, so values the service assigned during create appear
        // in the response.
        return tag;
    }

    /**
     * <p>标签更新
     *
     * @param tag 标签
     */
    @AOPLog
    @RequestRateLimit
    @PostMapping("/update")
    public void update(@RequestBody Tag tag) {
        // There is no response body, so clients re-read through detail to see the result.
        service.update(tag);
    }

    /**
     * <p>标签删除
     *
     * @param id 标签 ID
     */
    @AOPLog
    @RequestRateLimit
    @PostMapping("/delete")
    public void delete(@RequestParam String id) {
        // Like detail, the id comes from a request parameter, not from the body.
        service.delete(id);
    }

    /**
     * <p>查询业务已选标签
     *
     * @param bizType 业务类型
     * @param bizId   业务 ID
     * @return 标签
     */
    @RequestRateLimit
    @JsonView(ResponseView.Public.class)
    @GetMapping("/list/biz/id")
    public List<Tag> listByBizType(@RequestParam TagApply.BizType bizType, @RequestParam String bizId) {
        // Spring converts bizType from its enum constant name. An unknown name fails argument
        // binding, and the service is never reached.
        return service.listByBizType(bizType, bizId);
    }

    /**
     * <p>标签应用
     *
     * @param apply 应用体
     */
    @AOPLog
    @RequestRateLimit
    @PostMapping("/apply")
    public void apply(@RequestBody TagApply apply) {
        // TagApply only carries the request. Its business type, business id and tag id list are
        // unpacked and passed to the service as three separate arguments.
        service.apply(apply.getBizType(), apply.getBizId(), apply.getTagIdList());
    }
}
