/*
 * Keeps a store's event definitions and the role codes linked to each event: create, update, soft
 * delete, ordering and lookups. create and update fill in or merge fields, check them with
 * verifyEvent (update also runs verifyValueDefinitionChange against existing number records),
 * write the event, then align the role links through saveRoleRelation. Each of create, update and
 * delete builds a Logger entry and hands it to loggerService.create in finally, whether the call
 * succeeds or fails. A TimiException is logged at WARN and rethrown unchanged; any other exception
 * is logged at ERROR and rethrown wrapped with TimiCode.ERROR.
 */
package com.quameria.api.modules.gao.service.implement;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameria.api.modules.gao.entity.GaoEvent;
import com.quameria.api.modules.gao.entity.GaoEventRoleRelation;
import com.quameria.api.modules.gao.mapper.GaoEventMapper;
import com.quameria.api.modules.gao.mapper.GaoEventRecordMapper;
import com.quameria.api.modules.gao.mapper.GaoEventRoleRelationMapper;
import com.quameria.api.modules.gao.service.GaoEventService;
import com.quameria.api.modules.system.entity.Logger;
import com.quameria.api.modules.system.service.LoggerService;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.entity.UUIDEntity;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;
import com.quameria.utils.Time;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 事件服务实现
 *
 */
@Slf4j
@RequiredArgsConstructor
@Service
public class GaoEventServiceImplement extends AbstractEntityService<GaoEvent, String> implements GaoEventService {

    /**
     * Used only to serialize the incoming request or event into the log entry's content.
     */
    private final ObjectMapper jackson;

    private final LoggerService loggerService;

    private final GaoEventMapper mapper;

    /**
     * Used only to count an event's number-value records before its value type or unit may change.
     */
    private final GaoEventRecordMapper eventRecordMapper;

    private final GaoEventRoleRelationMapper roleRelationMapper;

    /**
     * Gives AbstractEntityService the event mapper, so the inherited get, create and update called
     * below act on events.
     */
    protected BaseMapper<GaoEvent, String> mapper() {
        return mapper;
    }

