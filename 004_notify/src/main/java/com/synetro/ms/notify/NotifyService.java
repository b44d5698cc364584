/*
 * Wraps the remote notification endpoints for notices and their detail records. Each method builds
 * a request with ServiceRequest.post against toConfig, which is inherited from AbstractService,
 * using a path from the API enum. Create and update calls send the bean as the body, while delete,
 * detail, detail delete and requeue send only an id through ArgMap.toURL. Methods that return data
 * convert the result with resultAs, and the rest call execute. Failures reach the caller as
 * IOException.
 */
package com.synetro.ms.notify;

import com.synetro.ms.notify.bean.API;
import com.synetro.ms.notify.bean.Notify;
import com.synetro.ms.notify.bean.NotifyDetail;
import com.synetro.service.AbstractService;
import com.synetro.service.AbstractServiceConfig;
import com.synetro.service.sdk.ServiceRequest;
import com.synetro.service.sdk.bean.Page;
import com.synetro.service.sdk.bean.PageResult;
import com.fasterxml.jackson.core.type.TypeReference;
import com.quameria.network.ArgMap;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class NotifyService extends AbstractService {

    /**
     * fromConfig is only handed to the superclass; every call in this class goes to toConfig.
     */
    public NotifyService(AbstractServiceConfig fromConfig, AbstractServiceConfig toConfig) {
        super(fromConfig, toConfig);
    }

    /**
     * 创建通知
     */
    public void create(Notify notify) throws IOException {
        ServiceRequest.post(toConfig, API.CREATE.getUri())
                .body(notify)
                .execute();
    }

    /**
     * 修改通知
     */
    public void update(Notify notify) throws IOException {
        ServiceRequest.post(toConfig, API.UPDATE.getUri())
                .body(notify)
                .execute();
    }

    /**
     * 删除通知
     */
    public void delete(String notifyId) throws IOException {
        // The id travels in the URL built by ArgMap, so this request carries no body.
        ServiceRequest.post(toConfig, ArgMap.of("notifyId", notifyId).toURL(API.DELETE.getUri()))
                .execute();
    }

    /**
     * 查看通知
     */
    public Notify detail(String notifyId) throws IOException {
        return ServiceRequest.post(toConfig, ArgMap.of("notifyId", notifyId).toURL(API.DETAIL.getUri()))
                .resultAs(Notify.class);
    }

    /**
     * 分页查看通知
     */
    public PageResult<Notify> list(Page<Notify> page) throws IOException {
        return ServiceRequest.post(toConfig, API.LIST.getUri())
                .body(page)
                .resultAs(new TypeReference<PageResult<Notify>>() {});
    }

    /**
     * 创建通知详情
     */
    public void detailCreate(NotifyDetail detail) throws IOException {
        ServiceRequest.post(toConfig, API.DETAIL_CREATE.getUri())
                .body(detail)
                .execute();
    }

    /**
     * 修改通知详情
     */
    public void detailUpdate(NotifyDetail detail) throws IOException {
        ServiceRequest.post(toConfig, API.DETAIL_UPDATE.getUri())
                .body(detail)
                .execute();
    }

    /**
     * 删除通知详情
     */
    public void detailDelete(String detailId) throws IOException {
        ServiceRequest.post(toConfig, ArgMap.of("detailId", detailId).toURL(API.DETAIL_DELETE.getUri())).execute();
    }

    /**
     * 重新推送详情
     */
    public void detailRequeue(String detailId) throws IOException {
        // Uses the same detailId URL shape as detailDelete, with only the requeue path changed.
        ServiceRequest.post(toConfig, ArgMap.of("detailId", detailId).toURL(API.DETAIL_REQUEUE.getUri())).execute();
    }
}
