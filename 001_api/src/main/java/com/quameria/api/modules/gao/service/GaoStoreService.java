package com.quameria.api.modules.gao.service;

import com.quameria.api.modules.gao.entity.GaoStore;
import com.quameria.spring.bean.Page;
import com.quameria.spring.service.BaseService;

import java.io.IOException;
import java.util.List;

/**
 * 店铺 Service 接口
 * <p>
 * 负责 gao_store 的创建、编辑、分页查询、单表导出。
 *
 */
public interface GaoStoreService extends BaseService<GaoStore, String> {

    /**
     * 根据用户 ID 查询店铺
     *
     * @param userId 用户 ID
     * @return 店铺
     */
    GaoStore getByUserId(String userId);

    /**
     * 获取当前登录用户关联的店铺
     *
     * @return 店铺 ID
     */
    String getBelongIdByRequiredLoginUserId();

    /**
     * 查询需自动结单的店铺
     * <p>
     * 条件：auto_close = 1，且当前店铺时区时间时分 >= 配置的 auto_closed_at
     *
     * @return 需自动结单的店铺列表
     */
    List<GaoStore> listByAutoClosedDay();

    /**
     * 导出店铺 Excel
     *
     * @param page 分页查询对象
     * @return Excel 文件字节
     */
    byte[] export(Page<GaoStore> page) throws IOException;

    /**
     * 按列表重排店铺 sort
     */
    void sort(List<String> idList);
}
