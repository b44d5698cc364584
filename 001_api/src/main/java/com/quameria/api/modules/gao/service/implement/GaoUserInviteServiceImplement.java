/*
 * Creates, checks and consumes invite codes that let a new user register in the GAO module with a
 * preset role and, optionally, a store. create works out the inviter's scope: a core admin
 * inviting a global manager, a global manager naming a store, or anyone else bound to their own
 * store. It then checks that the role is one the inviter may grant and stores a cache record in
 * Redis under a random code for seven days. validate and register both re-read that record and
 * re-check its store and role. register also holds a per-code Redis lock and creates the user and
 * user-role in one transaction, deleting the invite last; Redis counters keyed by SHA-256 digests
 * cap attempts per code, name and phone.
 */
package com.quameria.api.modules.gao.service.implement;

import com.quameria.api.bean.CoreRoleCode;
import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.gao.bean.GaoPermissionCode;
import com.quameria.api.modules.gao.bean.GaoRoleCode;
import com.quameria.api.modules.gao.bean.GaoUserInviteCache;
import com.quameria.api.modules.gao.entity.GaoStore;
import com.quameria.api.modules.gao.entity.GaoUser;
import com.quameria.api.modules.gao.service.GaoStoreService;
import com.quameria.api.modules.gao.service.GaoUserInviteService;
import com.quameria.api.modules.gao.service.GaoUserService;
import com.quameria.api.modules.gao.vo.GaoUserInviteCreateRequest;
import com.quameria.api.modules.gao.vo.GaoUserInviteCreateResponse;
import com.quameria.api.modules.gao.vo.GaoUserInviteRegisterData;
import com.quameria.api.modules.gao.vo.GaoUserInviteValidateResponse;
import com.quameria.api.modules.system.entity.Logger;
import com.quameria.api.modules.system.entity.Logger.Level;
import com.quameria.api.modules.system.entity.Logger.Module;
import com.quameria.api.modules.system.service.LoggerService;
import com.quameria.api.modules.user.bean.AuthOwnerType;
import com.quameria.api.modules.user.entity.Role;
import com.quameria.api.modules.user.entity.User;
import com.quameria.api.modules.user.entity.UserRole;
import com.quameria.api.modules.user.service.AuthorizationScopeService;
import com.quameria.api.modules.user.service.PermissionChecker;
import com.quameria.api.modules.user.service.RoleChecker;
import com.quameria.api.modules.user.service.RoleService;
import com.quameria.api.modules.user.service.UserLoginService;
import com.quameria.api.modules.user.service.UserRoleService;
import com.quameria.api.modules.user.service.UserService;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.entity.UUIDEntity;
import com.quameria.spring.util.Redis;
import com.quameria.utils.Digest;
import com.quameria.utils.Time;

import java.security.SecureRandom;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.quameria.java.TimiJava.isEmpty;
import static com.quameria.java.bean.timi.TimiException.required;
import static com.quameria.java.bean.timi.TimiException.requiredNull;
import static com.quameria.java.bean.timi.TimiException.requiredTrue;

@Slf4j
@Service
@RequiredArgsConstructor
public class GaoUserInviteServiceImplement implements GaoUserInviteService {

