/*
 * Awards and revokes GAO points for event records, and applies manual point adjustments through
 * the ledger service. When a record is created, the active rules for its store and event are
 * resolved in list order until an exclusive rule applies. Each non-zero result becomes an earn
 * ledger entry, and the sum is stored back on the record. Revocation finds the record's earn
 * entries and revokes each one that has no revoke entry yet, matching them by a derived
 * idempotency key. Count-based rules share one lazily fetched count of the customer's records for
 * that event.
 */
package com.quameria.api.modules.gao.service.implement;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.gao.bean.GaoPermissionCode;
import com.quameria.api.modules.gao.entity.GaoCustomer;
import com.quameria.api.modules.gao.entity.GaoEventRecord;
import com.quameria.api.modules.gao.entity.GaoPointLedger;
import com.quameria.api.modules.gao.entity.GaoPointRule;
import com.quameria.api.modules.gao.mapper.GaoEventRecordMapper;
import com.quameria.api.modules.gao.mapper.GaoPointLedgerMapper;
import com.quameria.api.modules.gao.service.GaoCustomerService;
import com.quameria.api.modules.gao.service.GaoPointLedgerService;
import com.quameria.api.modules.gao.service.GaoPointRuleService;
import com.quameria.api.modules.gao.service.GaoPointTriggerService;
import com.quameria.api.modules.gao.vo.GaoPointAdjustRequest;
import com.quameria.api.modules.user.service.PermissionChecker;
import com.quameria.api.modules.user.service.UserLoginService;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.utils.Time;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * GAO 积分触发服务实现
 */
@Service
@RequiredArgsConstructor
public class GaoPointTriggerServiceImplement implements GaoPointTriggerService {

    /**
     * Builds the JSON source payloads that are stored with source-value and tier earnings.
     */
    private final ObjectMapper jackson;

    private final PermissionChecker permissionChecker;
    private final UserLoginService userLoginService;

    private final GaoPointRuleService ruleService;
    private final GaoPointLedgerService ledgerService;
    private final GaoCustomerService customerService;

    private final GaoPointLedgerMapper ledgerMapper;
    private final GaoEventRecordMapper eventRecordMapper;

    /**
     * Ledger writes and the update of the earned total share one transaction, so they commit or
     * roll back together.
     */
    @Transactional("timiServerTransactionManager")
    @Override
    public void onEventRecordCreated(GaoEventRecord record) {
        TimiException.required(record, "not found event record");
        TimiException.required(record.getId(), "not found event record.id");
        TimiException.required(record.getStoreId(), "not found record.storeId");
        TimiException.required(record.getCustomerId(), "not found record.customerId");
        TimiException.required(record.getEventId(), "not found record.eventId");
        TimiException.required(record.getRegisteredAt(), "not found record.registeredAt");

        // Rules are selected as active at the current time, not at the record's registeredAt.
        List<GaoPointRule> ruleList = ruleService.listActive(record.getStoreId(), record.getEventId(), Time.now());
        // Stays null until a count-based rule resolves to a result, and later rules then reuse it
        // instead of querying again. A count-based rule that resolves to null leaves it unset.
        Long count = null;
        long pointDeltaTotal = 0L;
        for (GaoPointRule rule : ruleList) {
            RuleResolution resolution = resolveRule(record, rule, count);
            // Null means the rule does not apply, and an exclusive rule that does not apply does
            // not stop the loop.
            if (resolution == null) {
                continue;
            }
            if (rule.getTriggerType() == GaoPointRule.TriggerType.FIRST_TIME ||
                    rule.getTriggerType() == GaoPointRule.TriggerType.AFTER_COUNT_EVERY_TIME) {
                count = count == null ? count(record) : count;
            }
            long pointDelta = resolution.pointDelta();
            // A zero delta writes no ledger entry but still counts as applied, so an exclusive
            // rule worth zero points still ends the loop.
            if (pointDelta != 0) {
                ledgerService.earn(record, rule, pointDelta, resolution.sourcePayload());
                // addExact throws ArithmeticException on long overflow, which rolls back the earn
                // entries already written in this transaction.
                pointDeltaTotal = Math.addExact(pointDeltaTotal, pointDelta);
            }
            if (Boolean.TRUE.equals(rule.getExclusive())) {
                break;
            }
        }
        // Written even when no rule applied, which leaves 0 both on the record and in the
        // database.
        record.setEarnedPointValue(pointDeltaTotal);
        eventRecordMapper.updateEarnedPointValue(record.getId(), pointDeltaTotal);
    }

