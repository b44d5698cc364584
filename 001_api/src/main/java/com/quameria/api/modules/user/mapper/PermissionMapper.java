package com.quameria.api.modules.user.mapper;

import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.user.entity.Permission;
import com.quameria.spring.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Mapper for Permission rows keyed by a String Id. It looks them up either by a list of Ids or by
 * the module they belong to.
 */
public interface PermissionMapper extends BaseMapper<Permission, String> {

    /**
     * 查询权限
     *
     * @param idList Id
     * @return 列表
     */
    List<Permission> selectByIdList(@Param("idList") List<String> idList);

    /**
     * 查询权限
     *
     * @param moduleCode 模块编码
     * @return 列表
     */
    List<Permission> selectByModuleCode(@Param("moduleCode") ModuleCode moduleCode);

}
