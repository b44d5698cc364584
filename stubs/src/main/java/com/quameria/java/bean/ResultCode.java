// Stands in for the maker's com.quameria.java.bean.ResultCode: the result codes of a Response (errors are above 30000).
package com.quameria.java.bean;

import com.quameria.java.bean.timi.TimiCode;

public interface ResultCode {

    ResultCode SUCCESS = TimiCode.SUCCESS;
    ResultCode ERROR = TimiCode.ERROR;
    ResultCode ERROR_NPE_VARIABLE = TimiCode.ERROR_NPE_VARIABLE;
    ResultCode REQUEST_BAD = TimiCode.REQUEST_BAD;
    ResultCode ARG_BAD = TimiCode.ARG_BAD;
    ResultCode ARG_MISS = TimiCode.ARG_MISS;

    int getCode();
}
