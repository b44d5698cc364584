/*
 * Manages store records: paging, detail, create, update, delete, reordering, spreadsheet export,
 * and lookup of the store tied to the logged-in user. Most endpoints delegate directly to
 * GaoStoreService. Update also consults PermissionChecker, so a caller holding STORE_UPDATE but
 * not STORE_CREATE can change only a fixed set of fields. The user lookup first resolves the
 * caller through UserLoginService. Export writes raw bytes to the servlet response instead of
 * returning a value.
 */
package com.quameria.api.modules.gao.controller;

import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.gao.annotation.RequireGaoPermission;
import com.quameria.api.modules.gao.bean.GaoPermissionCode;
import com.quameria.api.modules.gao.entity.GaoStore;
import com.quameria.api.modules.gao.service.GaoStoreService;
import com.quameria.api.modules.user.service.PermissionChecker;
import com.quameria.api.modules.user.service.UserLoginService;
import com.quameria.java.TimiJava;
import com.quameria.network.Network;
import com.quameria.spring.TimiSpring;
import com.quameria.spring.annotation.AOPLog;
import com.quameria.spring.annotation.IgnoreGlobalReturn;
import com.quameria.spring.annotation.RequestRateLimit;
import com.quameria.spring.bean.Page;
import com.quameria.spring.bean.PageResult;
import com.quameria.utils.Time;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 门店
 */
@RestController
@AllArgsConstructor(onConstructor = @__(@Autowired))
@RequestMapping("/gao/store")
public class GaoStoreController {

    private final GaoStoreService service;
    /**
     * Used only by getLoginStore, to resolve the current user's id.
     */
    private final UserLoginService userLoginService;
    /**
     * Used only by update, to choose between a full write and a restricted write.
     */
    private final PermissionChecker permissionChecker;
    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.STORE_READ)
    @PostMapping("/list")
    public PageResult<GaoStore> list(@RequestBody Page<GaoStore> page) {
        return service.page(page);
    }

    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.STORE_READ)
    @PostMapping("/detail")
    public GaoStore detail(@RequestParam String id) {
        return service.get(id);
    }

    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.STORE_CREATE)
    @PostMapping("/create")
    public String create(@RequestBody GaoStore store) {
        service.create(store);
        // The id is taken from the passed object after create, so it reflects whatever the service
        // assigned during creation.
        return store.getId();
    }

    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.STORE_UPDATE)
    @PostMapping("/update")
    public void update(@RequestBody GaoStore store) {
        // Holding STORE_CREATE selects the full path, where the request object is written as sent,
        // including fields the restricted path protects.
        if (permissionChecker.hasAny(ModuleCode.GAO, GaoPermissionCode.STORE_CREATE.getValue())) {
            // 有创建门店权限，可以修改门店所有字段
            service.update(store);
        } else {
            // 无创建门店权限，只能修改门店部分字段
            GaoStore dbStore = service.get(store.getId());
            // In the restricted path, editing starts from the stored copy, so every field not set
            // below keeps its database value. Only name, telephone, address, remark and
            // autoClosedDay come from the request.
            dbStore.setName(store.getName());
            dbStore.setTelephone(store.getTelephone());
            dbStore.setAddress(store.getAddress());
            dbStore.setRemark(store.getRemark());
            // A missing autoClosedDay becomes false rather than keeping the stored value. For
            // example, a body without that key turns auto-closing off.
            dbStore.setAutoClosedDay(TimiJava.defaultIfNull(store.getAutoClosedDay(), false));
            service.update(dbStore);
        }
    }

    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.STORE_DELETE)
    @PostMapping("/delete")
    public void delete(@RequestParam String id) {
        service.delete(id);
    }

    @AOPLog
    @RequestRateLimit
    @RequireGaoPermission(GaoPermissionCode.STORE_UPDATE)
    @PostMapping("/sort")
    public void sort(@RequestBody List<String> idList) {
        // The ids arrive as a JSON array, and that order is passed unchanged to the service.
        service.sort(idList);
    }

    @AOPLog
    @RequestRateLimit
    @IgnoreGlobalReturn
    @RequireGaoPermission(GaoPermissionCode.STORE_EXPORT)
    @PostMapping("/export")
    public void export(@RequestBody Page<GaoStore> page) throws IOException {
        // The current response is fetched from TimiSpring because the method writes the file
        // itself instead of returning a body.
        HttpServletResponse resp = TimiSpring.getResponse();

        // 文件名、MIME 类型、响应头
        String contentDisposition = Network.getFileDownloadHeader("门店列表-%s.xlsx".formatted(Time.serialize.format(Time.now())));

        // 设置 MIME 类型
        resp.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        // Both headers are set before anything is written to the output stream. Once the servlet
        // response is committed, header changes no longer take effect.
        resp.setHeader("Content-Disposition", contentDisposition);
        // The service builds the whole workbook as one byte array from the same paging request
        // type that list uses, and it is written in a single call.
        resp.getOutputStream().write(service.export(page));
    }

    @AOPLog
    @RequestRateLimit
    @PostMapping("/user")
    public GaoStore getLoginStore() {
        // This endpoint has no Gao permission annotation. The store is found purely from the
        // caller's login user id.
        String loginUserId = userLoginService.getRequireLoginUserId();
        return service.getByUserId(loginUserId);
    }
}
