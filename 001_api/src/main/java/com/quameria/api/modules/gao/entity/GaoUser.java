package com.quameria.api.modules.gao.entity;

import com.quameria.api.modules.user.entity.User;
import com.quameria.spring.annotation.table.Transient;
import com.quameria.spring.entity.UUIDEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * GAO 用户，关联门店和系统用户
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class GaoUser extends UUIDEntity {

    /** 门店 ID */
    private String storeId;
    /** 用户 ID */
    private String userId;
    /** 是否启用 */
    private Boolean enabled;
    /** 备注 */
    private String remark;

    /** 用户 */
    @Transient
    private User user;
}
