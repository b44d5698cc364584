/*
 * Base template for the periodic mirror jobs. sync0 calls beforeSync, then sync, then onSuccessful
 * or onException, and always onFinally last. It records the time of each attempt and a status, and
 * after a successful sync it stamps the stored mirror row with the finish time. The scheduler
 * reads and writes lastSyncAt and status directly on the bean and uses them to decide when a
 * mirror is due and whether it is busy.
 */
package com.quameria.api.modules.mirror;

import com.quameria.api.TimiServerAPI;
import com.quameria.api.modules.mirror.entity.Mirror;
import com.quameria.api.modules.mirror.service.MirrorService;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.utils.Time;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.core5.http.HttpHost;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Slf4j
abstract class AbstractMirror {

    public enum Status {

        IDLE,
        SYNCING,
        SUCCESSFUL,
        FAIL,
    }

    /**
     * -1 means no attempt yet in this process. The scheduler compares this value with the row's
     * own lastSyncAt and uses whichever is later.
     */
    long lastSyncAt = -1;
    Status status = Status.IDLE;
    HttpHost proxy = null;

    /**
     * The mirror argument is ignored; this only puts status back to IDLE.
     */
    final void initialize(Mirror mirror) {
        status = Status.IDLE;
    }

    /**
     * status starts as IDLE and no shown code sets it to null, so this is true from construction.
     */
    final boolean isInitialized() {
        return status != null;
    }

    @Transactional("timiServerTransactionManager")
    void sync0(Mirror mirror) {
        // The attempt time is taken at the start, so a run that fails still counts toward the
        // period and is not retried before the period passes again.
        long startAt = lastSyncAt = Time.now();
        status = Status.SYNCING;
        try {
            beforeSync(mirror);
            sync(mirror);
            status = Status.SUCCESSFUL;

            // The row is reloaded by id, so the timestamp goes onto the stored copy after any
            // update that a subclass's sync made through the passed object.
            MirrorService service = TimiServerAPI.applicationContext.getBean(MirrorService.class);
            Mirror dbMirror = service.get(mirror.getId());
            dbMirror.setLastSyncAt(Time.now());
            service.update(dbMirror);

            status = Status.SUCCESSFUL;
            onSuccessful(mirror);
        } catch (Exception e) {
            status = Status.FAIL;
            // Setting rollback-only undoes the deletes, creates and data updates that sync made in
            // this transaction. The check avoids calling currentTransactionStatus when no
            // transaction is bound.
            if (TransactionSynchronizationManager.isActualTransactionActive()) {
                TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            }
            onException(mirror, e);
            // A TimiException is logged as a warning with its message only; any other exception is
            // logged as an error with its stack trace.
            if (e instanceof TimiException te) {
                log.warn("[%s] Fail: %s".formatted(mirror.getBean(), te.getMessage()));
            } else {
                log.error("[%s] Error".formatted(mirror.getBean()), e);
            }
        } finally {
            onFinally(mirror);
            String usedTime = Time.Media.toString(Time.now() - startAt);
            log.info("[{}] synced {} in {}", mirror.getBean(), status, usedTime);
            // FAIL stays set after the run. The scheduler only skips a mirror while it is SYNCING,
            // so a failed mirror is still retried once its period passes.
            if (status == Status.SUCCESSFUL) {
                status = Status.IDLE;
            }
        }
    }

    protected void beforeSync(Mirror mirror) throws Exception {
    }

    protected abstract void sync(Mirror mirror) throws Exception;

    protected void onSuccessful(Mirror mirror) {
    }

    protected void onException(Mirror mirror, Exception e) {
    }

    protected void onFinally(Mirror mirror) {
    }
}
