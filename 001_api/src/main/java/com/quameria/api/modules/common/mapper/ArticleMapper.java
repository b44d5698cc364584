/*
 * Database access for articles: BaseMapper's generic operations plus two counters that are raised
 * in place.
 */
package com.quameria.api.modules.common.mapper;

import com.quameria.api.modules.common.entity.Article;
import com.quameria.spring.mapper.BaseMapper;

import org.apache.ibatis.annotations.Update;

public interface ArticleMapper extends BaseMapper<Article, String> {

    /**
     * The increment happens inside one UPDATE rather than as a read then a write, so concurrent
     * calls each add one; an unknown id changes no row.
     */
    @Update("UPDATE `article` SET `likes` = `likes` + 1 WHERE `id` = #{articleId}")
    void like(Long articleId);

    @Update("UPDATE `article` SET `reads` = `reads` + 1 WHERE `id` = #{articleId}")
    void read(Long articleId);

}
