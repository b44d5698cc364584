/*
 * Creates, updates and moves GAO users between stores. Each public operation checks its required
 * fields first, then does the work inside a try block that fills in one audit Logger record. That
 * record is saved in finally, so it is written on success and on failure alike. Business-rule
 * failures (TimiException) are logged at WARN and rethrown unchanged. Any other exception is
 * logged at ERROR, serialized and wrapped in a TimiException with TimiCode.ERROR. Every method
 * runs in a transaction on the "timiServerTransactionManager" manager.
 */
package com.quameria.api.modules.gao.service.implement;

import com.quameria.api.modules.gao.entity.GaoStore;
import com.quameria.api.modules.gao.entity.GaoUser;
import com.quameria.api.modules.gao.mapper.GaoUserMapper;
import com.quameria.api.modules.gao.service.GaoStoreService;
import com.quameria.api.modules.gao.service.GaoUserService;
import com.quameria.api.modules.system.entity.Logger;
import com.quameria.api.modules.system.service.LoggerService;
import com.quameria.api.modules.user.service.UserService;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
@Service
@Slf4j
public class GaoUserServiceImplement extends AbstractEntityService<GaoUser, String> implements GaoUserService {

    /**
     * Used by create to save the linked account and mark its phone number verified.
     */
    private final UserService userService;
    private final LoggerService loggerService;
    /**
     * Looks up the target store in create and transferStore so that its activation state can be
     * checked.
     */
    private final GaoStoreService gaoStoreService;

    private final GaoUserMapper mapper;

    /**
     * Hands this mapper to AbstractEntityService, so super.get, super.create and super.update run
     * against it.
     */
    @Override
    protected BaseMapper<GaoUser, String> mapper() {
        return mapper;
    }

    @Override
    @Transactional(value = "timiServerTransactionManager")
    public void create(GaoUser gaoUser) {
        // These checks sit outside the try block, so a missing field throws before any Logger
        // exists and no audit record is written.
        TimiException.required(gaoUser.getStoreId(), "not found storeId");
        TimiException.required(gaoUser.getUser(), "not found user");
        TimiException.required(gaoUser.getUser().getName(), "not found user.name");
        TimiException.required(gaoUser.getUser().getPhoneNo(), "not found user.phoneNo");

        Logger logger = new Logger(Logger.Module.GAO, "GAO_USER_CREATE");
        try {
            // The content records the inputs before any lookup, so even a failed attempt logs
            // which store and phone number were tried.
            logger.setContent("storeId=%s;userName=%s;phoneNo=%s"
                    .formatted(gaoUser.getStoreId(), gaoUser.getUser().getName(), gaoUser.getUser().getPhoneNo()));
            GaoStore store = gaoStoreService.get(gaoUser.getStoreId());
            TimiException.required(store, "not found store");
            // A store that exists but is not activated is rejected here, before any user is
            // created.
            TimiException.requiredTrue(store.isActivated(), "门店不可用");
            // The user must be created first: its id is read only after this call, for the phone
            // verification and the userId link below.
            userService.create(gaoUser.getUser());
            userService.verifyPhoneNo(gaoUser.getUser().getId());
            gaoUser.setUserId(gaoUser.getUser().getId());
            // Only a null enabled flag becomes true; an explicit false from the caller is kept.
            gaoUser.setEnabled(TimiJava.defaultIfNull(gaoUser.getEnabled(), true));
            super.create(gaoUser);
            logger.setLevel(Logger.Level.INFO);
            // The result is read after super.create, so it holds the id of the saved record.
            logger.setResult(gaoUser.getId());
        } catch (TimiException e) {
            logger.setLevel(Logger.Level.WARN);
            logger.setException(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.setLevel(Logger.Level.ERROR);
            logger.setException(TimiJava.serializeThrowable(e));
            log.error("create user error", e);
            throw new TimiException(TimiCode.ERROR, "create user error", e);
        } finally {
            // Runs on every path, so each attempt that passed the initial checks leaves exactly
            // one audit record.
            loggerService.create(logger);
        }
    }

    @Override
    @Transactional(value = "timiServerTransactionManager")
    public void update(GaoUser gaoUser) {
        TimiException.required(gaoUser, "not found gao user");
        TimiException.required(gaoUser.getId(), "not found gao user.id");

        Logger logger = new Logger(Logger.Module.GAO, "GAO_USER_UPDATE");
        try {
            logger.setContent("gaoUserId=%s;enabled=%s;remark=%s"
                    .formatted(gaoUser.getId(), gaoUser.getEnabled(), gaoUser.getRemark()));
            // Edits the stored copy rather than the request object, so request fields other than
            // enabled and remark are ignored.
            GaoUser dbGaoUser = super.get(gaoUser.getId());
            TimiException.required(dbGaoUser, "not found gao user");
            // Both values are copied as given, so a null in the request is written through, unlike
            // the default applied in create.
            dbGaoUser.setEnabled(gaoUser.getEnabled());
            dbGaoUser.setRemark(gaoUser.getRemark());
            super.update(dbGaoUser);
            logger.setLevel(Logger.Level.INFO);
            logger.setResult(gaoUser.getId());
        } catch (TimiException e) {
            logger.setLevel(Logger.Level.WARN);
            logger.setException(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.setLevel(Logger.Level.ERROR);
            logger.setException(TimiJava.serializeThrowable(e));
            log.error("update user error", e);
            throw new TimiException(TimiCode.ERROR, "update user error", e);
        } finally {
            loggerService.create(logger);
        }
    }

    @Override
    @Transactional(value = "timiServerTransactionManager")
    public void transferStore(GaoUser gaoUser) {
        TimiException.required(gaoUser, "not found gao user");
        TimiException.required(gaoUser.getId(), "not found gao user.id");
        TimiException.required(gaoUser.getStoreId(), "not found gao user.storeId");

        Logger logger = new Logger(Logger.Module.GAO, "GAO_USER_TRANSFER_STORE");
        try {
            logger.setContent("gaoUserId=%s;storeId=%s".formatted(gaoUser.getId(), gaoUser.getStoreId()));
            // The store is checked before the user is loaded, so an inactive target fails even
            // when the user id does not exist.
            GaoStore store = gaoStoreService.get(gaoUser.getStoreId());
            TimiException.required(store, "not found store");
            TimiException.requiredTrue(store.isActivated(), "门店不可用");
            GaoUser dbGaoUser = super.get(gaoUser.getId());
            TimiException.required(dbGaoUser, "not found gao user");
            // Only storeId changes; every other stored field is kept as loaded.
            dbGaoUser.setStoreId(gaoUser.getStoreId());
            super.update(dbGaoUser);
            logger.setLevel(Logger.Level.INFO);
            logger.setResult(gaoUser.getId());
        } catch (TimiException e) {
            logger.setLevel(Logger.Level.WARN);
            logger.setException(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.setLevel(Logger.Level.ERROR);
            logger.setException(TimiJava.serializeThrowable(e));
            log.error("transfer user store error", e);
            throw new TimiException(TimiCode.ERROR, "transfer user store error", e);
        } finally {
            loggerService.create(logger);
        }
    }
}
