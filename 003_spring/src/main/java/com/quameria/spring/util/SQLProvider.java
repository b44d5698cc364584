/*
 * Builds SQL strings for MyBatis provider annotations, one public method per mapper operation,
 * each returning a statement for MyBatis to run. Entity metadata comes either from the mapper's
 * ProviderContext or from the runtime class of the passed entity. Statement construction is handed
 * to BaseSQLProvider builders along with the table name and a parameter prefix. Only selectAll
 * writes its SQL here.
 */
package com.quameria.spring.util;

import com.quameria.spring.bean.Logic;
import com.quameria.spring.bean.Page;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.builder.annotation.ProviderContext;

/**
 * 自动实现 SQL
 * --------------------
 * 对应主键命名为 id
 * --------------------
 */
public class SQLProvider extends BaseSQLProvider {

    public String selectByPage(ProviderContext context, @Param("page") Page<?> page) {
        EntityMeta meta = getEntityMeta(context);
        // The offset and limit placeholders are passed as MyBatis bindings, so paging values are
        // bound as parameters rather than spliced into the text.
        return buildSelectByPageSQL(meta, meta.table, page, "#{offset}", "#{limit}");
    }

    public String countByPage(ProviderContext context, @Param("page") Page<?> page) {
        EntityMeta meta = getEntityMeta(context);
        return buildCountByPageSQL(meta, meta.table, page);
    }

    public String selectAll(ProviderContext context) {
        EntityMeta meta = getEntityMeta(context);
        StringBuilder sql = new StringBuilder();
        // "1 = 1" lets the optional soft-delete condition always begin with AND.
        sql.append("SELECT * FROM %s WHERE 1 = 1".formatted(meta.table));
        if (meta.canDelete) {
            // The current time in milliseconds is compared with deleted_at, so a row with
            // deleted_at in the future stays visible until that moment passes.
            sql.append(" AND (`deleted_at` IS NULL OR  FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000)  < `deleted_at`) ");
        }
        return sql.toString();
    }

    public String insert(ProviderContext context, Object entity) {
        // Metadata comes from the entity's runtime class, not the mapper context.
        EntityMeta meta = getEntityMeta(entity.getClass());
        // The empty prefix fits a single unnamed parameter whose properties bind directly.
        return buildInsertSQL(meta, meta.table, entity, "");
    }

    public String select(ProviderContext context, @Param("id") Object id) {
        EntityMeta meta = getEntityMeta(context);
        return buildSelectByIdSQL(meta, meta.table, "id");
    }

    public String selectByExample(@Param("entity") Object entity, @Param("logic") Logic logic) {
        // Reuses the example query and caps it to at most one row.
        return selectAllByExample(entity, logic) + " LIMIT 1";
    }

    public String selectAllByExample(@Param("entity") Object entity, @Param("logic") Logic logic) {
        EntityMeta meta = getEntityMeta(entity.getClass());
        // The "entity." prefix matches @Param("entity") so property placeholders resolve.
        return buildSelectAllByExampleSQL(meta, meta.table, entity, "entity.", logic);
    }

    public String update(Object entity) {
        EntityMeta meta = getEntityMeta(entity.getClass());
        return buildUpdateSQL(meta, meta.table, entity, "");
    }

    public String updateSelective(Object entity) {
        EntityMeta meta = getEntityMeta(entity.getClass());
        return buildUpdateSelectiveSQL(meta, meta.table, entity, "");
    }

    public String delete(ProviderContext context, @Param("id") Object id) {
        EntityMeta meta = getEntityMeta(context);
        return buildDeleteSQL(meta, meta.table, "id");
    }

    public String deleteAllByExample(@Param("entity") Object entity, @Param("logic") Logic logic) {
        EntityMeta meta = getEntityMeta(entity.getClass());
        return buildDeleteAllByExampleSQL(meta, meta.table, entity, "entity.", logic);
    }

    public String destroy(ProviderContext context, @Param("id") Object id) {
        EntityMeta meta = getEntityMeta(context);
        return buildDestroySQL(meta, meta.table, "id");
    }

    public String destroyAllByExample(@Param("entity") Object entity, @Param("logic") Logic logic) {
        EntityMeta meta = getEntityMeta(entity.getClass());
        return buildDestroyAllByExampleSQL(meta, meta.table, entity, "entity.", logic);
    }
}
