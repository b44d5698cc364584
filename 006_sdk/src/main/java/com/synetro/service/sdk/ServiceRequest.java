/*
 * Builds HTTP requests against the configured service host, with the config's token and a 30000 ms
 * (30 s) timeout. GET sends the token as a "token" query argument, and POST sets it through
 * token(). The overridden builder methods delegate to TimiRequest and return this as a
 * ServiceRequest, so chained calls keep the subclass type.
 */
package com.synetro.service.sdk;

import com.synetro.service.AbstractServiceConfig;
import com.quameria.java.TimiJava;
import com.quameria.network.ArgMap;
import com.quameria.network.TimiRequest;

import org.apache.hc.client5.http.fluent.Request;
import org.apache.hc.core5.http.HttpEntity;

/**
 * 请求封装
 *
 * @see Request 请求类
 */
public class ServiceRequest extends TimiRequest {

    protected ServiceRequest(Request request) {
        super(request);
    }

    public static ServiceRequest get(AbstractServiceConfig config, String uri) {
        return get(config, uri, null);
    }

    public static ServiceRequest get(AbstractServiceConfig config, String uri, ArgMap<String, Object> args) {
        // When args is null a new ArgMap is used; a map the caller passes gets the token entry put
        // into it.
        args = TimiJava.defaultIfNull(args, new ArgMap<>());
        args.put("token", config.getToken());
        // Host and uri are joined without a separator, so one of them must supply the slash; toURL
        // then adds args as the query.
        return new ServiceRequest(Request.get(args.toURL(config.getHost() + uri))).timeout(30000);
    }

    public static ServiceRequest post(AbstractServiceConfig config, String uri) {
        return new ServiceRequest(Request.post(config.getHost() + uri))
                .token(config.getToken())
                .timeout(30000);
    }

    /**
     * The covariant return type lets chains like post(config, uri).body(x).timeout(5000) keep the
     * ServiceRequest type.
     */
    @Override
    public ServiceRequest timeout(long ms) {
        super.timeout(ms);
        return this;
    }

    @Override
    public ServiceRequest header(String key, String value) {
        super.header(key, value);
        return this;
    }

    @Override
    public ServiceRequest token(String token) {
        super.token(token);
        return this;
    }

    @Override
    public ServiceRequest language(String langHeader) {
        super.language(langHeader);
        return this;
    }

    @Override
    public ServiceRequest body(Object object) {
        super.body(object);
        return this;
    }

    @Override
    public ServiceRequest bodyEntity(HttpEntity entity) {
        super.bodyEntity(entity);
        return this;
    }

}
