package com.quameria.api.modules.common.service;

import com.quameria.api.modules.common.entity.Tag;
import com.quameria.api.modules.common.entity.TagApply;
import com.quameria.spring.bean.Page;
import com.quameria.spring.bean.PageResult;
import com.quameria.spring.service.BaseService;

import java.util.Collection;
import java.util.List;

/**
 * 标签服务
 */
public interface TagService extends BaseService<Tag, String> {

    /**
     * 批量查询标签
     */
    List<Tag> listByIdList(Collection<String> idList);

    /**
     * 组织/公共标签分页与搜索
     */
    PageResult<Tag> pageByOwnerAndKeyword(Page<Tag> page, Tag.OwnerType ownerType, String orgId, String keyword);

    /**
     * 查询业务实体标签
     */
    List<Tag> listByBizType(TagApply.BizType bizType, String bizId);

    /**
     * 更新实体标签应用关系
     */
    void apply(TagApply.BizType bizType, String bizId, List<String> tagIdList);
}
