package com.quameria.spring.mapper;

import com.quameria.spring.bean.Logic;
import com.quameria.spring.bean.Page;
import com.quameria.spring.bean.PageResult;
import com.quameria.spring.util.SQLProvider;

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
public interface BaseMapper<T, P> {

    /**
     * Millisecond epoch from the database clock. NOW(3) keeps milliseconds, e.g. 1700000000.123 s
     * becomes 1700000000123. The padding spaces allow direct concatenation.
     */
    String UNIX_TIME     = " FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000) ";
    /**
     * Begins with AND, so it must follow an existing WHERE condition. Keeps rows with no deletion
     * time, or one still ahead of the database clock.
     */
    String NOT_DELETE    = " AND (`deleted_at` IS NULL OR " + UNIX_TIME + " < `deleted_at`) ";
    String LIMIT_1       = " LIMIT 1";
    /**
     * Filters out deleted rows before paging and binds offset and limit from the parameter object.
     * For example, offset 20 and limit 10 return rows 21 to 30.
     */
    String PAGE          = NOT_DELETE + " LIMIT #{offset}, #{limit}";

    enum OrderType {
        ASC,
        DESC
    }

    /**
     * 分页查询，返回实体
     *
     * @param page 分页参数
     * @return 分页数据
     */
    @SelectProvider(type = SQLProvider.class, method = "selectByPage")
    List<T> selectByPage(Page<T> page);

    /**
     * 分页查询，返回总数
     *
     * @param page 分页参数
     * @return 总数
     */
    @SelectProvider(type = SQLProvider.class, method = "countByPage")
    long countByPage(Page<T> page);

    /**
     * 分页查询，返回 PageResult
     *
     * @param page 分页参数
     * @return PageResult
     */
    default PageResult<T> selectPageResult(Page<T> page) {
        // Total and list come from two separate statements, so rows changed in between can make
        // the total differ from the page contents.
        PageResult<T> result = new PageResult<>();
        result.setTotal(countByPage(page));
        result.setList(selectByPage(page));
        return result;
    }

    /**
     * 获取所有未删除行
     *
     * @return 所有行
     */
    @SelectProvider(type = SQLProvider.class, method = "selectAll")
    List<T> selectAll();

    /**
     * 插入行，会自动更新传递对象的 ID
     *
     * @param entity 要插入的行
     */
    @InsertProvider(type = SQLProvider.class, method = "insert")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    void insert(T entity);

    /**
     * 查询行，主键查询
     *
     * @param id ID
     * @return 结果对象
     */
    @SelectProvider(type = SQLProvider.class, method = "select")
    T select(P id);

    /**
     * 根据非空字段查询行，返回第一行
     *
     * @param t 实例化对象
     * @return 第一行
     */
    default T selectByExample(T t) {
        // AND means a row matches only when every non-null field of t matches.
        return selectByExample(t, Logic.AND);
    }

    /**
     * 根据非空字段查询行，返回第一行，不检查删除 ID 行
     *
     * @param entity 实例化对象
     * @param logic  多字段 条件逻辑
     * @return 第一行
     */
    @SelectProvider(type = SQLProvider.class, method = "selectByExample")
    T selectByExample(@Param("entity") T entity, @Param("logic") Logic logic);

    /**
     * 根据非空字段查询行，返回所有数据
     *
     * @param t 实例化对象，传入引用类字段会忽略空值字段的查询，类型需与 POJO 字段类型一致
     * @return 所有行
     */
    default List<T> selectAllByExample(T t) {
        return selectAllByExample(t, Logic.AND);
    }

    /**
     * 根据非空字段查询行，返回所有行，不检查删除 ID 行
     *
     * @param entity 实例化对象，传入引用类字段会忽略空值字段的查询，类型需与 POJO 字段类型一致
     * @param logic  多字段 条件逻辑
     * @return 所有行
     */
    @SelectProvider(type = SQLProvider.class, method = "selectAllByExample")
    List<T> selectAllByExample(@Param("entity") T entity, @Param("logic") Logic logic);

    /**
     * 更新行，主键更新
     *
     * @param entity 数据对象
     */
    @UpdateProvider(type = SQLProvider.class, method = "update")
    void update(T entity);

    /**
     * 更新行，不包含空字段，需要更新为空值必须使用 {@link BaseMapper#update} 方法
     *
     * @param entity 数据对象
     */
    @UpdateProvider(type = SQLProvider.class, method = "updateSelective")
    void updateSelective(T entity);

    /**
     * 删除行，主键删除
     *
     * @param id ID
     */
    @UpdateProvider(type = SQLProvider.class, method = "delete")
    void delete(P id);

    /**
     * 删除行，删除符合条件的多默认 AND 条件逻辑默认 AND 条件逻辑
     *
     * @param t 待删除对象
     */
    default void deleteAllByExample(T t) {
        // Mapped as an UPDATE, so matching rows are marked rather than removed. AND requires every
        // non-null field to match.
        deleteAllByExample(t, Logic.AND);
    }

    /**
     * 删除行，删除符合条件的行
     *
     * @param entity 实例化对象，仅支持正常查询字段
     * @param logic  多字段 条件逻辑
     */
    @UpdateProvider(type = SQLProvider.class, method = "deleteAllByExample")
    void deleteAllByExample(@Param("entity") T entity, @Param("logic") Logic logic);

    /**
     * 删除行，主键物理删除，不可恢复
     *
     * @param id ID
     */
    @DeleteProvider(type = SQLProvider.class, method = "destroy")
    void destroy(P id);

    /**
     * 删除行，物理删除符合条件的多默认 AND 条件逻辑默认 AND 条件逻辑，不可恢复
     *
     * @param t 待删除对象
     */
    default void destroyAllByExample(T t) {
        // Mapped as a DELETE, so matching rows are removed for good. Every non-null field must
        // match.
        destroyAllByExample(t, Logic.AND);
    }

    /**
     * 删除行，物理符合条件的行，不可恢复
     *
     * @param entity 实例化对象，仅支持正常查询字段
     * @param logic  多字段 条件逻辑
     */
    @DeleteProvider(type = SQLProvider.class, method = "destroyAllByExample")
    void destroyAllByExample(@Param("entity") T entity, @Param("logic") Logic logic);
}