    private static final String INVITE_KEY_PREFIX = "GAO:USER:INVITE:";
    private static final String CONSUME_LOCK_KEY_PREFIX = "GAO:USER:INVITE:CONSUME:";
    private static final String CREATE_CODE_LOCK_KEY = "GAO:USER:INVITE:CREATE:LOCK";
    /**
     * The alphabet drops 0, 1, I, O and l, leaving 8 digits, 24 upper-case and 25 lower-case
     * letters, 57 characters in all.
     */
    private static final String CODE_CHARACTERS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    private static final int CODE_LENGTH = 10;
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, seven days; used both as the Redis TTL and to
     * compute the expireAt stored in the record.
     */
    private static final long INVITE_TTL = 7 * 24 * 60 * 60 * 1000L;
    /**
     * Lifetime of the short locks taken around code creation and around each rate-limit counter
     * update.
     */
    private static final long CODE_LOCK_TTL = 5 * 1000L;
    /**
     * Covers the whole register call, from lock to release in its finally block.
     */
    private static final long CONSUME_LOCK_TTL = 2 * 60 * 1000L;
    /**
     * TTL passed on every counter write in checkRateLimit.
     */
    private static final long REGISTER_RATE_LIMIT_TTL = 10 * 60 * 1000L;
    private static final int CODE_RATE_LIMIT = 30;
    private static final int REGISTER_VALUE_RATE_LIMIT = 10;
    /**
     * Shared generator for invite characters and for the holder tokens passed to lock and
     * releaseLock.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private final GaoStoreService gaoStoreService;
    private final GaoUserService gaoUserService;
    private final UserLoginService userLoginService;
    private final UserRoleService userRoleService;
    private final UserService userService;
    private final RoleService roleService;
    private final PermissionChecker permissionChecker;
    private final RoleChecker roleChecker;
    private final AuthorizationScopeService authorizationScopeService;
    private final LoggerService loggerService;

    @Qualifier("redisGaoUserInvite")
    private final Redis<String, GaoUserInviteCache> redisInvite;

    @Qualifier("redisLocker")
    private final Redis<String, Integer> redisLocker;

    @Qualifier("redisRateLimit")
    private final Redis<String, Integer> redisRateLimit;

    @Override
    public GaoUserInviteCreateResponse create(GaoUserInviteCreateRequest req) {
        // Built before the try so the finally block can persist it on success, on a rule failure
        // (WARN) and on an unexpected error (ERROR).
        Logger logger = new Logger(Module.GAO, Level.INFO, "GAO_USER_INVITE_CREATE");
        try {
            required(req, "not found invite request");
            required(req.getRoleId(), "not found roleId");
            String inviterUserId = userLoginService.getRequireLoginUserId();
            logger.setUserId(inviterUserId);
            permissionChecker.checkAny(ModuleCode.GAO, GaoPermissionCode.USER_CREATE.getValue());
            Role requestedRole = roleService.get(req.getRoleId());
            // True only when a core admin asks for the GAO global manager role; this is the only
            // branch that yields an invite with no store.
            boolean adminInviteGlobalManager = roleChecker.hasAny(ModuleCode.CORE, CoreRoleCode.ADMIN.name()) && isGlobalManagerRole(requestedRole);
            boolean globalManager = authorizationScopeService.isSystemAdmin(inviterUserId)
                    || roleChecker.hasAny(ModuleCode.GAO, GaoRoleCode.GLOBAL_MANAGER.name());
            // Any inviter who is neither a system admin nor a GAO global manager is treated as a
            // store manager and limited to the store found for their own user ID.
            boolean storeManager = !globalManager;
            GaoStore loginStore = storeManager ? gaoStoreService.getByUserId(inviterUserId) : null;
            // Example: a store manager bound to store S1 gets storeId S1 whatever the request
            // names; a global manager gets the request's storeId; a core admin inviting a global
            // manager gets null, which takes precedence over the other two cases.
            String storeId = adminInviteGlobalManager
                    ? null
                    : storeManager
                            ? loginStore == null ? null : loginStore.getId()
                            : req.getStoreId();
            // Outside the admin branch a store is mandatory, so a store manager with no store
            // fails here.
            if (!adminInviteGlobalManager) {
                required(storeId, "not found storeId");
                checkStoreScope(inviterUserId, storeId);
            }
            if (storeId != null) {
                requireActiveStore(storeId);
            }
            // Passing storeId makes store-owned roles match the invite's store exactly.
            Role role = requireInvitableRole(inviterUserId, req.getRoleId(), storeId);
            long createdAt = Time.now();
            long expireAt = createdAt + INVITE_TTL;
            GaoUserInviteCache cache = new GaoUserInviteCache();
            cache.setInviterUserId(inviterUserId);
            cache.setStoreId(storeId);
            cache.setRoleId(role.getId());
            cache.setScene(adminInviteGlobalManager ? "CORE_ADMIN" : storeManager ? "STORE_MANAGER" : "STORE_MANAGEMENT");
            cache.setCreatedAt(createdAt);
            cache.setExpireAt(expireAt);
            // The code is returned only after the record is written, so the response never points
            // to a missing invite.
            String code = saveInvite(cache);
            logger.setContent("storeId=%s;roleId=%s;scene=%s;createdAt=%d;expireAt=%d".formatted(
                    storeId,
                    role.getId(),
                    cache.getScene(),
                    createdAt,
                    expireAt
            ));
            logger.setResult("created");
            return new GaoUserInviteCreateResponse(code, expireAt);
        } catch (TimiException e) {
            logger.setLevel(Level.WARN);
            logger.setException(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.setLevel(Level.ERROR);
            logger.setException(TimiJava.serializeThrowable(e));
            log.error("GAO 邀请创建失败", e);
            throw new TimiException(TimiCode.ERROR, "邀请创建失败", e);
        } finally {
            loggerService.create(logger);
        }
    }

    @Override
    public GaoUserInviteValidateResponse validate(String code) {
        required(code, "not found code");
        // Each call counts against the same per-code limit that register uses, whether or not the
        // code exists.
        checkCodeRateLimit(code);
        GaoUserInviteCache cache = requireValidInvite(code);
        // The store and role are checked again because either may have changed or been deactivated
        // since the invite was created.
        validateInviteTarget(cache);
        // Only the success path reaches here; every failure throws, so the flag is always true.
        return new GaoUserInviteValidateResponse(true, cache.getExpireAt());
    }

    @Transactional("timiServerTransactionManager")
    @Override
    public String register(GaoUserInviteRegisterData data) {
        required(data, "not found register data");
        String code = data.getCode();
        required(code, "not found code");
        // All three counters are incremented before the lock is taken, so rejected and concurrent
        // attempts still count.
        checkCodeRateLimit(code);
        checkRegisterValueRateLimit("NAME", data.getName());
        checkRegisterValueRateLimit("PHONE", data.getPhoneNo());

        String lockKey = getConsumeLockKey(code);
        // The holder token ties the release in the finally block to this call's lock.
        int holder = SECURE_RANDOM.nextInt();
        // A second register on the same code while the first is running fails at once with the
        // same message as an invalid code.
        requiredTrue(redisLocker.lock(lockKey, holder, CONSUME_LOCK_TTL), "邀请码无效或正在使用");
        GaoUserInviteCache cache = null;
        // Starts at WARN and is raised to INFO only once the user, role link and invite deletion
        // have all succeeded.
        Logger logger = new Logger(Module.GAO, Level.WARN, "GAO_USER_INVITE_REGISTER");
        try {
            // Read under the consume lock so two concurrent registrations cannot both act on the
            // same record.
            cache = requireValidInvite(code);
            logger.setContent(buildLogContent(cache));
            validateInviteTarget(cache);

            requiredNull(userService.getByName(data.getName()), "existed user name");
            requiredNull(userService.getByPhoneNo(data.getPhoneNo()), "existed phone number");

            User user = new User();
            user.setName(data.getName());
            user.setPhoneNo(data.getPhoneNo());
            user.setPassword(data.getPassword());
            // A null store means a global-manager invite: the user is created directly with its
            // phone marked verified; otherwise it is created through a GaoUser bound to the
            // invite's store.
            if (cache.getStoreId() == null) {
                userService.create(user);
                userService.verifyPhoneNo(user.getId());
            } else {
                GaoUser gaoUser = new GaoUser();
                gaoUser.setStoreId(cache.getStoreId());
                gaoUser.setUser(user);
                gaoUserService.create(gaoUser);
            }

            UserRole userRole = new UserRole();
            userRole.setId(UUID.randomUUID().toString());
            userRole.setUserId(user.getId());
            userRole.setRoleId(cache.getRoleId());
            userRole.setCreatedAt(Time.now());
            userRoleService.create(userRole);
            // The invite is deleted only after every check and insert has passed, so a duplicate
            // name, a bad password or phone leaves the code usable. If destroy returns false,
            // another consumer removed it first and the throw rolls back the created user.
            if (!redisInvite.destroy(getInviteKey(code))) {
                throw invalidInvite();
            }

            logger.setLevel(Level.INFO);
            logger.setUserId(user.getId());
            logger.setResult(user.getId());
            return user.getId();
        } catch (TimiException e) {
            logger.setException(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.setLevel(Level.ERROR);
            logger.setException(TimiJava.serializeThrowable(e));
            log.error("GAO 用户邀请注册失败", e);
            throw new TimiException(TimiCode.ERROR, "邀请注册失败", e);
        } finally {
            // The log is written and the lock released on every path, including failures.
            loggerService.create(logger);
            redisLocker.releaseLock(lockKey, holder);
        }
    }

    /**
     * The global creation lock makes the has-then-set check atomic across callers; up to three
     * fresh codes are tried before giving up as busy.
     */
    private String saveInvite(GaoUserInviteCache cache) {
        int holder = SECURE_RANDOM.nextInt();
        // The lock is not waited on; if another creation holds it, this call fails straight away.
        requiredTrue(redisLocker.lock(CREATE_CODE_LOCK_KEY, holder, CODE_LOCK_TTL), "服务繁忙，请稍后重试");
        try {
            for (int i = 0; i < 3; i++) {
                String code = randomCode();
                if (!redisInvite.has(getInviteKey(code))) {
                    redisInvite.set(getInviteKey(code), cache, INVITE_TTL);
                    return code;
                }
            }
            throw new TimiException(TimiCode.ERROR_SERVICE_BUSY, "邀请码生成失败");
        } finally {
            redisLocker.releaseLock(CREATE_CODE_LOCK_KEY, holder);
        }
    }

