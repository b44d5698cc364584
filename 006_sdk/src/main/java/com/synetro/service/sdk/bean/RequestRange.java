/*
 * Holds a start and end position that both count toward the range.
 */
package com.synetro.service.sdk.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 请求范围
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RequestRange {

    /**
     * 开始
     */
    private long start;

    /**
     * 结束
     */
    private long end;

    /**
     * Both ends are inclusive: start 0 and end 99 gives length 100.
     */
    public long getLength() {
        return end - start + 1;
    }

}
