/*
 * Stores operation log entries through the inherited entity service, first filling in the acting
 * user and the client IP from the current context. The asynchronous create fills that context on
 * the calling thread, then saves on a new virtual thread via createSync. The second fill inside
 * createSync keeps the values already set.
 */
package com.quameria.api.modules.system.service.implement;

import com.quameria.api.modules.system.entity.Logger;
import com.quameria.api.modules.system.mapper.LoggerMapper;
import com.quameria.api.modules.system.service.LoggerService;
import com.quameria.api.modules.user.entity.User;
import com.quameria.api.modules.user.service.UserLoginService;
import com.quameria.java.TimiJava;
import com.quameria.spring.TimiSpring;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * 日志信息服务实现类
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class LoggerServiceImplement extends AbstractEntityService<Logger, String> implements LoggerService {

    private final UserLoginService userLoginService;

    private final LoggerMapper mapper;

    /**
     * Supplies the mapper that the inherited create persists with.
     */
    protected BaseMapper<Logger, String> mapper() {
        return mapper;
    }

    @Override
    public void create(Logger logger) {
        fillContext(logger);
        // Returns without waiting, so any persistence failure stays on the virtual thread and
        // never reaches the caller.
        Thread.startVirtualThread(() -> createSync(logger));
    }

    @Override
    public void createSync(Logger logger) {
        fillContext(logger);
        super.create(logger);
    }

    @Override
    public void create(Logger.Module module, Logger.Level level, String operation, String content, String result) {
        Logger log = new Logger(module, level, operation);
        log.setContent(content);
        log.setResult(result);
        create(log);
    }

    private void fillContext(Logger logger) {
        // Any exception is swallowed, so a missing login or request context leaves the fields
        // unchanged instead of failing the log write.
        try {
            // The login user is looked up only when no user id was set.
            if (TimiJava.isEmpty(logger.getUserId())) {
                User loginUser = userLoginService.getLoginUser();
                if (TimiJava.isNotEmpty(loginUser)) {
                    logger.setUserId(loginUser.getId());
                }
            }
            // An IP already on the entry is kept; the request IP is used only when it is empty.
            logger.setIp(TimiJava.defaultIfEmpty(logger.getIp(), TimiSpring.getRequestIP()));
        } catch (Exception ignored) {

        }
    }
}