    /**
     * Each of the 10 characters is drawn uniformly from 57, giving 57^10 ≈ 3.6 × 10^17 possible
     * codes.
     */
    private String randomCode() {
        StringBuilder code = new StringBuilder(CODE_LENGTH);
        for (int i = 0; i < CODE_LENGTH; i++) {
            code.append(CODE_CHARACTERS.charAt(SECURE_RANDOM.nextInt(CODE_CHARACTERS.length())));
        }
        return code.toString();
    }

    private GaoUserInviteCache requireValidInvite(String code) {
        required(code, "not found code");
        GaoUserInviteCache cache = redisInvite.get(getInviteKey(code));
        // Missing records, records without an expiry and records past expireAt all produce the
        // same invalid-invite error.
        if (cache == null || cache.getExpireAt() == null || cache.getExpireAt() <= Time.now()) {
            throw invalidInvite();
        }
        return cache;
    }

    private GaoStore requireActiveStore(String storeId) {
        GaoStore store = gaoStoreService.get(storeId);
        // A missing or deactivated store is reported as an invalid invite, not as a store error.
        if (store == null || !store.isActivated()) {
            throw invalidInvite();
        }
        return store;
    }

    private Role requireInvitableRole(String inviterUserId, String roleId, String storeId) {
        Role role = requireValidRole(roleId, storeId);
        List<String> directRoleIdList = userRoleService
                .listRoleByUserId(ModuleCode.GAO, inviterUserId)
                .stream()
                .map(UUIDEntity::getId)
                .toList();
        // The role must be manageable by the inviter but not one the inviter holds directly.
        // Example: a manager holding M with manageable roles {M, C} may invite C but not M.
        boolean descendant = authorizationScopeService.listManageableRole(inviterUserId, ModuleCode.GAO).stream()
                .anyMatch(item -> role.getId().equals(item.getId()))
                && !directRoleIdList.contains(role.getId());
        if (!descendant) {
            throw new TimiException(TimiCode.PERMISSION_ERROR, "角色不在可邀请范围内");
        }
        return role;
    }

