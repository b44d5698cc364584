/*
 * Keeps one business-day row per store and date, marked open or closed, and gives each open day a
 * running number per store. Every create, update or delete ends by calling rebuildBusinessDayNo,
 * which renumbers that store's open days from the changed date onward and copies each number onto
 * the event records registered that day. resolveOpenBusinessDay finds or creates the open day that
 * a registration needs, and autoCloseBusinessDay records a closed day only for a date with no row
 * and no records. A day with registered records cannot be closed or deleted.
 */
package com.quameria.api.modules.gao.service.implement;

import com.quameria.api.modules.gao.entity.GaoStoreBusinessDay;
import com.quameria.api.modules.gao.mapper.GaoEventRecordMapper;
import com.quameria.api.modules.gao.mapper.GaoStoreBusinessDayMapper;
import com.quameria.api.modules.gao.service.GaoStoreBusinessDayService;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.quameria.java.TimiJava.defaultIfNull;

/**
 * 门店营业日 service 实现
 * <p>休息日预判逻辑、有登记记录不能改为休息或删除逻辑也一并收口在这里
 */
@Service
@RequiredArgsConstructor
public class GaoStoreBusinessDayServiceImplement extends AbstractEntityService<GaoStoreBusinessDay, String> implements GaoStoreBusinessDayService {

    /**
     * Reads and writes the business-day rows and their running numbers.
     */
    private final GaoStoreBusinessDayMapper mapper;
    /**
     * Counts event records per store and registered date, and receives the renumbered business-day
     * numbers.
     */
    private final GaoEventRecordMapper eventRecordMapper;

    @Override
    protected BaseMapper<GaoStoreBusinessDay, String> mapper() {
        return mapper;
    }

    @Override
    @Transactional(value = "timiServerTransactionManager")
    public void create(GaoStoreBusinessDay businessDay) {
        // Defaults the status to OPEN and clears any business-day number the caller sent.
        prepareBusinessDay(businessDay);
        super.create(businessDay);
        // A closed day takes no number, so later numbers only shift when an open day is inserted.
        if (businessDay.getStatus() == GaoStoreBusinessDay.Status.OPEN) {
            rebuildBusinessDayNo(businessDay.getStoreId(), businessDay.getDateValue());
        }
    }

    @Override
    @Transactional(value = "timiServerTransactionManager")
    public void update(GaoStoreBusinessDay businessDay) {
        TimiException.required(businessDay, "not found businessDay");
        TimiException.required(businessDay.getId(), "not found businessDay.id");

        // Store and date are checked against the stored row, so an update can change the status of
        // a day but not move it to another store or date.
        GaoStoreBusinessDay dbBusinessDay = get(businessDay.getId());
        TimiException.required(dbBusinessDay, "not found dbBusinessDay");
        TimiException.requiredTrue(dbBusinessDay.getStoreId().equals(businessDay.getStoreId()), "businessDay.storeId invalid");
        TimiException.requiredTrue(dbBusinessDay.getDateValue().equals(businessDay.getDateValue()), "businessDay.dateValue invalid");
        // The record check uses the stored row's store and date, which the checks above have made
        // equal to the incoming ones.
        if (businessDay.getStatus() == GaoStoreBusinessDay.Status.CLOSED) {
            checkNoRecord(dbBusinessDay);
        }

        prepareBusinessDay(businessDay);
        super.update(businessDay);
        // Renumbers whether the status changed or not, since an open-to-closed or closed-to-open
        // change shifts every later number.
        rebuildBusinessDayNo(businessDay.getStoreId(), businessDay.getDateValue());
    }

    @Override
    @Transactional(value = "timiServerTransactionManager")
    public void delete(String id) {
        GaoStoreBusinessDay businessDay = get(id);
        TimiException.required(businessDay, "not found businessDay");

        // A closed day can be deleted even if records exist for its date; only an open day must
        // have no records.
        if (businessDay.getStatus() == GaoStoreBusinessDay.Status.OPEN) {
            checkNoRecord(businessDay);
        }
        super.delete(id);
        rebuildBusinessDayNo(businessDay.getStoreId(), businessDay.getDateValue());
    }

    @Override
    @Transactional(value = "timiServerTransactionManager")
    public GaoStoreBusinessDay resolveOpenBusinessDay(String storeId, Integer dateValue) {
        TimiException.required(storeId, "not found storeId");
        TimiException.required(dateValue, "not found dateValue");

        // An existing row must be open and already numbered, or registration for that date fails
        // with the rest-day message.
        GaoStoreBusinessDay businessDay = mapper.selectByStoreIdAndDateValue(storeId, dateValue);
        if (businessDay != null) {
            TimiException.requiredTrue(businessDay.getStatus() == GaoStoreBusinessDay.Status.OPEN, "门店当日休息，不能登记");
            TimiException.required(businessDay.getBusinessDayNo(), "not found businessDay.businessDayNo");
            return businessDay;
        }
        businessDay = new GaoStoreBusinessDay();
        businessDay.setStoreId(storeId);
        businessDay.setDateValue(dateValue);
        businessDay.setStatus(GaoStoreBusinessDay.Status.OPEN);
        // Calls the base create directly, bypassing prepareBusinessDay, because the status is
        // already set and the number is left empty for the rebuild.
        super.create(businessDay);
        rebuildBusinessDayNo(storeId, dateValue);
        // Selects the row again so the returned object carries the number the rebuild just
        // assigned.
        return mapper.selectByStoreIdAndDateValue(storeId, dateValue);
    }

