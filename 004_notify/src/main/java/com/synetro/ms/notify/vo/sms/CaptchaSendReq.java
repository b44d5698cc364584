/*
 * Request bean for sending an SMS captcha; Lombok @Data adds accessors, equals and hashCode.
 */
package com.synetro.ms.notify.vo.sms;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Data;

@Data
public class CaptchaSendReq {

    private String appId;

    private String mobilePhone;

    private JsonNode args;
}
