/*
 * Builds MyBatis provider SQL for mappers whose table name is passed in as a call argument instead
 * of coming from the entity. Each method reads the entity metadata from the ProviderContext
 * through getEntityMeta. It hands that metadata and the table name to a BaseSQLProvider builder,
 * along with a prefix such as "entity." or "page." so that generated placeholders resolve against
 * the matching @Param object. Only selectAll and selectByExample write SQL text of their own.
 */
package com.quameria.spring.util;

import com.quameria.spring.bean.Logic;
import com.quameria.spring.bean.Page;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.builder.annotation.ProviderContext;

/**
 * 动态表名 SQL 生成器
 */
public class DynamicTableSQLProvider extends BaseSQLProvider {

    // ================ Select

    public String selectByPage(ProviderContext context, @Param("tableName") String tableName, @Param("page") Page<?> page) {
        BaseSQLProvider.EntityMeta meta = getEntityMeta(context);
        // Offset and limit go in as placeholders on the page parameter, so MyBatis binds the
        // paging values at execution instead of writing numbers into the SQL text.
        return buildSelectByPageSQL(meta, tableName, page, "#{page.offset}", "#{page.limit}",  "page.");
    }

    public String countByPage(ProviderContext context, @Param("tableName") String tableName, @Param("page") Page<?> page) {
        BaseSQLProvider.EntityMeta meta = getEntityMeta(context);
        // Uses the same page object and "page." prefix as selectByPage, so the count reads its
        // conditions from the same bound parameter.
        return buildCountByPageSQL(meta, tableName, page, "page.");
    }

    public String selectAll(ProviderContext context, @Param("tableName") String tableName) {
        BaseSQLProvider.EntityMeta meta = getEntityMeta(context);

        StringBuilder sql = new StringBuilder();
        // WHERE 1 = 1 lets the optional soft-delete condition be appended with a leading AND
        // whether or not it is present.
        sql.append("SELECT * FROM `%s` WHERE 1 = 1".formatted(tableName));
        if (meta.canDelete) {
            // A row stays visible while deleted_at is null or still in the future. Now is computed
            // in epoch milliseconds, so deleted_at must hold milliseconds. For example, a
            // deleted_at 5000 ms ahead of now keeps the row listed for five more seconds.
            sql.append(" AND (`deleted_at` IS NULL OR  FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000)  < `deleted_at`) ");
        }
        return sql.toString();
    }

    public String insert(ProviderContext context, @Param("tableName") String tableName, @Param("entity") Object entity) {
        BaseSQLProvider.EntityMeta meta = getEntityMeta(context);
        return buildInsertSQL(meta, tableName, entity, "entity.");
    }

    public String select(ProviderContext context, @Param("tableName") String tableName, @Param("id") Object id) {
        BaseSQLProvider.EntityMeta meta = getEntityMeta(context);
        // Only the parameter name "id" reaches the builder, not the value, so MyBatis binds the id
        // from the @Param at execution.
        return buildSelectByIdSQL(meta, tableName, "id");
    }

    public String selectByExample(ProviderContext context, @Param("tableName") String tableName, @Param("entity") Object entity, @Param("logic") Logic logic) {
        // Takes the full example query and appends LIMIT 1 to return a single row, so the base SQL
        // must not already end in a LIMIT clause.
        return selectAllByExample(context, tableName, entity, logic) + " LIMIT 1";
    }

    public String selectAllByExample(ProviderContext context, @Param("tableName") String tableName, @Param("entity") Object entity, @Param("logic") Logic logic) {
        BaseSQLProvider.EntityMeta meta = getEntityMeta(context);
        return buildSelectAllByExampleSQL(meta, tableName, entity, "entity.", logic);
    }

    // ================ UPDATE

    public String update(ProviderContext context, @Param("tableName") String tableName, @Param("entity") Object entity) {
        BaseSQLProvider.EntityMeta meta = getEntityMeta(context);
        return buildUpdateSQL(meta, tableName, entity, "entity.");
    }

    public String updateSelective(ProviderContext context, @Param("tableName") String tableName, @Param("entity") Object entity) {
        BaseSQLProvider.EntityMeta meta = getEntityMeta(context);
        return buildUpdateSelectiveSQL(meta, tableName, entity, "entity.");
    }

    // ================ DELETE

    public String delete(ProviderContext context, @Param("tableName") String tableName, @Param("id") Object id) {
        BaseSQLProvider.EntityMeta meta = getEntityMeta(context);
        return buildDeleteSQL(meta, tableName, "id");
    }

    public String deleteAllByExample(ProviderContext context, @Param("tableName") String tableName, @Param("entity") Object entity, @Param("logic") Logic logic) {
        BaseSQLProvider.EntityMeta meta = getEntityMeta(context);
        return buildDeleteAllByExampleSQL(meta, tableName, entity, "entity.", logic);
    }

    public String destroy(ProviderContext context, @Param("tableName") String tableName, @Param("id") Object id) {
        BaseSQLProvider.EntityMeta meta = getEntityMeta(context);
        return buildDestroySQL(meta, tableName, "id");
    }

    public String destroyAllByExample(ProviderContext context, @Param("tableName") String tableName, @Param("entity") Object entity, @Param("logic") Logic logic) {
        BaseSQLProvider.EntityMeta meta = getEntityMeta(context);
        return buildDestroyAllByExampleSQL(meta, tableName, entity, "entity.", logic);
    }
}
