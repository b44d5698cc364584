/*
 * Registers, edits, removes and reports customer event records for a store. Creating a record
 * checks that the customer and event belong to the record's store and that the event is active. It
 * then fixes the registration time and its day value, applies the event's validity, value, photo
 * and count limits, files the record under the store's open business day, inserts it, links
 * attachments and hands it to the point trigger service. Deleting revokes the record's points
 * first. Each write runs in one transaction and saves one audit log entry whatever the outcome,
 * while paging, ranking, summing and export only read through the same mapper.
 */
package com.quameria.api.modules.gao.service.implement;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameria.api.modules.common.entity.Attachment;
import com.quameria.api.modules.common.service.AttachmentService;
import com.quameria.api.modules.gao.entity.GaoCustomer;
import com.quameria.api.modules.gao.entity.GaoEvent;
import com.quameria.api.modules.gao.entity.GaoEventRecord;
import com.quameria.api.modules.gao.mapper.GaoEventRecordMapper;
import com.quameria.api.modules.gao.service.GaoCustomerService;
import com.quameria.api.modules.gao.service.GaoEventRecordService;
import com.quameria.api.modules.gao.service.GaoEventService;
import com.quameria.api.modules.gao.service.GaoPointTriggerService;
import com.quameria.api.modules.gao.service.GaoStoreBusinessDayService;
import com.quameria.api.modules.gao.util.EventRecordXSSFBuilder;
import com.quameria.api.modules.gao.vo.GaoCustomerEventRankView;
import com.quameria.api.modules.gao.vo.GaoEventRecordPage;
import com.quameria.api.modules.gao.vo.GaoEventRecordRankPage;
import com.quameria.api.modules.system.entity.Logger;
import com.quameria.api.modules.system.service.LoggerService;
import com.quameria.api.modules.user.entity.User;
import com.quameria.api.modules.user.service.UserLoginService;
import com.quameria.api.modules.user.service.UserService;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.bean.PageResult;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;
import com.quameria.utils.Time;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * GAO 登记事件记录服务实现
 * <p>登记时归入营业日、检查事件约束并触发积分，删除时撤销积分
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class GaoEventRecordServiceImplement extends AbstractEntityService<GaoEventRecord, String> implements GaoEventRecordService {

    /**
     * Formats a date as eight digits of year, month and day, which Integer.parseInt turns into the
     * int day values stored on records and used by the rank query; the formatter is immutable, so
     * one shared instance serves all threads.
     */
    private static final DateTimeFormatter DAY_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");

    /**
     * Used only to serialize the incoming record into the audit log content.
     */
    private final ObjectMapper jackson;
    private final LoggerService loggerService;
    private final UserService userService;
    private final UserLoginService userLoginService;
    private final AttachmentService attachmentService;
    private final GaoEventService eventService;
    private final GaoCustomerService customerService;
    private final GaoPointTriggerService pointTriggerService;
    private final GaoStoreBusinessDayService businessDayService;

    /**
     * Serves both the inherited entity operations through mapper() and the range, rank and count
     * queries in this class.
     */
    private final GaoEventRecordMapper mapper;
    /**
     * Turns the enriched record list into the workbook bytes that export returns.
     */
    private final EventRecordXSSFBuilder eventRecordXSSFBuilder;

    /**
     * Hands the inherited AbstractEntityService operations this record mapper.
     */
    @Override
    protected BaseMapper<GaoEventRecord, String> mapper() {
        return mapper;
    }

    @Override
    @Transactional("timiServerTransactionManager")
    public void create(GaoEventRecord record) {
        // Store, customer and event ids are required up front, because the equals checks below
        // compare the loaded customer's and event's store with the record's store.
        TimiException.required(record, "not found event record");
        TimiException.required(record.getStoreId(), "not found record.storeId");
        TimiException.required(record.getCustomerId(), "not found record.customerId");
        TimiException.required(record.getEventId(), "not found record.eventId");
        // The entry is filled in as the steps run and saved in finally, so a rejected or failed
        // create is logged too: WARN with the message for a TimiException, ERROR with the full
        // stack for anything else, which is rethrown wrapped as TimiCode.ERROR.
        Logger logger = new Logger(Logger.Module.GAO, "GAO_EVENT_RECORD_CREATE");
        try {
            logger.setContent(jackson.writeValueAsString(record));
            GaoCustomer customer = customerService.get(record.getCustomerId());
            TimiException.required(customer, "not found customer");
            TimiException.requiredTrue(record.getStoreId().equals(customer.getStoreId()), "record.customerId invalid");
            GaoEvent event = eventService.get(record.getEventId());
            TimiException.required(event, "not found event");
            TimiException.requiredTrue(record.getStoreId().equals(event.getStoreId()), "record.eventId invalid");
            TimiException.requiredTrue(event.getStatus() == GaoEvent.Status.ACTIVE, "事件未启用");

            // The operator is always the logged-in user, overriding any value sent in the record.
            record.setOperatorUserId(userLoginService.getRequireLoginUserId());
            // A missing registration time defaults to now; a time sent by the caller is kept and
            // is checked against the event's window below.
            record.setRegisteredAt(TimiJava.defaultIfNull(record.getRegisteredAt(), Time.now()));
            // The day value is derived in the server's default time zone, and verifyRecord builds
            // its day, half-day and month windows in the same zone.
            ZonedDateTime registeredTime = Instant.ofEpochMilli(record.getRegisteredAt()).atZone(ZoneId.systemDefault());
            record.setRegisteredDateValue(Integer.parseInt(DAY_FORMATTER.format(registeredTime)));
            // Limits are checked before the insert, so the count never includes this record: with
            // limitValue 2 and two records already in the window, 2 < 2 fails and the third is
            // rejected.
            verifyRecord(record, event, registeredTime);
            // The open business day is looked up by store and calendar day value, and only its
            // number is kept on the record.
            record.setBusinessDayNo(businessDayService.resolveOpenBusinessDay(record.getStoreId(), record.getRegisteredDateValue()).getBusinessDayNo());
            // Points start at zero; the trigger call after the insert is what awards them.
            record.setEarnedPointValue(0L);
            super.create(record);
            // Attachments are linked by the record id, so this step comes after the insert.
            attachmentService.updateByBizId(Attachment.BizType.GAO_EVENT_RECORD, record.getId(), record.getAttachmentList());
            // Runs before the transaction commits; an exception from it propagates out of create
            // and rolls back the insert and the attachment links.
            pointTriggerService.onEventRecordCreated(record);
            logger.setLevel(Logger.Level.INFO);
            logger.setResult(record.getId());
        } catch (TimiException e) {
            logger.setLevel(Logger.Level.WARN);
            logger.setException(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.setLevel(Logger.Level.ERROR);
            logger.setException(TimiJava.serializeThrowable(e));
            log.error("create event record error", e);
            throw new TimiException(TimiCode.ERROR, "create event record error", e);
        } finally {
            loggerService.create(logger);
        }
    }

    @Override
    @Transactional("timiServerTransactionManager")
    public void update(GaoEventRecord record) {
        TimiException.required(record, "not found event record");
        // Only the id is required here; the stored record supplies customer, event and time.
        TimiException.required(record.getId(), "not found event record.id");
        Logger logger = new Logger(Logger.Module.GAO, "GAO_EVENT_RECORD_UPDATE");
        try {
            logger.setContent(jackson.writeValueAsString(record));
            GaoEventRecord dbRecord = get(record.getId());
            TimiException.required(dbRecord, "not found event record");
            // The caller must send the record's store id: a null or different value fails this
            // equals check.
            TimiException.requiredTrue(dbRecord.getStoreId().equals(record.getStoreId()), "record.storeId invalid");
            // Customer, event and time stay as registered, since points were earned on them.
            dbRecord.setNumberValue(record.getNumberValue());
            dbRecord.setRemark(record.getRemark());
            dbRecord.setAttachmentList(record.getAttachmentList());
            // Value and photo rules are rechecked against the event as it is now, using the new
            // number and attachments; if the event can no longer be loaded this fails with not
            // found event.
            verifyValue(dbRecord, eventService.get(dbRecord.getEventId()));
            // Points, business day and count limits are not recomputed on update.
            mapper.update(dbRecord);
            attachmentService.updateByBizId(Attachment.BizType.GAO_EVENT_RECORD, dbRecord.getId(), dbRecord.getAttachmentList());
            logger.setLevel(Logger.Level.INFO);
            logger.setResult(record.getId());
        } catch (TimiException e) {
            logger.setLevel(Logger.Level.WARN);
            logger.setException(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.setLevel(Logger.Level.ERROR);
            logger.setException(TimiJava.serializeThrowable(e));
            log.error("update event record error", e);
            throw new TimiException(TimiCode.ERROR, "update event record error", e);
        } finally {
            loggerService.create(logger);
        }
    }

    @Override
    @Transactional("timiServerTransactionManager")
    public void delete(String id) {
        Logger logger = new Logger(Logger.Module.GAO, "GAO_EVENT_RECORD_DELETE");
        try {
            logger.setContent(id);
            // An unknown id is rejected before any point is revoked.
            GaoEventRecord record = get(id);
            TimiException.required(record, "not found event record");
            // Points earned by the record are taken back before it is removed.
            pointTriggerService.revokeByEventRecord(record);
            // Revoke and delete share one transaction, so an exception from either leaves both the
            // points and the record in place.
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
            log.error("delete event record error", e);
            throw new TimiException(TimiCode.ERROR, "delete event record error", e);
        } finally {
            loggerService.create(logger);
        }
    }

    @Override
    public List<GaoEventRecord> listByCustomerId(String customerId) {
        TimiException.required(customerId, "not found customerId");
        // Query by example with only customerId set.
        GaoEventRecord example = new GaoEventRecord();
        example.setCustomerId(customerId);
        return mapper.selectAllByExample(example);
    }

    @Override
    @Transactional("timiServerTransactionManager")
    public void createWithCustomer(GaoCustomer customer) {
        TimiException.required(customer, "not found customer");
        // The customer is created first so its id can be stamped on each record.
        customerService.create(customer);
        // A null record list adds no records. Each record goes through create, so every check, log
        // entry and point trigger applies per record; create runs in this method's transaction, so
        // one rejected record rolls back the customer and all earlier records.
        for (GaoEventRecord record : TimiJava.safeIterable(customer.getEventRecordList())) {
            record.setCustomerId(customer.getId());
            // A record without its own store takes the customer's; one naming a different store is
            // then rejected by create's customer check.
            record.setStoreId(TimiJava.defaultIfNull(record.getStoreId(), customer.getStoreId()));
            create(record);
        }
    }

    @Override
    public PageResult<GaoEventRecord> pageByRange(GaoEventRecordPage page) {
        TimiException.required(page, "not found page");
        PageResult<GaoEventRecord> result = new PageResult<>();
        // Total and page list come from two separate queries with the same filter.
        result.setTotal(mapper.countByRange(page));
        result.setList(mapper.selectByRange(page));
        return result;
    }

    @Override
    public Long sumNumberValueByRange(GaoEventRecordPage page) {
        TimiException.required(page, "not found page");
        // The sum query yields null when no row matches, and that becomes 0.
        return TimiJava.defaultIfNull(mapper.sumNumberValueByRange(page), 0L);
    }

    @Override
    public PageResult<GaoCustomerEventRankView> pageRankByRange(GaoEventRecordRankPage page) {
        TimiException.required(page, "not found page");
        // Defaults are written into the caller's page object, which the mapper then reads: rank by
        // total count, and today as the server's current date in the same eight-digit form as
        // registeredDateValue.
        page.setRankType(TimiJava.defaultIfNull(page.getRankType(), GaoEventRecordRankPage.RankType.TOTAL_COUNT));
        page.setTodayDateValue(TimiJava.defaultIfNull(page.getTodayDateValue(), Integer.parseInt(DAY_FORMATTER.format(LocalDate.now()))));
        PageResult<GaoCustomerEventRankView> result = new PageResult<>();
        result.setTotal(mapper.countRankByRange(page));
        result.setList(mapper.selectRankByRange(page));
        return result;
    }

    @Override
    public byte[] export(GaoEventRecordPage page) throws IOException {
        TimiException.required(page, "not found page");
        // Like the store export, every matching row is exported.
        page.setIndex(0);
        page.setSize(Long.MAX_VALUE);
        List<GaoEventRecord> list = mapper.selectByRange(page);
        // Customers, events and operators are each loaded in one batch by id rather than once per
        // row.
        Map<String, GaoCustomer> customerMap = customerService.mapByIdList(list.stream().map(GaoEventRecord::getCustomerId).toList());
        Map<String, GaoEvent> eventMap = eventService.mapByIdList(list.stream().map(GaoEventRecord::getEventId).toList());
        Map<String, User> operatorMap = userService.mapByIdList(list.stream().map(GaoEventRecord::getOperatorUserId).distinct().toList());
        for (GaoEventRecord record : list) {
            // A customer or event that is not found stays null on the record, while a missing
            // operator is replaced by an empty User.
            record.setCustomer(customerMap.get(record.getCustomerId()));
            record.setEvent(eventMap.get(record.getEventId()));
            record.setOperator(TimiJava.defaultIfNull(operatorMap.get(record.getOperatorUserId()), new User()));
        }
        return eventRecordXSSFBuilder.build(list);
    }

    /**
     * 校验事件的有效期、数值、照片和登记次数约束
     */
    private void verifyRecord(GaoEventRecord record, GaoEvent event, ZonedDateTime registeredTime) {
        long registeredAt = record.getRegisteredAt();
        // Both bounds are inclusive epoch milliseconds, and a null bound leaves that side open.
        TimiException.requiredTrue(event.getBeginAt() == null || event.getBeginAt() <= registeredAt, "事件未开始");
        TimiException.requiredTrue(event.getEndAt() == null || registeredAt <= event.getEndAt(), "事件已结束");
        verifyValue(record, event);
        // A null limit type counts as NONE, which skips the count query.
        GaoEvent.LimitType limitType = TimiJava.defaultIfNull(event.getLimitType(), GaoEvent.LimitType.NONE);
        if (limitType == GaoEvent.LimitType.NONE) {
            return;
        }
        // Each limit counts the records already in its window, [beginAt, endAt), against
        // limitValue. INTERVAL_HOUR allows one record per limitValue hours.
        LocalDateTime day = registeredTime.toLocalDate().atStartOfDay();
        LocalDateTime noon = day.plusHours(12);
        String customerId = record.getCustomerId();
        // Read once here; INTERVAL_HOUR uses it as a number of hours and then resets the allowed
        // count to 1.
        long limit = event.getLimitValue();
        LocalDateTime begin = null;
        LocalDateTime end = null;
        switch (limitType) {
            case DAILY_HALF_DAY -> {
                // isBefore is strict: a record at 09:30 counts against 00:00 to 12:00, and one at
                // exactly 12:00 counts against 12:00 to the next midnight.
                boolean morning = registeredTime.toLocalDateTime().isBefore(noon);
                begin = morning ? day : noon;
                end = morning ? noon : day.plusDays(1);
            }
            case NATURAL_DAY -> {
                begin = day;
                end = day.plusDays(1);
            }
            case NATURAL_MONTH -> {
                // Any day of a month gives a window from the first of that month to the first of
                // the next.
                begin = day.withDayOfMonth(1);
                end = begin.plusMonths(1);
            }
            case INTERVAL_HOUR -> {
                // With limitValue 3 and a record at 10:00, the window is 07:00 to 13:00 and one
                // counted record in it blocks the new one, including a stored record timed after
                // 10:00.
                begin = registeredTime.toLocalDateTime().minusHours(limit);
                end = registeredTime.toLocalDateTime().plusHours(limit);
                limit = 1;
            }
            // Customer id and both bounds go to the count as null for this type.
            case TOTAL_LIMIT -> customerId = null;
            default -> {
            }
        }
        // Local window edges are turned into epoch milliseconds in the same zone the registration
        // time was read in.
        ZoneId zone = registeredTime.getZone();
        Long count = mapper.count(record.getStoreId(), customerId, record.getEventId(),
                begin == null ? null : begin.atZone(zone).toInstant().toEpochMilli(),
                end == null ? null : end.atZone(zone).toInstant().toEpochMilli());
        // A null count is treated as zero.
        TimiException.requiredTrue(TimiJava.defaultIfNull(count, 0L) < limit, "超出事件登记次数限制");
    }

    /**
     * Checks the number and photo rules for both create and update. A NUMBER event needs a value
     * only when requireValue is TRUE, and any other value type must carry no number. requirePhoto
     * TRUE needs at least one attachment, and a null flag counts as false.
     */
    private void verifyValue(GaoEventRecord record, GaoEvent event) {
        TimiException.required(event, "not found event");
        if (event.getValueType() == GaoEvent.ValueType.NUMBER) {
            TimiException.requiredTrue(!Boolean.TRUE.equals(event.getRequireValue()) || record.getNumberValue() != null, "事件需要提交数值");
        } else {
            TimiException.requiredNull(record.getNumberValue(), "NONE 事件不能提交数值");
        }
        TimiException.requiredTrue(!Boolean.TRUE.equals(event.getRequirePhoto()) || TimiJava.isNotEmpty(record.getAttachmentList()), "事件需要提交照片");
    }
}
