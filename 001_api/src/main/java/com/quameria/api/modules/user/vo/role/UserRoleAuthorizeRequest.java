/*
 * Carries a user id, a module code and a list of role ids, with Lombok-generated accessors.
 */
package com.quameria.api.modules.user.vo.role;

import com.quameria.api.bean.ModuleCode;

import java.util.List;

import lombok.Data;

@Data
public class UserRoleAuthorizeRequest {

  private String userId;
  private ModuleCode moduleCode;
  private List<String> roleIdList;
}
