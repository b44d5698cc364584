/*
 * Runs once a day at 00:01 on a schedule. For each store returned by listByAutoClosedDay, it asks
 * the business-day service to record an automatic close for the previous day. The day is passed as
 * a yyyyMMdd integer.
 */
package com.quameria.api.modules.gao.task;

import com.quameria.api.modules.gao.entity.GaoStore;
import com.quameria.api.modules.gao.service.GaoStoreBusinessDayService;
import com.quameria.api.modules.gao.service.GaoStoreService;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * GAO 门店自动休息日任务
 *
 * <p>每日 0:01 执行，为启用自动休息日的门店补记昨日休息日。</p>
 */
@Slf4j
@RequiredArgsConstructor
@Service
public class GaoStoreAutoCloseDayTask {

    /**
     * 日期格式：yyyyMMdd
     */
    private static final DateTimeFormatter DAY_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");

    private final GaoStoreService storeService;
    private final GaoStoreBusinessDayService businessDayService;

    /**
     * 每天 0:01 补记前一天的自动休息日
     */
    @Scheduled(cron = "0 1 0 * * ?")
    public void run() {
        // The date is taken from LocalDate.now() in the server's default zone, so the run at 00:01
        // targets the day that has just ended, as an eight-digit integer such as yyyyMMdd.
        int dateValue = Integer.parseInt(DAY_FORMATTER.format(LocalDate.now().minusDays(1)));
        List<GaoStore> storeList = storeService.listByAutoClosedDay();
        for (GaoStore store : storeList) {
            // Each store gets its own try block, so one failing store is logged and skipped while
            // the rest are still processed.
            try {
                businessDayService.autoCloseBusinessDay(store.getId(), dateValue);
            } catch (Exception e) {
                log.error("自动补记 GAO 门店休息日失败: storeId[{}], dateValue[{}]", store.getId(), dateValue, e);
            }
        }
    }
}
