// Stands in for the maker's com.quameria.network.CommonRequest: a plain HTTP request whose answer is read as text.
package com.quameria.network;

import org.apache.hc.client5.http.fluent.Request;
import org.apache.hc.core5.http.HttpEntity;

public class CommonRequest extends TimiRequest {

    protected CommonRequest(Request request) {
        super(request);
    }

    public static CommonRequest post(String url) {
        return new CommonRequest(Request.post(url));
    }

    @Override
    public CommonRequest bodyEntity(HttpEntity entity) {
        super.bodyEntity(entity);
        return this;
    }
}
