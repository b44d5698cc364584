/*
 * Mutable invite record holding inviter, store, role, scene, creation time and expiry time.
 */
package com.quameria.api.modules.gao.bean;

import lombok.Data;

@Data
public class GaoUserInviteCache {

  private String inviterUserId;
  private String storeId;
  private String roleId;
  private String scene;
  private Long createdAt;
  private Long expireAt;
}
