package com.quameria.spring.mapper;

import com.quameria.spring.bean.Logic;
import com.quameria.spring.bean.Page;
import com.quameria.spring.bean.PageResult;
import com.quameria.spring.util.DynamicTableSQLProvider;

import java.util.List;

import org.apache.ibatis.annotations.DeleteProvider;
import org.apache.ibatis.annotations.InsertProvider;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.annotations.UpdateProvider;

/**
 * 基础类
 */
public interface DynamicTableMapper<T, P> {

    /**
     * 分页查询，返回实体
     *
     * @param tableName 动态表名
     * @param page      分页参数
     * @return 分页数据
     */
    @SelectProvider(type = DynamicTableSQLProvider.class, method = "selectByPage")
    List<T> selectByPage(@Param("tableName") String tableName, @Param("page") Page<T> page);

    /**
     * 分页查询，返回总数
     *
     * @param tableName 动态表名
     * @param page      分页参数
     * @return 总数
     */
    @SelectProvider(type = DynamicTableSQLProvider.class, method = "countByPage")
    long countByPage(@Param("tableName") String tableName, @Param("page") Page<T> page);

    /**
     * 分页查询，返回 PageResult
     *
     * @param tableName 动态表名
     * @param page      分页参数
     * @return PageResult
     */
    default PageResult<T> selectPageResult(String tableName, Page<T> page) {
        // Both statements receive the same table name, so the total and the page come from one
        // table. They still run as two separate queries, so the total can differ from the page if
        // rows change in between.
        PageResult<T> result = new PageResult<>();
        result.setTotal(countByPage(tableName, page));
        result.setList(selectByPage(tableName, page));
        return result;
    }

    /**
     * 获取所有未删除行
     *
     * @param tableName 动态表名
     * @return 所有行
     */
    @SelectProvider(type = DynamicTableSQLProvider.class, method = "selectAll")
    List<T> selectAll(@Param("tableName") String tableName);

    /**
     * 插入行，会自动更新传递对象的 ID
     *
     * @param tableName 动态表名
     * @param entity    要插入的行
     */
    @InsertProvider(type = DynamicTableSQLProvider.class, method = "insert")
    @Options(useGeneratedKeys = true, keyProperty = "entity.id")
    void insert(@Param("tableName") String tableName, @Param("entity") T entity);

    /**
     * 查询行，主键查询
     *
     * @param tableName 动态表名
     * @param id        ID
     * @return 结果对象
     */
    @SelectProvider(type = DynamicTableSQLProvider.class, method = "select")
    T select(@Param("tableName") String tableName, @Param("id") P id);

    /**
     * 根据非空字段查询行，返回第一行
     *
     * @param t 实例化对象
     * @return 第一行
     */
    default T selectByExample(String tableName, T t) {
        // The table name passes through unchanged. AND means every non-null field of t must match,
        // and only the first matching row is returned.
        return selectByExample(tableName, t, Logic.AND);
    }

    /**
     * 根据非空字段查询行，返回第一行，不检查删除 ID 行
     *
     * @param tableName 动态表名
     * @param entity    实例化对象
     * @param logic     多字段 条件逻辑
     * @return 第一行
     */
    @SelectProvider(type = DynamicTableSQLProvider.class, method = "selectByExample")
    T selectByExample(@Param("tableName") String tableName, @Param("entity") T entity, @Param("logic") Logic logic);

    /**
     * 根据非空字段查询行，返回所有数据
     *
     * @param tableName 动态表名
     * @param entity    实例化对象，传入引用类字段会忽略空值字段的查询，类型需与 POJO 字段类型一致
     * @return 所有行
     */
    default List<T> selectAllByExample(String tableName, T entity) {
        // Same AND default as the single-row form, but returns every matching row, or an empty
        // list when none match.
        return selectAllByExample(tableName, entity, Logic.AND);
    }

    /**
     * 根据非空字段查询行，返回所有行，不检查删除 ID 行
     *
     * @param tableName 动态表名
     * @param entity    实例化对象，传入引用类字段会忽略空值字段的查询，类型需与 POJO 字段类型一致
     * @param logic     多字段 条件逻辑
     * @return 所有行
     */
    @SelectProvider(type = DynamicTableSQLProvider.class, method = "selectAllByExample")
    List<T> selectAllByExample(@Param("tableName") String tableName, @Param("entity") T entity, @Param("logic") Logic logic);

    /**
     * 更新行，主键更新
     *
     * @param tableName 动态表名
     * @param entity    数据对象
     */
    @UpdateProvider(type = DynamicTableSQLProvider.class, method = "update")
    void update(@Param("tableName") String tableName, @Param("entity") T entity);

    /**
     * 更新行，不包含空字段，需要更新为空值必须使用 {@link DynamicTableMapper#update(String, Object)} 方法
     *
     * @param tableName 动态表名
     * @param entity    数据对象
     */
    @UpdateProvider(type = DynamicTableSQLProvider.class, method = "updateSelective")
    void updateSelective(@Param("tableName") String tableName, @Param("entity") T entity);

    /**
     * 删除行，主键删除
     *
     * @param tableName 动态表名
     * @param id        ID
     */
    @UpdateProvider(type = DynamicTableSQLProvider.class, method = "delete")
    void delete(@Param("tableName") String tableName, @Param("id") P id);

    /**
     * 删除行，删除符合条件的多默认 AND 条件逻辑默认 AND 条件逻辑
     *
     * @param tableName 动态表名
     * @param entity    待删除对象
     */
    default void deleteAllByExample(String tableName, T entity) {
        // Routed to an UPDATE statement on the given table, so matching rows are marked rather
        // than removed. All non-null fields must match.
        deleteAllByExample(tableName, entity, Logic.AND);
    }

    /**
     * 删除行，删除符合条件的行
     *
     * @param tableName 动态表名
     * @param entity    实例化对象，仅支持正常查询字段
     * @param logic     多字段 条件逻辑
     */
    @UpdateProvider(type = DynamicTableSQLProvider.class, method = "deleteAllByExample")
    void deleteAllByExample(@Param("tableName") String tableName, @Param("entity") T entity, @Param("logic") Logic logic);

    /**
     * 删除行，主键物理删除，不可恢复
     *
     * @param id ID
     */
    @DeleteProvider(type = DynamicTableSQLProvider.class, method = "destroy")
    void destroy(@Param("tableName") String tableName, @Param("id") P id);

    /**
     * 删除行，物理删除符合条件的多默认 AND 条件逻辑默认 AND 条件逻辑，不可恢复
     *
     * @param tableName 动态表名
     * @param entity    待删除对象
     */
    default void destroyAllByExample(String tableName, T entity) {
        // Routed to a DELETE statement, so rows in the given table that match every non-null field
        // are removed permanently.
        destroyAllByExample(tableName, entity, Logic.AND);
    }

    /**
     * 删除行，物理符合条件的行，不可恢复
     *
     * @param tableName 动态表名
     * @param entity    实例化对象，仅支持正常查询字段
     * @param logic     多字段 条件逻辑
     */
    @DeleteProvider(type = DynamicTableSQLProvider.class, method = "destroyAllByExample")
    void destroyAllByExample(@Param("tableName") String tableName, @Param("entity") T entity, @Param("logic") Logic logic);
}
