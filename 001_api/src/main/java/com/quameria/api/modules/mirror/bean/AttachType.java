/*
 * Lists the two attachment kinds a mirror can have.
 */
package com.quameria.api.modules.mirror.bean;

/**
 * 镜像附加类型
 *
 */
public enum AttachType {

    FABRIC_API,

    OPEN_JDK

}