    @Override
    @Transactional(value = "timiServerTransactionManager")
    public void rebuildBusinessDayNo(String storeId, Integer beginDateValue) {
        TimiException.required(storeId, "not found storeId");
        TimiException.required(beginDateValue, "not found beginDateValue");

        // Starts counting from the last number before the begin date, or 0 if there is none. For
        // example, if the last earlier number is 5 and the open days from the begin date are the
        // 10th, 12th and 13th, they get 6, 7 and 8.
        long businessDayNo = defaultIfNull(mapper.selectLastBusinessDayNoBefore(storeId, beginDateValue), 0L);
        // Clears the numbers from the begin date first, so days that are now closed or deleted
        // keep no stale number.
        mapper.clearBusinessDayNoFromDate(storeId, beginDateValue);

        // Numbers are given in the order the mapper returns the open days.
        for (GaoStoreBusinessDay businessDay : mapper.selectOpenListFromDate(storeId, beginDateValue)) {
            businessDayNo++;
            businessDay.setBusinessDayNo(businessDayNo);
            mapper.update(businessDay);
            // Keeps the event records of that date in step with the day's new number.
            eventRecordMapper.updateBusinessDayNoByStoreIdAndRegisteredDateValue(storeId, businessDay.getDateValue(), businessDayNo);
        }
    }

    @Override
    @Transactional(value = "timiServerTransactionManager")
    public void autoCloseBusinessDay(String storeId, Integer dateValue) {
        TimiException.required(storeId, "not found storeId");
        TimiException.required(dateValue, "not found dateValue");

        // Any existing row, open or closed, is left untouched.
        if (mapper.selectByStoreIdAndDateValue(storeId, dateValue) != null) {
            return;
        }
        Long count = eventRecordMapper.countByStoreIdAndRegisteredDateValue(storeId, dateValue);
        // A date with registered records is treated as worked, so it is not closed. A null count
        // counts as 0.
        if (0 < defaultIfNull(count, 0L)) {
            return;
        }
        GaoStoreBusinessDay businessDay = new GaoStoreBusinessDay();
        businessDay.setStoreId(storeId);
        businessDay.setDateValue(dateValue);
        businessDay.setStatus(GaoStoreBusinessDay.Status.CLOSED);
        businessDay.setReason("系统自动判定休息");
        // No renumbering is needed here, because a closed day carries no number.
        super.create(businessDay);
    }

    @Override
    public List<GaoStoreBusinessDay> listByDateRange(String storeId, Integer beginDateValue, Integer endDateValue) {
        TimiException.required(storeId, "not found storeId");
        TimiException.required(beginDateValue, "not found beginDateValue");
        TimiException.required(endDateValue, "not found endDateValue");
        // Begin and end may be equal, which asks for a single date.
        TimiException.requiredTrue(beginDateValue <= endDateValue, "endDateValue lt beginDateValue");
        return mapper.selectByStoreIdAndDateRange(storeId, beginDateValue, endDateValue);
    }

    private void prepareBusinessDay(GaoStoreBusinessDay businessDay) {
        TimiException.required(businessDay, "not found businessDay");
        TimiException.required(businessDay.getStoreId(), "not found businessDay.storeId");
        TimiException.required(businessDay.getDateValue(), "not found businessDay.dateValue");

        // A null status becomes OPEN.
        businessDay.setStatus(defaultIfNull(businessDay.getStatus(), GaoStoreBusinessDay.Status.OPEN));
        // 营业日序号不接受外部传入，由 rebuildBusinessDayNo 重新生成
        if (businessDay.getStatus() == GaoStoreBusinessDay.Status.CLOSED) {
            businessDay.setBusinessDayNo(null);
            return;
        }
        businessDay.setBusinessDayNo(null);
    }

    /**
     * Fails when at least one event record is registered for the day's store and date; a null
     * count counts as none.
     */
    private void checkNoRecord(GaoStoreBusinessDay businessDay) {
        Long count = eventRecordMapper.countByStoreIdAndRegisteredDateValue(businessDay.getStoreId(), businessDay.getDateValue());
        TimiException.requiredTrue(defaultIfNull(count, 0L) < 1, "该营业日已有登记记录，不能改为休息或删除");
    }
}
