/*
 * Builds MyBatis select statements as text from entity metadata, taken from the mapper context or
 * the example's class; values stay as #{...} placeholders bound by MyBatis.
 */
package com.quameria.spring.util;

import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.bean.Logic;

import java.util.stream.Collectors;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.builder.annotation.ProviderContext;

/**
 * 原生 SQL 提供者
 *
 * @see SQLProvider
 */
public class RawSQLProvider extends SQLProvider {

    @Override
    public String selectAll(ProviderContext context) {
        EntityMeta meta = getEntityMeta(context);
        return "SELECT * FROM %s WHERE 1 = 1".formatted(meta.table);
    }

    @Override
    public String select(ProviderContext context, Object id) {
        EntityMeta meta = getEntityMeta(context);
        TimiException.required(meta.idFieldColumn, "not found id field in %s".formatted(meta.entityClass));
        // LIMIT 1 caps the result at one row even when the id column is not unique.
        return "SELECT %s FROM `%s` WHERE `%s` = #{id}".formatted(meta.selectAllClause, meta.table, meta.idFieldColumn.columnName) + " LIMIT 1";
    }

    @Override
    public String selectByExample(@Param("entity") Object entity, @Param("logic") Logic logic) {
        return selectAllByExample(entity, logic) + " LIMIT 1";
    }

    @Override
    public String selectAllByExample(@Param("entity") Object entity, @Param("logic") Logic logic) {
        EntityMeta meta = getEntityMeta(entity.getClass());
        // Each field that is non-empty in the example becomes one equality condition; the
        // conditions are joined by the logic value's string form.
        String conditionClause = meta.fieldColumnList.stream().filter(fc -> {
            return fc.isNotEmpty(entity);
        }).map(fc -> "`%s` = #{entity.%s}".formatted(fc.columnName, fc.fieldName)).collect(Collectors.joining(" %s ".formatted(logic)));
        // An example with no non-empty field falls back to 1 = 1 and matches every row.
        return "SELECT %s FROM `%s` WHERE %s".formatted(meta.selectAllClause, meta.table, conditionClause.isEmpty() ? "1 = 1" : conditionClause);
    }
}
