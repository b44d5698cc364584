/*
 * Creates, updates and queries permission rows. On every write, the display name goes through the
 * multilingual service, and the ID it returns is stored on the permission before the row is
 * written. Both create paths first fill default flags and owner fields, so the owner ID can be
 * taken from the module code. The batch path expands one request into one permission per listed
 * type and inserts them all inside the same transaction.
 */
package com.quameria.api.modules.user.service.implement;

import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.common.mapper.MultilingualMapper;
import com.quameria.api.modules.common.service.MultilingualService;
import com.quameria.api.modules.user.bean.AuthOwnerType;
import com.quameria.api.modules.user.entity.Permission;
import com.quameria.api.modules.user.mapper.PermissionMapper;
import com.quameria.api.modules.user.mapper.RolePermissionMapper;
import com.quameria.api.modules.user.service.PermissionService;
import com.quameria.api.modules.user.vo.permission.BatchCreateReq;
import com.quameria.java.TimiJava;
import com.quameria.lang.message.MessageResolver;
import com.quameria.spring.TimiSpring;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;
import com.quameria.utils.Time;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 权限管理服务实现
 */
@Service
@RequiredArgsConstructor
public class PermissionServiceImplement extends AbstractEntityService<Permission, String> implements PermissionService {

    private final PermissionMapper mapper;

    private final RolePermissionMapper rolePermissionMapper;

    private final MultilingualMapper multilingualMapper;

    private final MultilingualService multilingualService;

    private final MessageResolver messageResolver;

    /**
     * Gives the base service this mapper, so super.create inserts through it.
     */
    @Override
    protected BaseMapper<Permission, String> mapper() {
        return mapper;
    }

    /**
     * 新建权限
     *
     * <p>先补齐默认字段并创建多语 name，再写入主表
     *
     * @param permission 权限实体（含 {@code name} 多语字段）
     */
    @Override
    @Transactional("timiServerTransactionManager")
    public void create(Permission permission) {
        // Defaults come first so that ownerId can fall back to the module code, and the name row
        // is created before the insert so that nameLangId is set on the inserted row.
        fillPermissionDefault(permission);
        permission.setNameLangId(multilingualService.create(permission.getName()));
        super.create(permission);
    }

    /**
     * 批量新建权限
     *
     * <p>为请求中的每个类型生成权限，编码为 {@code {prefix}_{TYPE}}。
     *
     * @param req 批量创建请求
     */
    @Override
    @Transactional("timiServerTransactionManager")
    public void create(BatchCreateReq req) {
        // A null or empty type list creates nothing and raises no error.
        if (TimiJava.isEmpty(req.getTypes())) {
            return;
        }
        List<Permission> permissionList = new ArrayList<>();
        for (BatchCreateReq.Type type : req.getTypes()) {
            Permission permission = new Permission();
            permission.setId(UUID.randomUUID().toString());
            permission.setModuleCode(req.getModuleCode());
            // Example: prefix code ARTICLE and type READ give the code ARTICLE_READ.
            permission.setCode(req.getPrefixCode() + "_" + type.name());
            // Appends the message for the lowercased type name (for READ, the key read), resolved
            // with no arguments in the current request language.
            permission.setName(req.getPrefixName() + messageResolver.resolve(
                    type.name().toLowerCase(), null, TimiSpring.getLanguage()));
            fillPermissionDefault(permission);
            permission.setNameLangId(multilingualService.create(permission.getName()));
            // The creation time is set explicitly here, while the single-entity create path leaves
            // it to the base service.
            permission.setCreatedAt(Time.now());
            permissionList.add(permission);
        }
        // All entities and their name rows are built before the first permission insert; the
        // transaction rolls the name rows back if a later step fails.
        for (Permission permission : permissionList) {
            super.create(permission);
        }
    }

    /**
     * 更新权限
     *
     * @param permission 权限实体（含 {@code name} 多语字段）
     */
    @Override
    @Transactional("timiServerTransactionManager")
    public void update(Permission permission) {
        // Passes the current language-row ID and the new name to createIfDifferent, stores
        // whatever ID it returns, and then calls updateSelective.
        permission.setNameLangId(multilingualService.createIfDifferent(permission.getNameLangId(), permission.getName()));
        mapper.updateSelective(permission);
    }

    /**
     * 根据角色 ID 列表查询权限列表
     *
     * @param roleIdList 角色 ID 列表
     * @return 权限列表
     */
    @Override
    public List<Permission> listByRoleId(List<String> roleIdList) {
        // A null or empty list returns an empty list without querying.
        if (TimiJava.isEmpty(roleIdList)) {
            return List.of();
        }
        return rolePermissionMapper.selectPermissionByRoleIdList(roleIdList);
    }

    /**
     * 根据模块代码查询权限列表
     *
     * @param moduleCode 模块代码
     * @return 权限列表
     */
    @Override
    public List<Permission> listByModuleCode(ModuleCode moduleCode) {
        return mapper.selectByModuleCode(moduleCode);
    }

    /**
     * 填充权限默认字段
     *
     * @param permission 权限实体
     */
    private void fillPermissionDefault(Permission permission) {
        // Null flags become false, so an unspecified permission is neither builtin nor protected.
        permission.setBuiltin(TimiJava.defaultIfNull(permission.getBuiltin(), false));
        permission.setProtectedPermission(TimiJava.defaultIfNull(permission.getProtectedPermission(), false));
        permission.setOwnerType(TimiJava.defaultIfNull(permission.getOwnerType(), AuthOwnerType.MODULE));
        // Example: with no owner ID and module code CORE, the owner becomes MODULE / CORE; with no
        // module code, the owner ID stays null.
        permission.setOwnerId(TimiJava.defaultIfEmpty(
                permission.getOwnerId(), permission.getModuleCode() == null ? null : permission.getModuleCode().name()));
    }
}
