/*
 * Builds MyBatis provider SQL strings for an entity class from metadata read by reflection.
 * getEntityMeta finds the entity class from the mapper's first generic interface and caches one
 * EntityMeta per class in a static concurrent map. EntityMeta gathers a FieldColumn for each
 * non-Transient field, the single @Id column, prebuilt SELECT column lists and
 * Creatable/Updatable/Deletable/Destroyable flags. The build methods write table and column names
 * straight into the SQL text and refer to values only through #{prefix+field} placeholders that
 * MyBatis binds. Insert and update builders also change the passed entity (UUIDs, created/updated
 * time), so the entity they receive must be the same object MyBatis later binds.
 */
package com.quameria.spring.util;

import com.quameria.java.TimiJava;
import com.quameria.java.bean.ActionException;
import com.quameria.java.bean.CallbackArgReturn;
import com.quameria.java.bean.ResultCode;
import com.quameria.java.ref.Ref;
import com.quameria.spring.annotation.table.AutoUUID;
import com.quameria.spring.annotation.table.Column;
import com.quameria.spring.annotation.table.DeleteColumn;
import com.quameria.spring.annotation.table.Id;
import com.quameria.spring.annotation.table.PageIgnore;
import com.quameria.spring.annotation.table.Table;
import com.quameria.spring.annotation.table.Transient;
import com.quameria.spring.bean.Logic;
import com.quameria.spring.bean.Page;
import com.quameria.spring.entity.Creatable;
import com.quameria.spring.entity.Deletable;
import com.quameria.spring.entity.Destroyable;
import com.quameria.spring.entity.Updatable;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.utils.Text;
import com.quameria.utils.Time;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.Getter;

import org.apache.ibatis.builder.annotation.ProviderContext;

/**
 * 基础 SQL 语句生成器，读取实体类元数据
 * <pre>
 * - 表名默认为 Entity 的类名驼峰转下划线命名，推荐使用注解 {@code com.quameria.spring.annotation.table.Table} 指定真实表名
 * - 字段默认 Entity 的属性名
 * - 数据列默认为字段名驼峰转下划线命名，详见 {@code com.quameria.utils.Text#camelCase2underscore}
 * </pre>
 * 避免在此类中书写业务代码
 *
 * @see BaseMapper 基本增删改查，使用此类生成 SQL 语句
 * @see ResultCode 结果响应代码
 * @see ActionException 通用业务异常
 */
public abstract class BaseSQLProvider {

    /**
     * 实体类元数据缓存，通过反射构建
     */
    private static final Map<Class<?>, EntityMeta> ENTITY_META_CACHE = new ConcurrentHashMap<>();

    /**
     * 获取当前实体类信息实例（反射），存储到缓存中下次调用时直接使用
     *
     * @param context sql 生成 Provider 上下文
     * @return 实体类信息实例
     */
    protected EntityMeta getEntityMeta(ProviderContext context) {
        // Only the first generic interface is read, and it must be parameterized (for example
        // extends BaseMapper<User>); a raw interface here fails the cast with ClassCastException.
        Type[] types = context.getMapperType().getGenericInterfaces();
        ParameterizedType type = (ParameterizedType) types[0];
        // The first type argument must be a concrete class; a type variable or wildcard would fail
        // this cast.
        Class<?> entityClass = (Class<?>) type.getActualTypeArguments()[0];
        return getEntityMeta(entityClass);
    }

    /**
     * 获取当前实体类信息实例（反射），存储到缓存中下次调用时直接使用
     *
     * @param entityClass 实体类
     * @return 实体类信息实例
     */
    protected EntityMeta getEntityMeta(Class<?> entityClass) {
        // computeIfAbsent builds the metadata once per class and reuses it afterwards; the map is
        // static, so every provider subclass shares it and entries are never removed.
        return ENTITY_META_CACHE.computeIfAbsent(entityClass, EntityMeta::new);
    }

    /**
     * 构建条件查询 SQL，适用于分页查询
     *
     * @param meta   实体类的元数据
     * @param page   分页查询实例
     * @param start  查询起点的预处理表达式
     * @param limit  查询结果数的预处理表达式
     * @return 生成的 SQL 语句
     */
    protected String buildSelectByPageSQL(EntityMeta meta, String tableName, Page<?> page, String start, String limit) {
        // An empty path selects the overload that builds parameters as equalsExample.x /
        // likesExample.x with no outer prefix.
        return buildSelectByPageSQL(meta, tableName, page, start, limit, "");
    }

