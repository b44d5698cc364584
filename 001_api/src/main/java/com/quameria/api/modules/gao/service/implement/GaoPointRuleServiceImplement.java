/*
 * Keeps the point rules that decide how event records earn points. create fills defaults and then
 * calls verifyRule; update merges the request into the stored rule and verifies the merged result;
 * delete saves a DELETED status before removing the rule. Each write runs in a transaction and
 * saves one audit log entry whatever the outcome. listActive and listByIdList read rules for the
 * point trigger side, and sort rewrites priorities from the order of a given id list.
 */
package com.quameria.api.modules.gao.service.implement;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameria.api.modules.gao.entity.GaoEvent;
import com.quameria.api.modules.gao.entity.GaoPointRule;
import com.quameria.api.modules.gao.mapper.GaoPointRuleMapper;
import com.quameria.api.modules.gao.service.GaoEventService;
import com.quameria.api.modules.gao.service.GaoPointRuleService;
import com.quameria.api.modules.system.entity.Logger;
import com.quameria.api.modules.system.service.LoggerService;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.entity.UUIDEntity;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * GAO 积分规则服务实现
 * <p>规则的积分值和条件在这里校验，积分触发时直接读取
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class GaoPointRuleServiceImplement extends AbstractEntityService<GaoPointRule, String> implements GaoPointRuleService {

    /**
     * Used only to serialize the incoming rule into audit log content.
     */
    private final ObjectMapper jackson;
    private final LoggerService loggerService;
    /**
     * Loads the rule's event so verifyRule can check that it exists in the same store.
     */
    private final GaoEventService eventService;

    private final GaoPointRuleMapper mapper;

    @Override
    protected BaseMapper<GaoPointRule, String> mapper() {
        return mapper;
    }

    @Override
    @Transactional("timiServerTransactionManager")
    public void create(GaoPointRule rule) {
        TimiException.required(rule, "not found point rule");
        // Logged like every write here: WARN with the message on a TimiException, ERROR with the
        // stack otherwise, rethrown wrapped as TimiCode.ERROR, and the entry is saved in finally
        // whatever the outcome.
        Logger logger = new Logger(Logger.Module.GAO, "GAO_POINT_RULE_CREATE");
        try {
            logger.setContent(jackson.writeValueAsString(rule));
            // Defaults are filled before verifyRule, so a created rule never has status, mode,
            // priority or exclusive null.
            rule.setStatus(TimiJava.defaultIfNull(rule.getStatus(), GaoPointRule.Status.DRAFT));
            rule.setPointMode(TimiJava.defaultIfNull(rule.getPointMode(), GaoPointRule.PointMode.FIXED));
            rule.setPriority(TimiJava.defaultIfNull(rule.getPriority(), 0));
            rule.setExclusive(TimiJava.defaultIfNull(rule.getExclusive(), false));
            verifyRule(rule);
            super.create(rule);
            logger.setLevel(Logger.Level.INFO);
            logger.setResult(rule.getId());
        } catch (TimiException e) {
            logger.setLevel(Logger.Level.WARN);
            logger.setException(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.setLevel(Logger.Level.ERROR);
            logger.setException(TimiJava.serializeThrowable(e));
            log.error("create point rule error", e);
            throw new TimiException(TimiCode.ERROR, "create point rule error", e);
        } finally {
            loggerService.create(logger);
        }
    }

    @Override
    @Transactional("timiServerTransactionManager")
    public void update(GaoPointRule rule) {
        TimiException.required(rule, "not found point rule");
        TimiException.required(rule.getId(), "not found point rule.id");
        Logger logger = new Logger(Logger.Module.GAO, "GAO_POINT_RULE_UPDATE");
        try {
            logger.setContent(jackson.writeValueAsString(rule));
            GaoPointRule dbRule = get(rule.getId());
            TimiException.required(dbRule, "not found point rule");
            // The store of a rule can't change.
            TimiException.requiredTrue(dbRule.getStoreId().equals(rule.getStoreId()), "rule.storeId invalid");
            // These fields are replaced outright; null status, mode, priority and exclusive keep
            // the stored value.
            dbRule.setEventId(rule.getEventId());
            dbRule.setName(rule.getName());
            dbRule.setStatus(TimiJava.defaultIfNull(rule.getStatus(), dbRule.getStatus()));
            dbRule.setTriggerType(rule.getTriggerType());
            dbRule.setPointMode(TimiJava.defaultIfNull(rule.getPointMode(), dbRule.getPointMode()));
            dbRule.setPointValue(rule.getPointValue());
            dbRule.setConditionJson(rule.getConditionJson());
            dbRule.setBeginAt(rule.getBeginAt());
            dbRule.setEndAt(rule.getEndAt());
            dbRule.setPriority(TimiJava.defaultIfNull(rule.getPriority(), dbRule.getPriority()));
            dbRule.setExclusive(TimiJava.defaultIfNull(rule.getExclusive(), dbRule.getExclusive()));
            dbRule.setRemark(rule.getRemark());
            // Validation runs on the merged rule, so a request that leaves out a required replaced
            // field such as name or triggerType is rejected.
            verifyRule(dbRule);
            mapper.update(dbRule);
            logger.setLevel(Logger.Level.INFO);
            logger.setResult(rule.getId());
        } catch (TimiException e) {
            logger.setLevel(Logger.Level.WARN);
            logger.setException(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.setLevel(Logger.Level.ERROR);
            logger.setException(TimiJava.serializeThrowable(e));
            log.error("update point rule error", e);
            throw new TimiException(TimiCode.ERROR, "update point rule error", e);
        } finally {
            loggerService.create(logger);
        }
    }

    @Override
    @Transactional("timiServerTransactionManager")
    public void delete(String id) {
        Logger logger = new Logger(Logger.Module.GAO, "GAO_POINT_RULE_DELETE");
        try {
            logger.setContent(id);
            GaoPointRule rule = get(id);
            TimiException.required(rule, "not found point rule");
            // The DELETED status is written with an update before the delete call; both run in the
            // method's transaction, so an exception from the delete also undoes the status change.
            rule.setStatus(GaoPointRule.Status.DELETED);
            super.update(rule);
            super.delete(id);
            logger.setLevel(Logger.Level.INFO);
            logger.setResult(id);
        } catch (TimiException e) {
            logger.setLevel(Logger.Level.WARN);
            logger.setException(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.setLevel(Logger.Level.ERROR);
            logger.setException(TimiJava.serializeThrowable(e));
            log.error("delete point rule error", e);
            throw new TimiException(TimiCode.ERROR, "delete point rule error", e);
        } finally {
            loggerService.create(logger);
        }
    }

    @Override
    public List<GaoPointRule> listActive(String storeId, String eventId, long eventAt) {
        TimiException.required(storeId, "not found storeId");
        TimiException.required(eventId, "not found eventId");
        // Only storeId and eventId are checked here; which rules count as active at eventAt is up
        // to the mapper query.
        return mapper.selectActiveByStoreIdAndEventId(storeId, eventId, eventAt);
    }

    @Override
    public List<GaoPointRule> listByIdList(List<String> pointRuleIds) {
        // A null or empty list returns an immutable empty list without a query.
        if (TimiJava.isEmpty(pointRuleIds)) {
            return List.of();
        }
        // Duplicate ids are dropped before the query, keeping the first occurrence of each.
        return mapper.selectByIdList(new LinkedHashSet<>(pointRuleIds));
    }

    @Override
    @Transactional("timiServerTransactionManager")
    public void sort(List<String> idList) {
        if (TimiJava.isEmpty(idList)) {
            return;
        }
        // Rules are applied in ascending priority, so the first listed rule gets 0. Unknown ids
        // are skipped.
        idList = new ArrayList<>(new LinkedHashSet<>(idList));
        Map<String, GaoPointRule> ruleMap = mapper.selectByIdList(idList).stream()
                .collect(Collectors.toMap(UUIDEntity::getId, Function.identity()));
        for (int i = 0; i < idList.size(); i++) {
            GaoPointRule rule = ruleMap.get(idList.get(i));
            if (rule != null) {
                rule.setPriority(i);
                // Each rule is updated on its own, and rules missing from the list keep their
                // priority.
                mapper.update(rule);
            }
        }
    }

    /**
     * 校验规则的事件、积分值和条件，积分触发时不再检查
     */
    private void verifyRule(GaoPointRule rule) {
        TimiException.required(rule.getStoreId(), "not found rule.storeId");
        TimiException.required(rule.getEventId(), "not found rule.eventId");
        TimiException.required(rule.getName(), "not found rule.name");
        TimiException.required(rule.getTriggerType(), "not found rule.triggerType");
        GaoEvent event = eventService.get(rule.getEventId());
        TimiException.required(event, "not found event");
        TimiException.requiredTrue(rule.getStoreId().equals(event.getStoreId()), "rule.eventId invalid");
        // Either bound may be null, and when both are set they may be equal.
        TimiException.requiredTrue(rule.getBeginAt() == null || rule.getEndAt() == null || rule.getBeginAt() <= rule.getEndAt(), "invalid beginAt or endAt");
        JsonNode condition = rule.getConditionJson();
        // A trigger type without a case here gets no condition or point value checks.
        switch (rule.getTriggerType()) {
            // These triggers need a pointValue, and the value itself is not range-checked.
            case EVERY_TIME, FIRST_TIME -> TimiException.required(rule.getPointValue(), "not found rule.pointValue");
            case AFTER_COUNT_EVERY_TIME -> {
                TimiException.required(rule.getPointValue(), "not found rule.pointValue");
                // threshold must be present and numeric, as in {"threshold": 3}; path returns a
                // missing node for an absent field, so the chain never throws.
                TimiException.requiredTrue(condition != null && condition.path("threshold").isNumber(), "conditionJson.threshold required");
            }
            // SOURCE_VALUE needs no pointValue, and its condition is optional but must be a JSON
            // object when given.
            case SOURCE_VALUE -> TimiException.requiredTrue(condition == null || condition.isObject(), "conditionJson invalid");
            case CUSTOMER_EVENT_VALUE_TIER -> {
                // Only this first check tests condition for null; once it passes, the checks below
                // can call path on condition directly.
                TimiException.requiredTrue(condition != null && condition.path("sourceEventId").isTextual(), "conditionJson.sourceEventId required");
                TimiException.requiredTrue(condition.path("window").path("amount").isNumber(), "conditionJson.window.amount required");
                TimiException.requiredTrue(condition.path("tiers").isArray(), "conditionJson.tiers required");
                // An empty tiers array passes, and each tier present needs a numeric min and
                // pointValue, as in {"min": 10, "pointValue": 5}.
                for (JsonNode tier : condition.get("tiers")) {
                    TimiException.requiredTrue(tier.path("min").isNumber() && tier.path("pointValue").isNumber(), "conditionJson.tiers invalid");
                }
            }
        }
    }
}
