// Stands in for the maker's com.quameria.java.bean.timi.TimiException: the unchecked business error of the API, with a TimiCode.
package com.quameria.java.bean.timi;

import com.quameria.java.TimiJava;
import com.quameria.java.bean.ActionException;

public class TimiException extends ActionException {

    public TimiException(TimiCode code) {
        super(code);
    }

    public TimiException(TimiCode code, String message) {
        super(code, message);
    }

    public TimiException(TimiCode code, String message, Throwable cause) {
        super(code, message, cause);
    }

    @Override
    public TimiCode getCode() {
        return (TimiCode) super.getCode();
    }

    /** throws when value is null or empty */
    public static void required(Object value, String message) {
        if (TimiJava.isEmpty(value)) {
            throw new TimiException(TimiCode.ARG_MISS, message);
        }
    }

    public static void requiredTrue(boolean value, String message) {
        if (!value) {
            throw new TimiException(TimiCode.ARG_BAD, message);
        }
    }

    public static void requiredNull(Object value, String message) {
        if (value != null) {
            throw new TimiException(TimiCode.ARG_BAD, message);
        }
    }
}