    /**
     * Clause order is soft-delete filter, example conditions, ORDER BY, then LIMIT; the WHERE 1 =
     * 1 lets every following condition start with AND. A pageParameterPath such as "page." yields
     * placeholders like #{page.equalsExample.name} for a Page passed under a named mapper
     * parameter.
     */
    protected String buildSelectByPageSQL(EntityMeta meta, String tableName, Page<?> page, String start, String limit, String pageParameterPath) {
        StringBuilder sql = new StringBuilder();
        // SELECT 子句
        sql.append("SELECT %s FROM `%s` WHERE 1 = 1".formatted(meta.selectPageClause, tableName));
        appendSoftDeleteCondition(sql, meta);
        if (pageParameterPath.isEmpty()) {
            appendPageConditions(sql, page);
        } else {
            appendPageConditions(sql, page, pageParameterPath);
        }
        // start and limit are inserted as given, so callers pass placeholder text such as #{start}
        // rather than raw numbers.
        appendOrderBy(sql, meta, page);
        // 分页子句
        sql.append(" LIMIT %s, %s".formatted(start, limit));
        return sql.toString();
    }

    /**
     * 构建条件计数 SQL，适用于分页查询
     *
     * @param meta 实体类的元数据
     * @param page 分页查询实例
     * @return 生成的 SQL 语句
     */
    protected String buildCountByPageSQL(EntityMeta meta, String tableName, Page<?> page) {
        return buildCountByPageSQL(meta, tableName, page, "");
    }