    /**
     * Used both at creation and on every validate and register, so a role changed after creation
     * invalidates the invite.
     */
    private Role requireValidRole(String roleId, String storeId) {
        Role role = roleService.get(roleId);
        if (role == null
                // 邀请注册仅用于 GAO 模块
                || role.getModuleCode() != ModuleCode.GAO
                // storeId 为空时只允许注册全局管理员
                || storeId == null && !isGlobalManagerRole(role)
                // 角色 ownerType/ownerId 必须和邀请所属范围匹配
                || !isRoleUsableForStore(role, storeId)) {
            throw invalidInvite();
        }
        return role;
    }

    /**
     * Because && binds tighter than ||, three alternatives are tested. Example: a STORE role owned
     * by S1 passes only when storeId is S1, and fails when storeId is null.
     */
    private boolean isRoleUsableForStore(Role role, String storeId) {
        return role.getOwnerType() == null
                // 兼容默认全局角色：MODULE/GAO 或 ownerId 为空时可用于任意门店邀请
                || role.getOwnerType() == AuthOwnerType.MODULE
                && (isEmpty(role.getOwnerId()) || ModuleCode.GAO.name().equals(role.getOwnerId()))
                // 门店角色必须和邀请里的 storeId 完全匹配
                || role.getOwnerType() == AuthOwnerType.STORE
                && storeId != null
                && storeId.equals(role.getOwnerId());
    }

