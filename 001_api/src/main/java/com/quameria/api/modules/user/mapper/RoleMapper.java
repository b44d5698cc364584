package com.quameria.api.modules.user.mapper;

import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.user.entity.Role;
import com.quameria.spring.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Mapper for Role rows. selectById, selectByIdList and selectAll are all documented as returning
 * roles together with their codes. selectByParentRoleId returns direct children only.
 */
public interface RoleMapper extends BaseMapper<Role, String> {

    /**
     * 查询角色及编码
     *
     * @param id 角色 Id
     * @return 角色
     */
    Role selectById(String id);

    /**
     * 查询角色及编码
     *
     * @param idList 角色 Id 列表
     * @return 角色列表
     */
    List<Role> selectByIdList(@Param("idList") Collection<String> idList);

    /**
     * 查询角色
     *
     * @param moduleCode 模块编码
     * @return 角色List
     */
    List<Role> selectByModuleCode(@Param("moduleCode") ModuleCode moduleCode);

    /**
     * 查询直属子角色
     *
     * @param parentRoleId 父角色 Id
     * @return 子角色列表
     */
    List<Role> selectByParentRoleId(@Param("parentRoleId") String parentRoleId);

    /**
     * 查询角色及编码
     *
     * @return 角色列表
     */
    @Override
    List<Role> selectAll();
}
