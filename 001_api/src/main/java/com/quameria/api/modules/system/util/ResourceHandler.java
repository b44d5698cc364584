/*
 * Serves a resource chosen per request from two request attributes. ATTR_TYPE names a Type
 * constant and ATTR_VALUE holds the matching Path or GridFsResource. The inherited
 * ResourceHttpRequestHandler then writes that resource with its usual response handling.
 */
package com.quameria.api.modules.system.util;

import com.quameria.java.ref.Ref;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.constraints.NotNull;

import java.nio.file.Path;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.data.mongodb.gridfs.GridFsResource;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.resource.ResourceHttpRequestHandler;

/**
 * 资源解析器
 * <p>
 * 接管资源发送情况，保证设置请求头等操作正常完成
 *
 */
@Component
public class ResourceHandler extends ResourceHttpRequestHandler {

    public static final String ATTR_TYPE = "RESOURCE_HANDLER_TYPE";
    public static final String ATTR_VALUE = "RESOURCE_HANDLER";

    /** 接管请求的资源类型 */
    public enum Type {
        /** 文件系统资源 */
        FILE,
        /** Mongo 文件系统资源 */
        MONGO
    }

    @NotNull
    @Override
    protected Resource getResource(HttpServletRequest request) {
        // Both attributes must be set before this handler runs: the type attribute's string form
        // is converted by Ref.toType, FILE needs a Path value and MONGO a GridFsResource.
        return switch (Ref.toType(Type.class, request.getAttribute(ATTR_TYPE).toString())) {
            case FILE -> new FileSystemResource((Path) request.getAttribute(ATTR_VALUE));
            case MONGO -> (GridFsResource) request.getAttribute(ATTR_VALUE);
        };
    }
}
