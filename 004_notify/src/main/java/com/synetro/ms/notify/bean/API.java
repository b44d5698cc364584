/*
 * Lists the relative paths that the notification clients send requests to; Lombok adds the
 * constructor and getUri.
 */
package com.synetro.ms.notify.bean;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum API {

    CREATE("/sdk/create"), 

    UPDATE("/sdk/update"),

    DELETE("/sdk/delete"),

    DETAIL("/sdk/detail"),

    LIST("/sdk/list"),

    DETAIL_CREATE("/sdk/detail/create"),

    DETAIL_UPDATE("/sdk/detail/update"),

    DETAIL_DELETE("/sdk/detail/delete"),

    DETAIL_REQUEUE("/sdk/detail/requeue"),

    SMS_CAPTCHA_CREATE("/sdk/sms/captcha/create"),

    SMS_CAPTCHA_VERIFY("/sdk/sms/captcha/verify");
    
    /**
     * A relative path, starting with /sdk/ in every constant, that callers pass together with
     * toConfig to ServiceRequest.post.
     */
    private final String uri;
}
