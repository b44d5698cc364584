/*
 * Lombok's @Data generates accessors, equals, hashCode and toString for these fields.
 */
package com.quameria.api.modules.user.vo.permission;

import com.quameria.api.bean.ModuleCode;

import lombok.Data;

/**
 * 批量生成权限请求
 */
@Data
public class BatchCreateReq {

  private ModuleCode moduleCode;
  private String prefixCode;
  private String prefixName;
  /**
   * May list any of the four operation types.
   */
  private Type[] types;

  public enum Type {
    CREATE, READ, UPDATE, DELETE
  }
}
