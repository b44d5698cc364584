// Stands in for the maker's com.quameria.java.bean.timi.TimiCode: the result codes used by the tree.
package com.quameria.java.bean.timi;

import com.quameria.java.bean.ResultCode;

public enum TimiCode implements ResultCode {

    SUCCESS(20000),
    IGNORE(20001),
    REQUEST_BAD(40000),
    ARG_BAD(40001),
    ARG_MISS(40002),
    PERMISSION_ERROR(40100),
    PERMISSION_MISS(40101),
    RESULT_BAD(40400),
    RESULT_NULL(40401),
    RESULT_TIMEOUT(40800),
    ERROR(50000),
    ERROR_NPE_VARIABLE(50001),
    ERROR_NOT_SUPPORT(50100),
    ERROR_SERVICE_OFF(50300),
    ERROR_SERVICE_BUSY(50301);

    private final int code;

    TimiCode(int code) {
        this.code = code;
    }

    @Override
    public int getCode() {
        return code;
    }

    public TimiException toException() {
        return new TimiException(this);
    }
}
