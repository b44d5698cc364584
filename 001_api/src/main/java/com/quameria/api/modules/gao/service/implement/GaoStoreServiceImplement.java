/*
 * Manages stores and writes an audit log entry for each create, update, delete and sort. Each of
 * these builds a Logger entry with the request as its content. It marks the entry INFO on success,
 * WARN with the message for a TimiException that is rethrown unchanged, or ERROR with the
 * serialized throwable for any other exception wrapped in a new TimiException. The entry is passed
 * to loggerService in a finally block, so every failing call that reaches that block is logged
 * too. Create and update first require the store's code and name to be unique. The other methods
 * find a store by user, list stores flagged for automatic closing, export stores to a spreadsheet,
 * and rewrite the sort order.
 */
package com.quameria.api.modules.gao.service.implement;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameria.api.modules.gao.entity.GaoStore;
import com.quameria.api.modules.gao.mapper.GaoStoreMapper;
import com.quameria.api.modules.gao.service.GaoStoreService;
import com.quameria.api.modules.gao.util.StoreXSSFBuilder;
import com.quameria.api.modules.system.entity.Logger;
import com.quameria.api.modules.system.entity.Logger.Level;
import com.quameria.api.modules.system.service.LoggerService;
import com.quameria.api.modules.user.service.UserLoginService;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.bean.Page;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.quameria.java.TimiJava.defaultIfNull;

