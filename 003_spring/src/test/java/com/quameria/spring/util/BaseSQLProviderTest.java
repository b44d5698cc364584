/*
 * Registers three BaseMapper interfaces on a bare MyBatis Configuration and checks the SQL their
 * providers produce, with no database. DemoItem has a Table name, a renamed Column and a Transient
 * field. UserProfile falls back to a derived table name. KeptRow has a Long id on BaseEntity
 * instead of UUIDEntity. Assertions cover the SQL text, the order of bound parameters, and fields
 * the providers fill on the entity.
 */
package com.quameria.spring.util;

import com.quameria.java.bean.ActionException;
import com.quameria.spring.annotation.table.Column;
import com.quameria.spring.annotation.table.Id;
import com.quameria.spring.annotation.table.Table;
import com.quameria.spring.annotation.table.Transient;
import com.quameria.spring.bean.Page;
import com.quameria.spring.entity.BaseEntity;
import com.quameria.spring.entity.UUIDEntity;
import com.quameria.spring.mapper.BaseMapper;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.session.Configuration;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The SQL that MyBatis gets from BaseMapper's providers for an annotated entity.
 */
class BaseSQLProviderTest {

    @Data
    @EqualsAndHashCode(callSuper = true)
    @Table("demo_item")
    public static class DemoItem extends UUIDEntity {
        /**
         * The select aliases the renamed column back to the property: `item_name` AS `name`.
         */
        @Column("item_name")
        private String name;
        /**
         * With no Column annotation, camel case becomes underscores: sortOrder maps to sort_order.
         */
        private Integer sortOrder;
        /**
         * Transient keeps note out of every generated column list.
         */
        @Transient
        private String note;
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class UserProfile extends UUIDEntity {
        private String nickName;
    }

    /** soft-deletable but not destroyable */
    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class KeptRow extends BaseEntity {
        @Id
        private Long id;
    }

    interface DemoItemMapper extends BaseMapper<DemoItem, String> {}

    interface UserProfileMapper extends BaseMapper<UserProfile, String> {}

    interface KeptRowMapper extends BaseMapper<KeptRow, Long> {}

    private final Configuration configuration = new Configuration();

    {
        // JUnit makes a new instance for each test, so this runs once per test; addMapper reads
        // each interface's provider annotations.
        configuration.addMapper(DemoItemMapper.class);
        configuration.addMapper(UserProfileMapper.class);
        configuration.addMapper(KeptRowMapper.class);
    }

    private BoundSql bound(Class<?> mapper, String method, Object param) {
        // Statement IDs are the mapper's full class name plus the method name. getBoundSql runs
        // the provider with param, so any fields a provider fills are set by this call.
        return configuration.getMappedStatement(mapper.getName() + "." + method).getBoundSql(param);
    }

    @Test
    void pageSelectNamesTableColumnsSoftDeleteAndPaging() {
        Page<DemoItem> page = new Page<>();
        // Index 2 with size 10 gives offset 20 and limit 10 (asserted below), so indexes count
        // from 0.
        page.setIndex(2);
        page.setSize(10);
        DemoItem example = new DemoItem();
        example.setName("lamp");
        page.setEqualsExample(example);
        page.addOrder("sortOrder", BaseMapper.OrderType.ASC);

        BoundSql select = bound(DemoItemMapper.class, "selectByPage", page);
        String sql = select.getSql();
        assertTrue(sql.startsWith("SELECT "), sql);
        assertTrue(sql.contains("`item_name` AS `name`"), sql);
        assertTrue(sql.contains("`sort_order`") && sql.contains("`created_at`") && sql.contains("`id`"), sql);
        assertTrue(!sql.contains("note"), sql);
        // The WHERE starts with 1 = 1 so that each condition can join with AND. The soft-delete
        // clause is checked only as far as its OR.
        assertTrue(sql.contains("FROM `demo_item` WHERE 1 = 1 AND (`deleted_at` IS NULL OR "), sql);
        assertTrue(sql.contains("AND (`item_name` = ?)"), sql);
        // The order property is turned into its column. There are two spaces before LIMIT, and the
        // exact endsWith check depends on them.
        assertTrue(sql.endsWith("ORDER BY `sort_order` ASC  LIMIT ?, ?"), sql);
        List<String> params = select.getParameterMappings().stream().map(ParameterMapping::getProperty).toList();
        // Only the non-null example field becomes a condition parameter (sortOrder is null),
        // followed by offset and limit for LIMIT ?, ?.
        assertEquals(List.of("equalsExample.name", "offset", "limit"), params);
        assertEquals(20L, configuration.newMetaObject(page).getValue("offset"));
        assertEquals(10L, configuration.newMetaObject(page).getValue("limit"));

        String count = bound(DemoItemMapper.class, "countByPage", page).getSql();
        assertTrue(count.startsWith("SELECT COUNT(*) FROM `demo_item` WHERE 1 = 1 AND (`deleted_at` IS NULL OR "), count);

        // no Table annotation: the class name in underscores
        String byId = bound(UserProfileMapper.class, "select", "x").getSql();
        assertTrue(byId.contains("`nick_name`") && byId.contains("FROM `user_profile` WHERE `id` = ?"), byId);
    }

    @Test
    void insertFillsIdAndCreatedAtAndDeleteIsSoftOrHard() {
        DemoItem item = new DemoItem();
        item.setName("lamp");
        // Binding the insert runs the provider on item, which fills id and createdAt, as checked
        // below.
        String insert = bound(DemoItemMapper.class, "insert", item).getSql();
        assertTrue(insert.startsWith("INSERT INTO `demo_item` ("), insert);
        assertTrue(insert.contains("`item_name`") && !insert.contains("note"), insert);
        assertNotNull(item.getId());
        assertNotNull(item.getCreatedAt());

        String delete = bound(DemoItemMapper.class, "delete", "x").getSql();
        // Delete is a soft delete: an UPDATE that writes deleted_at as a number in the SQL text,
        // while the id stays a bound parameter.
        assertTrue(delete.matches("UPDATE `demo_item` SET `deleted_at` = \\d+ WHERE `id` = \\?"), delete);
        // Destroy is a plain DELETE, allowed because DemoItem is a UUIDEntity and so Destroyable.
        assertEquals("DELETE FROM `demo_item` WHERE `id` = ?", bound(DemoItemMapper.class, "destroy", "x").getSql());

        // an entity that is not Destroyable is never hard-deleted
        Exception e = assertThrows(RuntimeException.class, () -> bound(KeptRowMapper.class, "destroy", 1L));
        // The provider's refusal arrives wrapped twice, so the ActionException is the cause of the
        // cause.
        assertTrue(e.getCause().getCause() instanceof ActionException refused && refused.getMessage().startsWith("not allow destroy"), e.toString());
    }
}