    @Transactional("timiServerTransactionManager")
    @Override
    public void create(GaoEvent event) {
        // These checks run before the logger exists, so a missing event, storeId or name produces
        // no log entry.
        TimiException.required(event, "not found event");
        TimiException.required(event.getStoreId(), "not found event.storeId");
        TimiException.required(event.getName(), "not found event.name");
        Logger logger = new Logger(Logger.Module.GAO, "GAO_EVENT_CREATE");
        try {
            // Serialized before the defaults below, so the log shows the request as received.
            logger.setContent(jackson.writeValueAsString(event));
            // Defaults are filled before verifyEvent, so a request with only storeId and name
            // passes as a DRAFT event with value type NONE. A unit sent without a value type
            // fails, because NONE forbids a unit.
            event.setStatus(TimiJava.defaultIfNull(event.getStatus(), GaoEvent.Status.DRAFT));
            event.setValueType(TimiJava.defaultIfNull(event.getValueType(), GaoEvent.ValueType.NONE));
            event.setRequireValue(TimiJava.defaultIfNull(event.getRequireValue(), false));
            event.setRequirePhoto(TimiJava.defaultIfNull(event.getRequirePhoto(), false));
            event.setLimitType(TimiJava.defaultIfNull(event.getLimitType(), GaoEvent.LimitType.NONE));
            event.setSort(TimiJava.defaultIfNull(event.getSort(), 0));
            verifyEvent(event);
            super.create(event);
            // Runs after super.create and uses event.getId() as it stands then, so the links are
            // keyed by the stored event's id.
            saveRoleRelation(event.getId(), event.getRoleCodeList());
            logger.setLevel(Logger.Level.INFO);
            logger.setResult(event.getId());
        } catch (TimiException e) {
            logger.setLevel(Logger.Level.WARN);
            logger.setException(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.setLevel(Logger.Level.ERROR);
            logger.setException(TimiJava.serializeThrowable(e));
            log.error("create event error", e);
            throw new TimiException(TimiCode.ERROR, "create event error", e);
        } finally {
            loggerService.create(logger);
        }
    }

    @Transactional("timiServerTransactionManager")
    @Override
    public void update(GaoEvent event) {
        Logger logger = new Logger(Logger.Module.GAO, "GAO_EVENT_UPDATE");
        try {
            logger.setContent(jackson.writeValueAsString(event));
            // A missing id gives a null dbEvent and fails with "not found event"; the log entry
            // still holds the request.
            GaoEvent dbEvent = get(event.getId());
            TimiException.required(dbEvent, "not found event");
            // The store cannot change: a request whose storeId is null or differs from the stored
            // one is rejected.
            TimiException.requiredTrue(dbEvent.getStoreId().equals(event.getStoreId()), "event.storeId invalid");
            // The old type and unit are kept before any field is overwritten; the unit and
            // requireValue choices and the record check below compare against them.
            GaoEvent.ValueType oldValueType = dbEvent.getValueType();
            GaoEvent.ValueUnit oldValueUnit = dbEvent.getValueUnit();
            // These four fields are copied with no fallback, unlike in create, so a null in the
            // request replaces the stored value.
            dbEvent.setName(event.getName());
            dbEvent.setDescription(event.getDescription());
            dbEvent.setColor(event.getColor());
            dbEvent.setStatus(event.getStatus());
            dbEvent.setValueType(TimiJava.defaultIfNull(event.getValueType(), oldValueType));
            // A unit sent in the request wins; a changed type with no unit clears the unit;
            // otherwise the old unit stays. For example, NUMBER with a unit changed to NONE with
            // no unit leaves the unit null, so verifyEvent accepts it.
            if (event.getValueUnit() != null) {
                dbEvent.setValueUnit(event.getValueUnit());
            } else if (event.getValueType() != null && event.getValueType() != oldValueType) {
                dbEvent.setValueUnit(null);
            } else {
                dbEvent.setValueUnit(oldValueUnit);
            }
            // requireValue follows the same rule: an explicit value wins, a type change with no
            // value resets it to false, and otherwise the stored value is kept.
            if (event.getRequireValue() != null) {
                dbEvent.setRequireValue(event.getRequireValue());
            } else if (event.getValueType() != null && event.getValueType() != oldValueType) {
                dbEvent.setRequireValue(false);
            } else {
                dbEvent.setRequireValue(dbEvent.getRequireValue());
            }
            // Copied without fallback, so omitting any of these fields in the request stores null.
            dbEvent.setRequirePhoto(event.getRequirePhoto());
            dbEvent.setLimitType(event.getLimitType());
            dbEvent.setLimitValue(event.getLimitValue());
            dbEvent.setBeginAt(event.getBeginAt());
            dbEvent.setEndAt(event.getEndAt());
            // Runs before verifyEvent, so a change blocked by existing records fails first with
            // its own message.
            verifyValueDefinitionChange(dbEvent, oldValueType, oldValueUnit);
            verifyEvent(dbEvent);
            mapper.update(dbEvent);
            // The links are replaced by the request's list; a null or empty list deletes every
            // existing link for the event.
            saveRoleRelation(event.getId(), event.getRoleCodeList());
            logger.setLevel(Logger.Level.INFO);
            logger.setResult(event.getId());
        } catch (TimiException e) {
            logger.setLevel(Logger.Level.WARN);
            logger.setException(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.setLevel(Logger.Level.ERROR);
            logger.setException(TimiJava.serializeThrowable(e));
            log.error("update event error", e);
            throw new TimiException(TimiCode.ERROR, "update event error", e);
        } finally {
            loggerService.create(logger);
        }
    }

    @Transactional("timiServerTransactionManager")
    @Override
    public void delete(String id) {
        Logger logger = new Logger(Logger.Module.GAO, "GAO_EVENT_DELETE");
        try {
            logger.setContent(id);
            // Soft delete: only the status becomes DELETED, and role links stay. If no event is
            // found, setStatus throws a NullPointerException, which is logged at ERROR and
            // wrapped.
            GaoEvent event = get(id);
            event.setStatus(GaoEvent.Status.DELETED);
            super.update(event);
            logger.setLevel(Logger.Level.INFO);
            logger.setResult(id);
        } catch (TimiException e) {
            logger.setLevel(Logger.Level.WARN);
            logger.setException(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.setLevel(Logger.Level.ERROR);
            logger.setException(TimiJava.serializeThrowable(e));
            log.error("delete event error", e);
            throw new TimiException(TimiCode.ERROR, "delete event error", e);
        } finally {
            loggerService.create(logger);
        }
    }

    @Override
    public Map<String, GaoEvent> mapByIdList(Collection<String> idList) {
        // Duplicate ids are removed first; ids with no stored event are simply absent from the
        // map.
        return mapper.selectByIdList(new HashSet<>(idList)).stream()
            .collect(Collectors.toMap(UUIDEntity::getId, Function.identity()));
    }

    @Override
    public Map<String, List<String>> mapRoleCodeListByEventIdList(Collection<String> eventIdList) {
        // Events with no role links are absent from the map, not mapped to an empty list.
        return roleRelationMapper.selectAllByEventIdList(new HashSet<>(eventIdList)).stream()
            .collect(Collectors.groupingBy(
                GaoEventRoleRelation::getEventId,
                Collectors.mapping(GaoEventRoleRelation::getRoleCode, Collectors.toList())
            ));
    }

    @Override
    public List<GaoEvent> listValid(String storeId) {
        TimiException.required(storeId, "not found storeId");
        // The current time is passed, so which events count as valid is judged at the moment of
        // the call.
        return mapper.selectValidList(storeId, Time.now());
    }

    @Override
    public List<String> listRoleCode(String eventId) {
        GaoEventRoleRelation example = new GaoEventRoleRelation();
        example.setEventId(eventId);
        // Codes are returned as stored, untrimmed, and in the mapper's order.
        return roleRelationMapper.selectAllByExample(example).stream()
            .map(GaoEventRoleRelation::getRoleCode)
            .toList();
    }

    @Transactional("timiServerTransactionManager")
    @Override
    public void sort(List<String> idList) {
        if (TimiJava.isEmpty(idList)) {
            return;
        }
        // Duplicates are dropped and the first occurrence keeps its place. For example, [a, b, a,
        // c] gives a=0, b=1, c=2.
        idList = new ArrayList<>(new LinkedHashSet<>(idList));
        Map<String, GaoEvent> eventMap = mapper.selectByIdList(idList).stream()
            .collect(Collectors.toMap(UUIDEntity::getId, Function.identity()));
        for (int i = 0; i < idList.size(); i++) {
            // An id with no stored event yields null here, and setSort then throws a
            // NullPointerException; this method writes no log entry.
            GaoEvent event = eventMap.get(idList.get(i));
            event.setSort(i);
            mapper.update(event);
        }
    }

    /**
     * 校验事件的数值配置、约束值和起止时间
     */
    private void verifyEvent(GaoEvent event) {
        // A null type is checked as NONE. NONE forbids a unit and a true requireValue, and any
        // other type needs a unit.
        GaoEvent.ValueType valueType = TimiJava.defaultIfNull(event.getValueType(), GaoEvent.ValueType.NONE);
        if (valueType == GaoEvent.ValueType.NONE) {
            TimiException.requiredNull(event.getValueUnit(), "NONE 事件不能配置数值单位");
            TimiException.requiredTrue(!Boolean.TRUE.equals(event.getRequireValue()), "NONE 事件不能要求提交数值");
        } else {
            TimiException.required(event.getValueUnit(), "NUMBER 事件必须配置数值单位");
        }
        // For a limit type other than NONE, limitValue must be set and at least that type's
        // getMin(). With a minimum of 1, a limitValue of 0 fails with the formatted message.
        if (TimiJava.isNotEmpty(event.getLimitType()) && event.getLimitType() != GaoEvent.LimitType.NONE) {
            TimiException.requiredTrue(event.getLimitValue() != null && event.getLimitType().getMin() <= event.getLimitValue(), "约束值最低 %s".formatted(event.getLimitType().getMin()));
        }
        // begin must not be after end when both are set; one null bound is always accepted.
        if (event.getBeginAt() != null || event.getEndAt() != null) {
            TimiException.requiredTrue(event.getBeginAt() == null || event.getEndAt() == null || event.getBeginAt() <= event.getEndAt(), "invalid beginAt or endAt");
        }
    }

    private void verifyValueDefinitionChange(GaoEvent event, GaoEvent.ValueType oldValueType, GaoEvent.ValueUnit oldValueUnit) {
        // If neither type nor unit changed, no records are counted.
        if (oldValueType == event.getValueType() && oldValueUnit == event.getValueUnit()) {
            return;
        }
        Long count = eventRecordMapper.countByEventIdAndNumberValue(event.getId());
        // A null count is read as zero. Once any number records exist, the unit must stay the same
        // and the type must remain NUMBER.
        if (0L < TimiJava.defaultIfNull(count, 0L)) {
            TimiException.requiredTrue(oldValueUnit == event.getValueUnit(), "事件已有数值登记记录，禁止修改 valueUnit");
            TimiException.requiredTrue(event.getValueType() == GaoEvent.ValueType.NUMBER, "事件已有数值登记记录，不能改为 NONE");
        }
    }

    /**
     * 保存角色关联，删除多余或重复的关联并补充缺少的关联
     */
    private void saveRoleRelation(String eventId, List<String> roleCodeList) {
        // Loads the current links so the requested set can be compared against them, instead of
        // deleting all and inserting again.
        List<GaoEventRoleRelation> dbRoleRelationList = roleRelationMapper.selectAllByEventIdList(List.of(eventId));
        // A null list counts as empty, and entries TimiJava.isNotEmpty rejects are dropped.
        // Requested codes are not trimmed.
        Set<String> roleCodeSet = Optional.ofNullable(roleCodeList).orElse(List.of()).stream()
            .filter(TimiJava::isNotEmpty)
            .collect(Collectors.toSet());
        Set<String> retainedRoleCodeSet = new HashSet<>();
        for (GaoEventRoleRelation dbEventRole : dbRoleRelationList) {
            // Stored codes are trimmed before comparing, so a stored " A" is kept, unchanged, when
            // "A" is requested.
            String roleCode = dbEventRole.getRoleCode() == null ? null : dbEventRole.getRoleCode().trim();
            // A link is deleted if its code is not requested or was already kept. For example,
            // stored [A, A, B] with requested [A, C] deletes the second A and B, then inserts C.
            if (!roleCodeSet.contains(roleCode) || !retainedRoleCodeSet.add(roleCode)) {
                roleRelationMapper.delete(dbEventRole.getId());
            }
        }
        for (String roleCode : roleCodeSet) {
            if (retainedRoleCodeSet.contains(roleCode)) {
                continue;
            }
            GaoEventRoleRelation relation = new GaoEventRoleRelation();
            relation.setEventId(eventId);
            relation.setRoleCode(roleCode);
            roleRelationMapper.insert(relation);
        }
    }
}