    /**
     * Repeat calls never revoke an entry twice, because each earn entry's revoke key is checked
     * first. Returns without writing anything when the record earned nothing.
     */
    @Transactional("timiServerTransactionManager")
    @Override
    public void revokeByEventRecord(GaoEventRecord record) {
        TimiException.required(record, "not found event record");

        List<GaoPointLedger> originLedgerList = ledgerMapper.selectEarnByEventRecordId(record.getId());
        if (originLedgerList.isEmpty()) {
            return;
        }

        // 跳过已有撤销流水的原始流水
        Set<String> revokedKeySet = new HashSet<>();
        // Collects every key so that existing revoke entries are found in one batched query rather
        // than one query per entry.
        List<String> revokeKeyList = originLedgerList.stream().map(origin -> revokeKey(record, origin)).toList();
        for (GaoPointLedger ledger : ledgerMapper.selectByIdempotencyKeyList(revokeKeyList)) {
            revokedKeySet.add(ledger.getIdempotencyKey());
        }
        for (GaoPointLedger originLedger : originLedgerList) {
            if (!revokedKeySet.contains(revokeKey(record, originLedger))) {
                ledgerService.revoke(originLedger, record);
            }
        }
    }

    @Override
    public GaoPointLedger adjust(GaoPointAdjustRequest request) {
        TimiException.required(request, "not found adjust request");
        TimiException.required(request.getStoreId(), "not found storeId");
        TimiException.required(request.getCustomerId(), "not found customerId");
        GaoCustomer customer = customerService.get(request.getCustomerId());
        TimiException.required(customer, "not found customer");
        TimiException.requiredTrue(request.getStoreId().equals(customer.getStoreId()), "客户和积分调整门店不一致");
        return ledgerService.adjust(request, userLoginService.getRequireLoginUserId());
    }

    /**
     * Returns the points and optional payload for one rule, or null when the rule does not fire.
     * Count-based cases run their own count query when no cached count is passed in.
     */
    private RuleResolution resolveRule(GaoEventRecord record, GaoPointRule rule, Long count) {
        return switch (rule.getTriggerType()) {
            case EVERY_TIME -> new RuleResolution(rule.getPointValue(), null);
            case FIRST_TIME -> {
                long currentCount = count == null ? count(record) : count;
                // Fires only when the customer's count of records for this store and event is
                // exactly 1.
                yield currentCount == 1 ? new RuleResolution(rule.getPointValue(), null) : null;
            }
            case AFTER_COUNT_EVERY_TIME -> {
                JsonNode condition = rule.getConditionJson();
                long threshold = condition.get("threshold").longValue();
                // includeCurrent defaults to true when it is absent or JSON null. Example with
                // threshold 3: at count 3 the rule fires if includeCurrent is true (3 <= 3). If it
                // is false, 3 < 3 fails and the rule first fires at count 4.
                boolean includeCurrent = condition.get("includeCurrent") == null
                        || condition.get("includeCurrent").isNull()
                        || condition.get("includeCurrent").asBoolean();
                long currentCount = count == null ? count(record) : count;
                yield includeCurrent
                        ? threshold <= currentCount ? new RuleResolution(rule.getPointValue(), null) : null
                        : threshold < currentCount ? new RuleResolution(rule.getPointValue(), null) : null;
            }
            case SOURCE_VALUE -> resolveSourceValue(record, rule);
            case CUSTOMER_EVENT_VALUE_TIER -> resolveTier(record, rule);
        };
    }

    /**
     * Takes the points from the record itself, so a record without a point value yields no points.
     * The permission check runs only when a value is present. A zero value, or one outside the
     * rule's bounds, throws rather than being skipped.
     */
    private RuleResolution resolveSourceValue(GaoEventRecord record, GaoPointRule rule) {
        if (record.getPointValue() == null) {
            return null;
        }
        permissionChecker.checkAny(ModuleCode.GAO, GaoPermissionCode.POINT_SOURCE_VALUE.getValue());
        long pointValue = record.getPointValue();
        TimiException.requiredTrue(pointValue != 0, "pointValue invalid");
        JsonNode condition = rule.getConditionJson();
        if (condition != null) {
            JsonNode min = condition.get("min");
            JsonNode max = condition.get("max");
            // Both bounds are inclusive. Example: min 10 and max 50 accept 10 and 50 but throw for
            // 9 or 51. A missing or null bound leaves that side unlimited.
            TimiException.requiredTrue(min == null || min.isNull() || min.longValue() <= pointValue, "pointValue 小于规则最小值");
            TimiException.requiredTrue(max == null || max.isNull() || pointValue <= max.longValue(), "pointValue 大于规则最大值");
        }
        ObjectNode payload = jackson.createObjectNode();
        payload.put("submittedPointValue", pointValue);
        // Both fields hold the same number, because the bounds check only accepts or rejects and
        // never clamps.
        payload.put("validatedPointValue", pointValue);
        return new RuleResolution(pointValue, payload);
    }

