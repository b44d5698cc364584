/*
 * Manages tags that belong to one owner (ownerType plus ownerId), and the link rows that attach
 * tags to business records. Create and update require the Chinese name to be unique within the
 * owner. They also keep the multilingual text entry that nameLangId points to. apply reconciles
 * the stored links for one record against a requested id list. It deletes links that are no longer
 * requested and inserts links only for ids that resolve to stored tags. listByBizType and apply
 * both read links through listApply, which rejects a null bizType or bizId.
 */
package com.quameria.api.modules.common.service.implement;

import com.quameria.api.modules.common.entity.Tag;
import com.quameria.api.modules.common.entity.TagApply;
import com.quameria.api.modules.common.mapper.TagApplyMapper;
import com.quameria.api.modules.common.mapper.TagMapper;
import com.quameria.api.modules.common.service.MultilingualService;
import com.quameria.api.modules.common.service.TagService;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.bean.Page;
import com.quameria.spring.bean.PageResult;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TagServiceImplement extends AbstractEntityService<Tag, String> implements TagService {

    private final TagMapper mapper;

    private final TagApplyMapper applyMapper;

    private final MultilingualService multilingualService;

    @Override
    protected BaseMapper<Tag, String> mapper() {
        return mapper;
    }

    @Override
    public void create(Tag tag) {
        TimiException.required(tag, "not found tag");
        TimiException.required(tag.getZhCN(), "not found tag.zhCN");
        TimiException.required(tag.getOwnerType(), "not found ownerType");
        TimiException.required(tag.getOwnerId(), "not found ownerId");
        // A null allowedId means any existing tag with the same owner and name blocks creation.
        checkZhCNUniqueInOwner(tag, null);

        // The name text is stored in the multilingual service first, and the id it returns is put
        // on the tag before the tag is inserted.
        tag.setNameLangId(multilingualService.create(tag.getZhCN()));
        super.create(tag);
    }

    @Override
    public void update(Tag tag) {
        TimiException.required(tag, "not found tag");
        TimiException.required(tag.getId(), "not found tag.id");

        Tag dbTag = get(tag.getId());
        TimiException.required(dbTag, "not found tag");
        // The owner is copied from the stored row, so an update cannot move a tag to another
        // owner. This also makes the uniqueness check run against the real owner.
        tag.setOwnerType(dbTag.getOwnerType());
        tag.setOwnerId(dbTag.getOwnerId());

        // A null zhCN leaves the name and its nameLangId untouched.
        if (tag.getZhCN() != null) {
            // If the caller sends no nameLangId, the stored one is used, so createIfDifferent
            // compares against the tag's current text entry.
            if (tag.getNameLangId() == null) {
                tag.setNameLangId(dbTag.getNameLangId());
            }
            // Passing the tag's own id lets it keep its current name without failing the check.
            checkZhCNUniqueInOwner(tag, tag.getId());
            tag.setNameLangId(multilingualService.createIfDifferent(tag.getNameLangId(), tag.getZhCN()));
        }
        super.update(tag);
    }

    @Override
    public List<Tag> listByIdList(Collection<String> idList) {
        // Copying into a HashSet drops duplicate ids before the query.
        return mapper.selectByIdList(new HashSet<>(idList));
    }

    @Override
    public PageResult<Tag> pageByOwnerAndKeyword(Page<Tag> page, Tag.OwnerType ownerType, String ownerId, String keyword) {
        PageResult<Tag> result = new PageResult<>();
        // The total is counted with the same filters but no offset or limit, so it covers all
        // matches and not only this page.
        long total = mapper.countByOwnerAndKeyword(ownerType, ownerId, keyword);
        result.setTotal(total);

        List<Tag> list = mapper.selectByOwnerAndKeyword(ownerType, ownerId, keyword, page.getOffset(), page.getLimit());
        result.setList(list);
        return result;
    }

    @Override
    public List<Tag> listByBizType(TagApply.BizType bizType, String bizId) {
        // Duplicate tag ids across links collapse, because listByIdList deduplicates them.
        return listByIdList(listApply(bizType, bizId).stream()
            .map(TagApply::getTagId)
            .toList());
    }

    @Override
    public void apply(TagApply.BizType bizType, String bizId, List<String> tagIdList) {
        // The LinkedHashSet drops duplicate requested ids. A null list counts as empty, which
        // deletes every link of the record.
        LinkedHashSet<String> tagIdSet = new LinkedHashSet<>(tagIdList == null ? List.of() : tagIdList);
        // 应用表有，但新列表没有，移除
        for (TagApply apply : listApply(bizType, bizId)) {
            // remove both tests for the id and consumes it, so after the loop the set holds only
            // ids with no link yet. For example, links A and B with request [B, C] delete A, keep
            // B and leave {C} to insert.
            if (tagIdSet.remove(apply.getTagId())) {
                // 两边都有
                continue;
            }
            applyMapper.delete(apply.getId()); // 只在应用表有
        }
        // 仅存在于列表中，在应用表中不存在
        List<Tag> tagList = listByIdList(tagIdSet);
        // Links are created only for tags that selectByIdList returns, so requested ids that match
        // no tag are skipped without an error.
        for (Tag tag : tagList) {
            TagApply apply = new TagApply();
            apply.setBizType(bizType);
            apply.setBizId(bizId);
            apply.setTagId(tag.getId());
            applyMapper.insert(apply);
        }
    }

    private List<TagApply> listApply(TagApply.BizType bizType, String bizId) {
        TimiException.required(bizType, "not found bizType");
        TimiException.required(bizId, "not found bizId");
        TagApply example = new TagApply();
        example.setBizType(bizType);
        example.setBizId(bizId);
        return applyMapper.selectAllByExample(example);
    }

    private void checkZhCNUniqueInOwner(Tag tag, String allowedId) {
        Tag existed = mapper.selectByOwnerAndZhCN(tag.getOwnerType(), tag.getOwnerId(), tag.getZhCN());
        // equals on a null allowedId is false, so during create any match fails. During update,
        // only a match on the tag itself passes.
        TimiException.requiredTrue(existed == null || existed.getId().equals(allowedId), "该标签名称已存在");
    }
}
