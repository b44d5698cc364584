package com.quameria.spring.mapper;

import com.quameria.spring.bean.Logic;
import com.quameria.spring.util.RawSQLProvider;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.SelectProvider;

/**
 * 基础类
 */
public interface RawMapper<T, P> {

    /**
     * 获取所有行
     *
     * @return 所有行
     */
    @SelectProvider(type = RawSQLProvider.class, method = "selectAll")
    List<T> selectAllRaw();

    /**
     * 查询行，主键查询
     *
     * @param id ID
     * @return 对象
     */
    @SelectProvider(type = RawSQLProvider.class, method = "select")
    T selectRaw(P id);

    /**
     * 根据非空字段查询行，返回第一行
     *
     * @param t 实例化对象
     * @return 第一行
     */
    default T selectByExampleRaw(T t) {
        // The Raw suffix keeps these defaults from clashing with BaseMapper's same-shaped ones
        // when one mapper extends both. AND means every non-null field must match.
        return selectByExampleRaw(t, Logic.AND);
    }

    /**
     * 根据非空字段查询行，返回第一行
     *
     * @param entity 实例化对象
     * @param logic  多字段 条件逻辑
     * @return 第一行
     */
    @SelectProvider(type = RawSQLProvider.class, method = "selectByExample")
    T selectByExampleRaw(@Param("entity") T entity, @Param("logic") Logic logic);

    /**
     * 根据非空字段查询行，返回所有行
     *
     * @param t 实例化对象，传入引用类字段会忽略空值字段的查询，类型需与 POJO 字段类型一致
     * @return 所有行
     */
    default List<T> selectAllByExampleRaw(T t) {
        // Same AND default as the single-row form, but returns every match instead of only the
        // first.
        return selectAllByExampleRaw(t, Logic.AND);
    }

    /**
     * 根据非空字段查询行，返回所有行
     *
     * @param entity 实例化对象，传入引用类字段会忽略空值字段的查询，类型需与 POJO 字段类型一致
     * @param logic  多字段 条件逻辑
     * @return 所有行
     */
    @SelectProvider(type = RawSQLProvider.class, method = "selectAllByExample")
    List<T> selectAllByExampleRaw(@Param("entity") T entity, @Param("logic") Logic logic);
}