    /**
     * Uses the same soft-delete and example conditions as the page query but no ORDER BY or LIMIT,
     * so the count matches the rows that paging walks through.
     */
    protected String buildCountByPageSQL(EntityMeta meta, String tableName, Page<?> page, String pageParameterPath) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT COUNT(*) FROM `%s` WHERE 1 = 1".formatted(tableName));
        appendSoftDeleteCondition(sql, meta);
        if (pageParameterPath.isEmpty()) {
            appendPageConditions(sql, page);
        } else {
            appendPageConditions(sql, page, pageParameterPath);
        }
        return sql.toString();
    }

    /**
     * A row counts as live when deleted_at is null or later than Time.now(); the time is formatted
     * into the SQL when it is built, so a deletion time set in the future keeps the row visible
     * until that moment.
     */
    protected void appendSoftDeleteCondition(StringBuilder sql, EntityMeta meta) {
        if (meta.canDelete()) {
            sql.append(" AND (`deleted_at` IS NULL OR %s < `deleted_at`)".formatted(Time.now()));
        }
    }

    /**
     * Default overload with no parameter path prefix.
     */
    protected void appendPageConditions(StringBuilder sql, Page<?> page) {
        appendPageConditions(sql, page, "");
    }

    protected void appendPageConditions(StringBuilder sql, Page<?> page, String pageParameterPath) {
        // Equals conditions come first, then likes conditions; each group gets its own parentheses
        // and is joined to the query with AND, while the Page's logic joins columns inside a
        // group. Example: equals fields name and age with OR give AND (`name` =
        // #{equalsExample.name} OR `age` = #{equalsExample.age}).
        appendPageExampleConditions(sql, page.getEqualsExample(), page.getEqualsLogic(), false, pageParameterPath);
        appendPageExampleConditions(sql, page.getLikesExample(), page.getLikesLogic(), true, pageParameterPath);
    }

    private void appendPageExampleConditions(StringBuilder sql, Object example, Logic logic, boolean likes, String pageParameterPath) {
        // A null or empty example, as TimiJava.isEmpty judges it, adds no conditions.
        if (TimiJava.isEmpty(example)) {
            return;
        }
        // Metadata comes from the example's runtime class, so the example may be a different class
        // from the mapped entity; its field names decide both columns and placeholder paths.
        EntityMeta metaExample = getEntityMeta(example.getClass());
        String parameterPrefix = "%s%s.".formatted(pageParameterPath, likes ? "likesExample" : "equalsExample");
        String conditionClause = metaExample.getFieldColumnList().stream()
                .map(fc -> buildPageCondition(fc, example, likes, parameterPrefix))
                .filter(Objects::nonNull)
                .collect(Collectors.joining(" %s ".formatted(logic == null ? Logic.AND : logic)));
        // When every field of the example is empty no group is appended, which avoids an empty AND
        // ().
        if (TimiJava.isNotEmpty(conditionClause)) {
            sql.append(" AND (").append(conditionClause).append(')');
        }
    }

    private String buildPageCondition(FieldColumn fc, Object example, boolean likes, String parameterPrefix) {
        Object value = fc.getValue(example);
        // Unset fields are skipped, so only fields the caller filled in act as filters.
        if (TimiJava.isEmpty(value)) {
            return null;
        }
        // Booleans become IS TRUE / IS FALSE literals instead of bound parameters, and this
        // applies in likes mode too, so a Boolean never becomes a LIKE.
        if (value instanceof Boolean booleanValue) {
            return "`%s` IS %s".formatted(fc.columnName, booleanValue ? "TRUE" : "FALSE");
        }
        // Example: prefix "page.likesExample." and field title give #{page.likesExample.title}.
        String parameter = "#{%s%s}".formatted(parameterPrefix, fc.fieldName);
        if (likes) {
            // The doubled %% in the format yields a single %, producing LIKE CONCAT('%', #{...},
            // '%'), a contains match.
            return "`%s` LIKE CONCAT('%%', %s, '%%')".formatted(fc.columnName, parameter);
        }
        return "`%s` = %s".formatted(fc.columnName, parameter);
    }

    protected void appendOrderBy(StringBuilder sql, EntityMeta meta, Page<?> page) {
        // An explicit order map replaces the default ordering; each key is a camelCase field name
        // turned into a snake_case column.
        if (TimiJava.isNotEmpty(page.getOrderMap())) {
            sql.append(" ORDER BY ");
            for (Map.Entry<String, BaseMapper.OrderType> item : page.getOrderMap().entrySet()) {
                // 转义反引号，避免排序字段注入
                String orderColumn = Text.camelCase2underscore(item.getKey()).replace("`", "``");
                sql.append("`%s` %s, ".formatted(orderColumn, item.getValue().toString()));
            }
            // Each entry ends with ", "; deleting the character at length-2 removes only the last
            // comma. Example: "`a` ASC, `b` DESC, " becomes "`a` ASC, `b` DESC ".
            sql.deleteCharAt(sql.length() - 2);
            return;
        }
        // Default ordering: Creatable only sorts by created_at, Creatable and Updatable sort by
        // the latest of the two times, and any other entity gets no ORDER BY. The two conditions
        // exclude each other, so at most one ORDER BY is added.
        if (meta.canCreate() && !meta.canUpdate()) {
            sql.append(" ORDER BY `created_at` DESC");
        }
        if (meta.canCreate() && meta.canUpdate()) {
            sql.append(" ORDER BY COALESCE(`updated_at`, `created_at`) DESC");
        }
    }

    /**
     * 构建按条件查询的条件语句
     *
     * @param metaExample 示例实体类的元数据
     * @param example     示例实体实例
     * @param paramPrefix 参数前缀
     * @param logic       逻辑关系
     * @return 构建的条件语句
     */
    protected String buildExampleConditions(EntityMeta metaExample, Object example, String paramPrefix, Logic logic) {
        // Equality only, skipping empty fields; when every field is empty the result is an empty
        // string, which callers must handle themselves.
        return metaExample.getFieldColumnList().stream()
                .filter(fc -> fc.isNotEmpty(example))
                .map(fc -> "`%s` = #{%s%s}".formatted(fc.columnName, paramPrefix, fc.fieldName))
                .collect(Collectors.joining(" %s ".formatted(logic)));
    }

    /**
     * 构建 INSERT SQL 语句
     *
     * @param meta        实体类的元数据
     * @param entity      实体实例
     * @param paramPrefix 参数前缀
     * @return 生成的 SQL 语句
     */
    protected String buildInsertSQL(EntityMeta meta, String tableName, Object entity, String paramPrefix) {
        // The column list includes every field column, the id too, in the same order as the values
        // list, so columns and placeholders line up by position.
        String columns = meta.getFieldColumnList().stream()
                .map(fc -> "`%s`".formatted(fc.columnName))
                .collect(Collectors.joining(", "));
        // This mapping has side effects on the entity and runs once per column before the SQL text
        // is returned.
        String values = meta.getFieldColumnList().stream()
                .map(fc -> {
                    try {
                        // 自动 UUID
                        if (fc.isAutoUUID && TimiJava.isEmpty(Ref.getFieldValue(entity, fc.getField(), String.class))) {
                            String uuid = UUID.randomUUID().toString();
                            if (fc.isAutoUpperUUID) {
                                uuid = uuid.toUpperCase();
                            }
                            Ref.setFieldValue(entity, fc.getField(), uuid);
                        }
                    } catch (IllegalAccessException e) {
                        throw new ActionException(ResultCode.ERROR, "auto set field:%s value error".formatted(fc.fieldName));
                    }
                    // 自动填充创建时间
                    if (entity instanceof Creatable creatableEntity && creatableEntity.getCreatedAt() == null) {
                        creatableEntity.setCreatedAt(Time.now());
                    }
                    // The placeholder refers to the field, so MyBatis binds whatever value the
                    // steps above just set.
                    return "#{%s%s}".formatted(paramPrefix, fc.fieldName);
                })
                .collect(Collectors.joining(", "));
        return "INSERT INTO `%s` (%s) VALUES (%s)".formatted(tableName, columns, values);
    }

    /**
     * 构建根据主键 ID 查找的 SQL 语句
     *
     * @param meta    实体类的元数据
     * @param idParam ID 的参数名
     * @return 生成的 SQL 语句
     */
    protected String buildSelectByIdSQL(EntityMeta meta, String tableName, String idParam) {
        // Fails with ActionException when the entity declares no @Id field.
        ActionException.required(meta.getIdFieldColumn(), "not found id field in %s".formatted(meta.entityClass));
        StringBuilder sql = new StringBuilder();
        // SELECT 子句
        sql.append("SELECT %s FROM `%s` WHERE `%s` = #{%s}".formatted(meta.selectAllClause, tableName, meta.idFieldColumn.columnName, idParam));
        // 软删除过滤条件
        if (meta.canDelete()) {
            // Same live-row filter as appendSoftDeleteCondition, written inline.
            sql.append(" AND (`deleted_at` IS NULL OR %s < `deleted_at`)".formatted(Time.now()));
        }
        // LIMIT 1 makes the query return at most one row even if the id column is not unique.
        return sql.append(" LIMIT 1").toString();
    }

    /**
     * 构建按条件查找的 SQL 语句
     *
     * @param meta      实体类的元数据
     * @param example   示例实体实例
     * @param logic     逻辑关系
     * @return 生成的 SQL 语句
     */
    protected String buildSelectAllByExampleSQL(EntityMeta meta, String tableName, Object example, String paramPrefix, Logic logic) {
        // 构建条件语句
        String conditionClause = buildExampleConditions(meta, example, paramPrefix, logic);
        // SELECT 子句
        StringBuilder sql = new StringBuilder();
        // Three cases: no conditions and not Deletable gives WHERE 1 = 1; no conditions and
        // Deletable leaves WHERE to be completed by the soft-delete clause below; otherwise the
        // joined conditions follow WHERE. Example: a Deletable entity with an empty example gives
        // WHERE (`deleted_at` IS NULL OR ...).
        sql.append("SELECT %s FROM `%s` WHERE %s".formatted(meta.selectAllClause, tableName, TimiJava.isEmpty(conditionClause) && !meta.canDelete() ? "1 = 1" : conditionClause));
        // 软删除过滤条件
        if (meta.canDelete()) {
            if (TimiJava.isNotEmpty(conditionClause)) { // 非空追加连接符
                sql.append(" AND ");
            }
            sql.append("(`deleted_at` IS NULL OR %s < `deleted_at`)".formatted(Time.now()));
        }
        return sql.toString();
    }

    /**
     * 构建根据主键 ID 更新的 SQL 语句（全量更新）
     *
     * @param meta        实体类的元数据
     * @param entity      实体实例
     * @param paramPrefix 参数前缀
     * @return 生成的 SQL 语句
     */
    protected String buildUpdateSQL(EntityMeta meta, String tableName, Object entity, String paramPrefix) {
        // Both checks run before the entity is touched, so a rejected update leaves updatedAt
        // unchanged.
        ActionException.required(meta.getIdFieldColumn(), "not found id field in %s".formatted(meta.entityClass));
        ActionException.requiredTrue(meta.canUpdate(), "not allow update for %s".formatted(meta.entityClass));
        // 自动填充更新时间
        if (entity instanceof Updatable updatable) {
            // updatedAt is always overwritten, even if the caller set it, and before MyBatis binds
            // the entity.
            updatable.setUpdatedAt(Time.now());
        }
        // UPDATE 子句
        String setClause = meta.getFieldColumnList().stream()
                .filter(FieldColumn::isNotId)
                .map(fc -> "`%s` = #{%s%s}".formatted(fc.columnName, paramPrefix, fc.fieldName))
                .collect(Collectors.joining(", "));
        // Every non-id column is set, including null fields, so this full update writes null to
        // anything left unset; the id appears only in WHERE.
        return "UPDATE `%s` SET %s WHERE `%s` = #{%s%s}".formatted(
                tableName,
                setClause,
                meta.idFieldColumn.columnName,
                paramPrefix,
                meta.idFieldColumn.fieldName
        );
    }

    /**
     * 构建根据主键 ID 更新的 SQL 语句（过滤空参数进行更新）
     *
     * @param meta        实体类的元数据
     * @param entity      实体实例
     * @param paramPrefix 参数前缀
     * @return 生成的 SQL 语句
     */
    protected String buildUpdateSelectiveSQL(EntityMeta meta, String tableName, Object entity, String paramPrefix) {
        // Same preconditions as the full update.
        ActionException.required(meta.getIdFieldColumn(), "not found id field in %s".formatted(meta.entityClass));
        ActionException.requiredTrue(meta.canUpdate(), "not allow update for %s".formatted(meta.entityClass));
        // 自动填充更新时间
        if (entity instanceof Updatable updatable) {
            // Set before the null filter below, so updated_at is always part of the selective SET
            // for Updatable entities.
            updatable.setUpdatedAt(Time.now());
        }
        // UPDATE 子句
        String setClause = meta.getFieldColumnList().stream()
                .filter(FieldColumn::isNotId)
                .filter(fc -> fc.isNotNull(entity))
                .map(fc -> "`%s` = #{%s%s}".formatted(fc.columnName, paramPrefix, fc.fieldName))
                .collect(Collectors.joining(", "));
        // Only non-null fields are set; this uses isNotNull rather than isNotEmpty, so empty
        // strings are still written. If no non-id field is non-null the SET clause is empty.
        return "UPDATE `%s` SET %s WHERE `%s` = #{%s%s}".formatted(
                tableName,
                setClause,
                meta.idFieldColumn.columnName,
                paramPrefix,
                meta.idFieldColumn.fieldName
        );
    }

    /**
     * 构建根据主键 ID 删除的 SQL 语句（软删除）
     *
     * @param meta    实体类的元数据
     * @param idParam ID 的参数名
     * @return 生成的 SQL 语句
     */
    protected String buildDeleteSQL(EntityMeta meta, String tableName, String idParam) {
        // Soft delete by id always writes the fixed `deleted_at` column, unlike the by-example
        // delete, which uses the @DeleteColumn field.
        ActionException.required(meta.getIdFieldColumn(), "not found id field in %s".formatted(meta.entityClass));
        ActionException.requiredTrue(meta.canDelete(), "not allow soft delete for %s".formatted(meta.entityClass));
        return "UPDATE `%s` SET `deleted_at` = %s WHERE `%s` = #{%s}".formatted(
                tableName,
                Time.now(),
                meta.idFieldColumn.columnName,
                idParam
        );
    }

    /**
     * 构建根据条件删除的 SQL 语句（软删除）
     *
     * @param meta        实体类的元数据
     * @param example     实体实例
     * @param paramPrefix 参数前缀
     * @param logic       逻辑关系
     * @return 生成的 SQL 语句
     */
    protected String buildDeleteAllByExampleSQL(EntityMeta meta, String tableName, Object example, String paramPrefix, Logic logic) {
        // Requires Deletable, then looks for the first field marked @DeleteColumn.
        ActionException.requiredTrue(meta.canDelete(), "not allow delete for %s".formatted(meta.entityClass));
        FieldColumn deleteColumn = meta.getFieldColumnList().stream()
                .filter(fc -> fc.isDeleteColumn)
                .findFirst()
                .orElse(null);
        ActionException.required(deleteColumn, "unknown delete column, use com.quameria.spring.annotation.table.DeleteColumn annotation on field");
        // Assertions run only with -ea; ActionException.required above is the check that applies
        // at runtime.
        assert deleteColumn != null;
        // deleteColumnType is set whenever isDeleteColumn is true, since FieldColumn reads both
        // from the same annotation.
        assert deleteColumn.deleteColumnType != null;
        // 构建条件子句
        String delClause = meta.getFieldColumnList().stream()
                .filter(FieldColumn::isNotId)
                .filter(fc -> fc.isNotEmpty(example))
                .map(fc -> "`%s` = #{%s%s}".formatted(fc.columnName, paramPrefix, fc.fieldName))
                .collect(Collectors.joining(" %s ".formatted(logic)));
        // The column name comes from the @DeleteColumn field, so it may differ from deleted_at.
        StringBuilder sql = new StringBuilder("UPDATE `%s` SET `%s` = ".formatted(tableName, deleteColumn.getColumnName()));
        // The timestamp is written as a quoted literal. UNIX columns get Time.now(), DATE columns
        // get the current date and DATE_TIME columns the current date and time as SQL literals.
        sql.append("'").append(switch (deleteColumn.deleteColumnType) {
            case UNIX -> Time.now();
            case DATE -> LocalDate.now().toString();
            // The pattern gives a 24-hour year-month-day hour:minute:second value in the local
            // time zone.
            case DATE_TIME -> LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        }).append("'");
        // The id column is left out of the conditions, so an id set on the example never narrows
        // the match.
        sql.append(" WHERE ").append(delClause);
        return sql.toString();
    }

    /**
     * 构建根据主键 ID 销毁的 SQL 语句
     *
     * @param meta    实体类的元数据
     * @param idParam ID 的参数名
     * @return 生成的 SQL 语句
     */
    protected String buildDestroySQL(EntityMeta meta, String tableName, String idParam) {
        // Hard delete by id requires an @Id field and a Destroyable entity.
        ActionException.required(meta.getIdFieldColumn(), "not found id field in %s".formatted(meta.entityClass));
        ActionException.requiredTrue(meta.canDestroy(), "not allow destroy for %s".formatted(meta.entityClass));
        // Unlike buildDeleteSQL this removes the row itself, and no soft-delete column is
        // involved.
        return "DELETE FROM `%s` WHERE `%s` = #{%s}".formatted(tableName, meta.idFieldColumn.columnName, idParam);
    }

    /**
     * 构建根据条件销毁的 SQL 语句
     *
     * @param meta        实体类的元数据
     * @param example     实体实例
     * @param paramPrefix 参数前缀
     * @param logic       逻辑关系
     * @return 生成的 SQL 语句
     */
    protected String buildDestroyAllByExampleSQL(EntityMeta meta, String tableName, Object example, String paramPrefix, Logic logic) {
        // Hard delete by example requires Destroyable; the id column is excluded from the
        // conditions, and empty fields are skipped as in the soft delete.
        ActionException.requiredTrue(meta.canDestroy(), "not allow destroy for %s".formatted(meta.entityClass));
        String destroyClause = meta.getFieldColumnList().stream()
                .filter(FieldColumn::isNotId)
                .filter(fc -> fc.isNotEmpty(example))
                .map(fc -> "`%s` = #{%s%s}".formatted(fc.columnName, paramPrefix, fc.fieldName))
                .collect(Collectors.joining(" %s ".formatted(logic)));
        // The joined example conditions follow WHERE directly, with no soft-delete filter, so rows
        // already soft-deleted are matched too.
        return "DELETE FROM `%s` WHERE %s".formatted(tableName, destroyClause);
    }

    /**
     * 实体类元数据信息类，包含列信息、主键列、能力
     */
    @Getter
    protected static class EntityMeta {

        /**
         * 实体类
         */
        final Class<?> entityClass;
        /**
         * 表名
         */
        final String table;
        /**
         * SELECT 全部字段子句
         */
        final String selectAllClause;
        /**
         * SELECT 分页字段子句
         */
        final String selectPageClause;
        /**
         * 主键字段
         */
        final FieldColumn idFieldColumn;
        /**
         * 表列信息
         */
        final List<FieldColumn> fieldColumnList;
        /**
         * 能创建
         */
        final boolean canCreate;
        /**
         * 能更新
         */
        final boolean canUpdate;
        /**
         * 能删除
         */
        final boolean canDelete;
        /**
         * 能销毁
         */
        final boolean canDestroy;

        /**
         * 从类信息构建实体信息
         *
         * @param entityClass 实体类
         */
        public EntityMeta(Class<?> entityClass) {
            // entityClass keeps the requested class even when table and fields come from a
            // superclass found below.
            this.entityClass = entityClass;
            // 定位到普通实体类
            while (entityClass.isAnnotationPresent(Transient.class)) {
                // Classes marked @Transient are skipped up to the first unmarked superclass, which
                // supplies the table name, fields and capability flags.
                entityClass = entityClass.getSuperclass();
            }
            Table table = entityClass.getAnnotation(Table.class);
            if (table == null) {
                // Default table name from the simple class name in snake case, for example
                // UserInfo becomes user_info.
                this.table = Text.camelCase2underscore(entityClass.getSimpleName()); // 默认表名
            } else {
                this.table = table.value();
                // A @Table annotation with an empty value is rejected rather than falling back to
                // the class name.
                ActionException.required(this.table, "empty table annotation value for %s entity".formatted(entityClass.getName()));
            }
            // The order of this list becomes the column order in every generated SELECT, INSERT
            // and SET clause.
            List<Field> allFieldList = Ref.listAllFields(entityClass);
            FieldColumn idFieldColumn = null;
            List<FieldColumn> fieldColumnList = new ArrayList<>();
            for (int i = 0; i < allFieldList.size(); i++) {
                Field f = allFieldList.get(i);
                // Fields marked @Transient never appear in any generated SQL.
                if (f.isAnnotationPresent(Transient.class)) {
                    continue; // 忽略非表字段
                }
                FieldColumn fieldColumn = new FieldColumn(f);
                // 主键列
                if (fieldColumn.isId) {
                    // A second @Id field fails here, so at most one id column exists.
                    ActionException.requiredNull(idFieldColumn, "multi id field for %s entity".formatted(entityClass.getName()));
                    idFieldColumn = fieldColumn;
                }
                fieldColumnList.add(fieldColumn);
            }
            // A null callback selects every column; the page clause leaves out fields marked
            // @PageIgnore.
            selectAllClause = buildSelectClause(fieldColumnList, null);
            selectPageClause = buildSelectClause(fieldColumnList, fc -> !fc.getField().isAnnotationPresent(PageIgnore.class));
            this.idFieldColumn = idFieldColumn;
            // List.of gives an unmodifiable list, so the cached metadata cannot be changed by
            // callers.
            this.fieldColumnList = List.of(fieldColumnList.toArray(new FieldColumn[0]));
            // The flags are tested on the resolved non-Transient class, not on the originally
            // requested one.
            this.canCreate = Creatable.class.isAssignableFrom(entityClass);
            this.canUpdate = Updatable.class.isAssignableFrom(entityClass);
            this.canDelete = Deletable.class.isAssignableFrom(entityClass);
            this.canDestroy = Destroyable.class.isAssignableFrom(entityClass);
        }

        /**
         * 构建 SELECT 查询子句，有 Column 注解的列别名为字段名
         *
         * @param fieldColumnList 字段列
         * @param callback        字段筛选回调，为空时选取全部字段
         * @return SELECT 子句
         */
        private String buildSelectClause(List<FieldColumn> fieldColumnList, CallbackArgReturn<FieldColumn, Boolean> callback) {
            // Columns from @Column are aliased to the field name so result columns map back to
            // fields. Example: field userName with @Column("uname") gives `uname` AS `userName`,
            // and without the annotation gives `user_name`.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < fieldColumnList.size(); i++) {
                FieldColumn fieldColumn = fieldColumnList.get(i);
                Field field = fieldColumn.getField();
                if (callback != null && !callback.handler(fieldColumn)) {
                    continue;
                }
                Column column = field.getAnnotation(Column.class);
                if (column == null) { // 无 Column 注解，直接追加列名
                    sb.append('`').append(fieldColumn.columnName).append('`');
                    sb.append(',');
                } else {
                    sb.append('`').append(column.value()).append('`'); // 列名
                    sb.append(" AS `").append(fieldColumn.fieldName).append('`'); // 对应类字段
                    sb.append(',');
                }
            }
            // Removes the trailing comma after the last column.
            return sb.substring(0, sb.length() - 1);
        }

        /**
         * Explicit canX() accessors are the names the builders call; Lombok also generates
         * isCanCreate-style getters for the same fields.
         */
        public boolean canCreate() {
            return this.canCreate;
        }

        public boolean canUpdate() {
            return this.canUpdate;
        }

        public boolean canDelete() {
            return this.canDelete;
        }

        public boolean canDestroy() {
            return this.canDestroy;
        }
    }

    /**
     * 字段列
     */
    @Getter
    protected static class FieldColumn {

        /**
         * 字段
         */
        final Field field;
        /**
         * 字段名
         */
        final String fieldName;
        /**
         * 列名
         */
        final String columnName;
        /**
         * 主键
         */
        final boolean isId;
        /**
         * 自动 UUID
         */
        final boolean isAutoUUID;
        /**
         * 自动 UUID 大写
         */
        final boolean isAutoUpperUUID;
        /**
         * 删除列
         */
        final boolean isDeleteColumn;
        /**
         * 删除列类型
         */
        final DeleteColumn.Type deleteColumnType;

        public FieldColumn(Field field) {
            this.field = field;
            this.fieldName = field.getName();
            Column column = field.getAnnotation(Column.class);
            if (column == null) {
                this.columnName = Text.camelCase2underscore(field.getName());
            } else {
                this.columnName = column.value();
                // An empty @Column value is rejected instead of falling back to the derived name.
                ActionException.required(this.columnName, "empty field:%s column annotation value for %s entity".formatted(field.getName(), field.getDeclaringClass()));
            }
            this.isId = field.isAnnotationPresent(Id.class);
            // 自动 UUID
            this.isAutoUUID = field.isAnnotationPresent(AutoUUID.class);
            if (isAutoUUID) {
                // The upper flag is read only when @AutoUUID is present; otherwise it is false.
                this.isAutoUpperUUID = field.getAnnotation(AutoUUID.class).upper();
            } else {
                this.isAutoUpperUUID = false;
            }
            // 删除列
            this.isDeleteColumn = field.isAnnotationPresent(DeleteColumn.class);
            if (isDeleteColumn) {
                // The type comes from the same @DeleteColumn annotation, so it is null only for
                // columns that are not delete columns.
                this.deleteColumnType = field.getAnnotation(DeleteColumn.class).value();
            } else {
                this.deleteColumnType = null;
            }
        }

        /**
         * Checks only for null; isEmpty below also treats whatever TimiJava.isEmpty judges empty
         * as missing.
         */
        public boolean isNull(Object entity) {
            return this.getValue(entity) == null;
        }

        public boolean isNotNull(Object entity) {
            return !this.isNull(entity);
        }

        /**
         * Example filters rely on this test, so empty values do not become conditions.
         */
        public boolean isEmpty(Object entity) {
            return TimiJava.isEmpty(this.getValue(entity));
        }

        public boolean isNotEmpty(Object entity) {
            return !this.isEmpty(entity);
        }

        /**
         * Throws NullPointerException when the field holds null.
         */
        public String getAsString(Object obj) {
            return this.getValue(obj).toString();
        }

        public Object getValue(Object entity) {
            try {
                // IllegalAccessException is wrapped in an unchecked exception so the stream
                // lambdas in the builders can call this.
                return Ref.getFieldValue(entity, field, Object.class);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Used as a method reference to keep the id column out of SET clauses and example
         * conditions.
         */
        public boolean isNotId() {
            return !isId;
        }
    }
}
