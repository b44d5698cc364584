package com.quameria.api.modules.user.mapper;

import com.quameria.api.modules.user.entity.UserRole;
import com.quameria.spring.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface UserRoleMapper extends BaseMapper<UserRole, String> {

    /**
     * 库表命令：批量创建新绑定
     *
     * @param list 绑定实体
     */
    void createBatch(List<UserRole> list);

    /**
     * 查询已存在绑定的用户
     *
     * @param userIdList 用户 Id 列表
     * @return 绑定列表
     */
    List<UserRole> selectByUserIdList(@Param("userIdList") Collection<String> userIdList);

    /**
     * 库表命令：删除指定角色绑定
     *
     * @param userId        用户 Id
     * @param roleIdList 角色 Id 列表
     */
    void deleteByRoleIdList(@Param("userId") String userId, @Param("roleIdList") List<String> roleIdList);
}
