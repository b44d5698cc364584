/*
 * Holds an inclusive start-to-end range plus a total; Lombok generates accessors and constructors.
 */
package com.quameria.spring.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 范围请求
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RequestRange {

    private long start;
    private long end;
    private long total;

    /**
     * Both ends count, so start 0 and end 9 give length 10.
     */
    public long getLength() {
        return end - start + 1;
    }
}