    /**
     * Sums a value over the customer's records for another event, sourceEventId, within a
     * look-back window. Awards the points of the first tier whose range contains that sum.
     */
    private RuleResolution resolveTier(GaoEventRecord record, GaoPointRule rule) {
        JsonNode condition = rule.getConditionJson();
        String sourceEventId = condition.get("sourceEventId").asText();
        long amount = condition.get("window").get("amount").longValue();
        ZoneId zone = ZoneId.systemDefault();
        LocalDate currentDate = Instant.ofEpochMilli(record.getRegisteredAt()).atZone(zone).toLocalDate();
        // The window starts at midnight, in the server's default time zone, on the calendar date
        // that lies amount years before the record's date. With amount 1 it starts at the
        // beginning of the same calendar day one year earlier.
        long windowBeginAt = currentDate.minusYears(amount).atStartOfDay(zone).toInstant().toEpochMilli();
        // The end is one millisecond past registeredAt. addExact throws rather than wrapping at
        // Long.MAX_VALUE.
        long windowEndAt = Math.addExact(record.getRegisteredAt(), 1L);
        // No matching records gives a sum of 0, which can still match a tier whose min is 0.
        long sumValue = TimiJava.defaultIfNull(eventRecordMapper.sumNumberValue(
                record.getStoreId(), record.getCustomerId(), sourceEventId, windowBeginAt, windowEndAt
        ), 0L);

        JsonNode matchedTier = null;
        // Tiers are tested in array order and the first match wins. Example: a sum of 150 with
        // tiers [{min 0, max 99}, {min 100, max null}] matches the second. Both bounds are
        // inclusive, and a null or missing max means no upper limit.
        for (JsonNode tier : condition.get("tiers")) {
            long min = tier.get("min").longValue();
            JsonNode maxNode = tier.get("max");
            if (min <= sumValue && (maxNode == null || maxNode.isNull() || sumValue <= maxNode.longValue())) {
                matchedTier = tier;
                break;
            }
        }
        // A sum outside every tier's range yields no points.
        if (matchedTier == null) {
            return null;
        }
        long pointDelta = matchedTier.get("pointValue").longValue();
        // Records the window, the sum and the matched tier, so the ledger entry shows how the
        // delta was derived.
        ObjectNode payload = jackson.createObjectNode();
        payload.put("triggerType", GaoPointRule.TriggerType.CUSTOMER_EVENT_VALUE_TIER.name());
        payload.put("sourceEventId", sourceEventId);
        payload.put("sourceValueField", "numberValue");
        payload.put("windowBeginAt", windowBeginAt);
        payload.put("windowEndAt", windowEndAt);
        payload.put("sumValue", sumValue);
        ObjectNode tierPayload = payload.putObject("tier");
        tierPayload.put("min", matchedTier.get("min").longValue());
        JsonNode maxNode = matchedTier.get("max");
        if (maxNode != null && !maxNode.isNull()) {
            tierPayload.put("max", maxNode.longValue());
        }
        tierPayload.put("pointValue", pointDelta);
        payload.put("pointDelta", pointDelta);
        return new RuleResolution(pointDelta, payload);
    }

    private long count(GaoEventRecord record) {
        // Counts the customer's records for this store and event with both trailing arguments
        // null. A null result becomes 0.
        return TimiJava.defaultIfNull(
                eventRecordMapper.count(record.getStoreId(), record.getCustomerId(), record.getEventId(), null, null),
                0L
        );
    }

    private String revokeKey(GaoEventRecord record, GaoPointLedger originLedger) {
        // The same record and earn entry always give the same key, which lets revokeByEventRecord
        // detect revocations made earlier.
        return "GAO_EVENT_RECORD:%s:LEDGER:%s:REVOKE".formatted(record.getId(), originLedger.getId());
    }

    /**
     * sourcePayload is null for EVERY_TIME results and count-based results.
     */
    private record RuleResolution(Long pointDelta, JsonNode sourcePayload) {
    }
}