/**
 * GAO 门店 service 实现
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class GaoStoreServiceImplement extends AbstractEntityService<GaoStore, String> implements GaoStoreService {

    /**
     * Serializes the request into the audit entry's content.
     */
    private final ObjectMapper jackson;
    private final LoggerService loggerService;
    /**
     * Gives the current login user's id for getBelongIdByRequiredLoginUserId.
     */
    private final UserLoginService userLoginService;

    private final GaoStoreMapper mapper;
    /**
     * Turns the exported store list into spreadsheet bytes.
     */
    private final StoreXSSFBuilder storeXSSFBuilder;

    @Override
    protected BaseMapper<GaoStore, String> mapper() {
        return mapper;
    }

    @Override
    @Transactional(value = "timiServerTransactionManager")
    public void create(GaoStore store) {
        TimiException.required(store, "not found store");
        TimiException.required(store.getCode(), "not found store.code");
        TimiException.required(store.getName(), "not found store.name");

        Logger logger = new Logger(Logger.Module.GAO, "GAO_STORE_CREATE");
        try {
            // Serializes the input as received, before defaults are applied, so the log shows what
            // the caller sent.
            logger.setContent(jackson.writeValueAsString(store));

            checkUnique(store);
            // Defaults apply only on create: an ACTIVE status, auto-closed-day off, and sort 0.
            store.setStatus(defaultIfNull(store.getStatus(), GaoStore.Status.ACTIVE));
            store.setAutoClosedDay(defaultIfNull(store.getAutoClosedDay(), false));
            store.setSort(defaultIfNull(store.getSort(), 0));
            super.create(store);

            logger.setLevel(Level.INFO);
            // The id is read after the base create, which leaves whatever id that create set on
            // the store.
            logger.setResult(store.getId());
        } catch (TimiException e) {
            logger.setLevel(Level.WARN);
            logger.setException(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.setLevel(Level.ERROR);
            logger.setException(TimiJava.serializeThrowable(e));
            log.error("create store error", e);
            // A non-business failure such as a serialization error is wrapped with the generic
            // "create store failed" message, and the cause is kept.
            throw new TimiException(TimiCode.ERROR, "新增门店失败", e);
        } finally {
            loggerService.create(logger);
        }
    }

    @Override
    @Transactional(value = "timiServerTransactionManager")
    public void update(GaoStore store) {
        TimiException.required(store, "not found store");
        TimiException.required(store.getId(), "not found store.id");
        TimiException.required(store.getCode(), "not found store.code");
        TimiException.required(store.getName(), "not found store.name");

        Logger logger = new Logger(Logger.Module.GAO, "GAO_STORE_UPDATE");
        try {
            logger.setContent(jackson.writeValueAsString(store));

            // Uniqueness is checked against other stores, so keeping this store's own code and
            // name passes.
            checkUnique(store);
            // No defaults are applied here, so null fields are passed through to the base update
            // as they are.
            super.update(store);

            logger.setLevel(Level.INFO);
            logger.setResult(store.getId());
        } catch (TimiException e) {
            logger.setLevel(Level.WARN);
            logger.setException(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.setLevel(Level.ERROR);
            logger.setException(TimiJava.serializeThrowable(e));
            log.error("update store error", e);
            throw new TimiException(TimiCode.ERROR, "修改门店失败", e);
        } finally {
            loggerService.create(logger);
        }
    }

    @Override
    @Transactional(value = "timiServerTransactionManager")
    public void delete(String id) {
        Logger logger = new Logger(Logger.Module.GAO, "GAO_STORE_DELETE");
        try {
            logger.setContent(id);

            GaoStore store = get(id);
            // The row is saved with DELETED status before the base delete is called.
            store.setStatus(GaoStore.Status.DELETED);
            super.update(store);
            super.delete(id);

            logger.setLevel(Level.INFO);
            logger.setResult(id);
        } catch (TimiException e) {
            logger.setLevel(Level.WARN);
            logger.setException(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.setLevel(Level.ERROR);
            logger.setException(TimiJava.serializeThrowable(e));
            log.error("delete store error", e);
            throw new TimiException(TimiCode.ERROR, "删除门店失败", e);
        } finally {
            loggerService.create(logger);
        }
    }

    @Override
    public GaoStore getByUserId(String userId) {
        TimiException.required(userId, "not found userId");
        return mapper.selectByUserId(userId);
    }

    @Override
    public String getBelongIdByRequiredLoginUserId() {
        // Fails when the login user has no store, so the result is never null.
        GaoStore store = getByUserId(userLoginService.getRequireLoginUserId());
        TimiException.required(store, "not found store");
        return store.getId();
    }

    @Override
    public List<GaoStore> listByAutoClosedDay() {
        // Returns the stores selected by the mapper's auto-closed-day query, with no filtering
        // here.
        return mapper.selectAllByAutoClosedDay();
    }

    @Override
    public byte[] export(Page<GaoStore> page) throws IOException {
        // Overwrites the caller's paging to index 0 and an unlimited size, so the export holds
        // every row matching the page's other conditions, and the passed page object is changed.
        page.setIndex(0);
        page.setSize(Long.MAX_VALUE);
        List<GaoStore> list = mapper.selectByPage(page);
        return storeXSSFBuilder.build(list);
    }

    @Override
    @Transactional(value = "timiServerTransactionManager")
    public void sort(List<String> idList) {
        // A null or empty list returns at once, with no update and no log entry.
        if (TimiJava.isEmpty(idList)) {
            return;
        }

        Logger logger = new Logger(Logger.Module.GAO, "GAO_STORE_SORT");
        try {
            logger.setContent(jackson.writeValueAsString(idList));

            // Duplicate ids are removed only for the query. The loop below still walks the
            // original list.
            List<GaoStore> storeList = mapper.selectByIdList(new LinkedHashSet<>(idList));
            Map<String, GaoStore> storeMap = storeList.stream()
                    .collect(Collectors.toMap(GaoStore::getId, Function.identity()));
            for (int i = 0; i < idList.size(); i++) {
                GaoStore store = storeMap.get(idList.get(i));
                if (store != null) {
                    // The sort value is the id's position in the request, and ids with no store
                    // still use up a position. For ["a","x","b"] with no store "x", a gets 0 and b
                    // gets 2. A repeated id ends with its last position.
                    store.setSort(i);
                    mapper.update(store);
                }
            }

            logger.setLevel(Level.INFO);
        } catch (TimiException e) {
            logger.setLevel(Level.WARN);
            logger.setException(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.setLevel(Level.ERROR);
            logger.setException(TimiJava.serializeThrowable(e));
            log.error("排序 GAO 门店失败", e);
            throw new TimiException(TimiCode.ERROR, "排序 GAO 门店失败", e);
        } finally {
            loggerService.create(logger);
        }
    }

    /**
     * Looks up a store by the same code, then by the same name, and accepts a match only when it
     * is this store. On create the id has not been set yet, so any match with a stored id fails.
     */
    private void checkUnique(GaoStore store) {
        GaoStore codeExample = new GaoStore();
        codeExample.setCode(store.getCode());
        GaoStore byCode = mapper.selectByExample(codeExample);
        TimiException.requiredTrue(byCode == null || byCode.getId().equals(store.getId()), "该门店编码已存在");

        GaoStore nameExample = new GaoStore();
        nameExample.setName(store.getName());
        GaoStore byName = mapper.selectByExample(nameExample);
        TimiException.requiredTrue(byName == null || byName.getId().equals(store.getId()), "该门店名称已存在");
    }
}