    private boolean isGlobalManagerRole(Role role) {
        // A null role yields false, so the callers need no separate null check.
        return role != null
                && role.getModuleCode() == ModuleCode.GAO
                && GaoRoleCode.GLOBAL_MANAGER.name().equals(role.getCode());
    }

    private void validateInviteTarget(GaoUserInviteCache cache) {
        if (cache.getStoreId() != null) {
            requireActiveStore(cache.getStoreId());
        }
        requireValidRole(cache.getRoleId(), cache.getStoreId());
    }

    private void checkStoreScope(String userId, String storeId) {
        // System admins and GAO global managers may act on any store; everyone else must match the
        // store found for their user ID.
        if (authorizationScopeService.isSystemAdmin(userId) || roleChecker.hasAny(ModuleCode.GAO, GaoRoleCode.GLOBAL_MANAGER.name())) {
            return;
        }
        GaoStore userStore = gaoStoreService.getByUserId(userId);
        requiredTrue(userStore != null && storeId.equals(userStore.getId()), "无权操作其他门店");
    }

    private String buildLogContent(GaoUserInviteCache cache) {
        return "inviterUserId=%s;storeId=%s;roleId=%s;scene=%s".formatted(
                cache.getInviterUserId(),
                cache.getStoreId(),
                cache.getRoleId(),
                cache.getScene()
        );
    }

    private void checkCodeRateLimit(String code) {
        // The key holds the SHA-256 digest of the code, not the code itself.
        checkRateLimit(INVITE_KEY_PREFIX + "LIMIT:CODE:" + Digest.sha256(code), CODE_RATE_LIMIT, REGISTER_RATE_LIMIT_TTL);
    }

    private void checkRegisterValueRateLimit(String type, String value) {
        checkRateLimit(INVITE_KEY_PREFIX + "LIMIT:" + type + ":" + Digest.sha256(value), REGISTER_VALUE_RATE_LIMIT, REGISTER_RATE_LIMIT_TTL);
    }

    /**
     * The per-key lock keeps the read-increment-write sequence from losing counts under concurrent
     * calls.
     */
    private void checkRateLimit(String key, int limit, long ttl) {
        String lockKey = key + ":LOCK";
        int holder = SECURE_RANDOM.nextInt();
        requiredTrue(redisLocker.lock(lockKey, holder, CODE_LOCK_TTL), "服务繁忙，请稍后重试");
        try {
            Integer count = redisRateLimit.get(key);
            // Example with limit 30: calls that find a count of 0 to 29 pass and increment it; the
            // 31st finds 30 and fails without incrementing.
            if (count != null && limit <= count) {
                throw new TimiException(TimiCode.REQUEST_BAD, "request_rate_limit");
            }
            // Each write passes the TTL again, so the TTL applies from the latest increment.
            redisRateLimit.set(key, count == null ? 1 : count + 1, ttl);
        } finally {
            redisLocker.releaseLock(lockKey, holder);
        }
    }

    private String getInviteKey(String code) {
        return INVITE_KEY_PREFIX + code;
    }

    private String getConsumeLockKey(String code) {
        return CONSUME_LOCK_KEY_PREFIX + code;
    }

    /**
     * One error is used for missing, expired or mismatched invites, so callers cannot tell which
     * check failed.
     */
    private TimiException invalidInvite() {
        return new TimiException(TimiCode.ARG_BAD, "邀请码无效或已过期");
    }

}
