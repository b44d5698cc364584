/*
 * Looks up tags scoped to an owner, given by an OwnerType and an owner id. It offers a keyword
 * count and keyword page pair for paging, plus a lookup of a single tag by its zhCN value.
 */
package com.quameria.api.modules.common.mapper;

import com.quameria.api.modules.common.entity.Tag;
import com.quameria.spring.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface TagMapper extends BaseMapper<Tag, String> {

    List<Tag> selectByIdList(Collection<String> ids);

    long countByOwnerAndKeyword(@Param("ownerType") Tag.OwnerType ownerType,
                                @Param("ownerId") String ownerId,
                                @Param("keyword") String keyword);

    /**
     * Takes the same filters as the count, plus offset and limit, so the two calls together give a
     * total and one page.
     */
    List<Tag> selectByOwnerAndKeyword(@Param("ownerType") Tag.OwnerType ownerType,
                                      @Param("ownerId") String ownerId,
                                      @Param("keyword") String keyword,
                                      @Param("offset") long offset,
                                      @Param("limit") long limit);

    Tag selectByOwnerAndZhCN(@Param("ownerType") Tag.OwnerType ownerType,
                              @Param("ownerId") String ownerId,
                              @Param("zhCN") String zhCN);

}
