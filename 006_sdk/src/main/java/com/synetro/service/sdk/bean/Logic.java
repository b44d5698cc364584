package com.synetro.service.sdk.bean;

/**
 * 查询逻辑
 *
 */
public enum Logic {

    /**
     * 并且 A = 1 AND (B = 1 OR C = 1)
     */
    AND,
    /**
     * 或者 A = 1 OR (B = 1 AND C = 1)
     */
    OR

}
