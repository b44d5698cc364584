/*
 * Keeps an append-only points ledger for GAO customers and keeps each customer's point account
 * balance in step with it. The public entry points earn, revoke and adjust each check their input
 * and build an idempotency key. Each then passes into the private apply method, which writes one
 * ledger row and moves the account totals by the same signed delta. Update, delete and destroy
 * always throw, so rows can only be appended. Paged queries read rows through the mapper and then
 * attach customer data in batch.
 */
package com.quameria.api.modules.gao.service.implement;

import com.fasterxml.jackson.databind.JsonNode;
import com.quameria.api.modules.common.entity.Attachment;
import com.quameria.api.modules.common.service.AttachmentService;
import com.quameria.api.modules.gao.entity.GaoCustomer;
import com.quameria.api.modules.gao.entity.GaoEventRecord;
import com.quameria.api.modules.gao.entity.GaoPointAccount;
import com.quameria.api.modules.gao.entity.GaoPointLedger;
import com.quameria.api.modules.gao.entity.GaoPointRule;
import com.quameria.api.modules.gao.mapper.GaoPointLedgerMapper;
import com.quameria.api.modules.gao.service.GaoCustomerService;
import com.quameria.api.modules.gao.service.GaoPointAccountService;
import com.quameria.api.modules.gao.service.GaoPointLedgerService;
import com.quameria.api.modules.gao.vo.GaoPointAdjustRequest;
import com.quameria.api.modules.gao.vo.GaoPointLedgerPage;
import com.quameria.api.modules.system.entity.Logger;
import com.quameria.api.modules.system.service.LoggerService;
import com.quameria.api.modules.user.service.UserLoginService;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.bean.PageResult;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;
import com.quameria.utils.Time;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * GAO 积分流水服务实现
 */
@Slf4j
@Service
@AllArgsConstructor
public class GaoPointLedgerServiceImplement extends AbstractEntityService<GaoPointLedger, String> implements GaoPointLedgerService {

  private final GaoPointLedgerMapper mapper;
  private final GaoPointAccountService accountService;
  private final GaoCustomerService customerService;
  private final AttachmentService attachmentService;
  private final LoggerService loggerService;
  /**
   * Used only by revoke, to record the logged-in user as the operator of the reversal.
   */
  private final UserLoginService userLoginService;

  @Override
  protected BaseMapper<GaoPointLedger, String> mapper() {
    return mapper;
  }

  @Override
  public void update(GaoPointLedger ledger) {
    // The three overrides below always throw ERROR_NOT_SUPPORT, so a saved row, with its balances
    // and idempotency key, can never change.
    throw new TimiException(TimiCode.ERROR_NOT_SUPPORT, "积分流水只允许追加，禁止修改");
  }

  @Override
  public void delete(String id) {
    throw new TimiException(TimiCode.ERROR_NOT_SUPPORT, "积分流水只允许追加，禁止删除");
  }

  @Override
  public void destroy(String id) {
    throw new TimiException(TimiCode.ERROR_NOT_SUPPORT, "积分流水只允许追加，禁止物理删除");
  }

  @Override
  @Transactional("timiServerTransactionManager")
  public GaoPointLedger earn(GaoEventRecord record, GaoPointRule rule, long pointDelta, JsonNode sourcePayload) {
    TimiException.required(record, "not found event record");
    TimiException.required(rule, "not found point rule");
    TimiException.requiredTrue(pointDelta != 0, "pointDelta invalid");
    // The key joins the event record id and the rule id, so a record earns at most once per rule.
    // A repeat call returns the row already stored and does not credit the points again.
    String idempotencyKey = "GAO_EVENT_RECORD:%s:RULE:%s:EARN".formatted(record.getId(), rule.getId());
    return apply(
        record.getStoreId(),
        record.getCustomerId(),
        GaoPointLedger.ChangeType.EARN,
        pointDelta,
        rule.getId(),
        record.getEventId(),
        record.getId(),
        sourcePayload,
        idempotencyKey,
        rule.getRemark(),
        record.getOperatorUserId(),
        record.getRegisteredAt()
    );
  }

  @Override
  @Transactional("timiServerTransactionManager")
  public GaoPointLedger revoke(GaoPointLedger originLedger, GaoEventRecord record) {
    TimiException.required(originLedger, "not found origin ledger");
    TimiException.required(record, "not found event record");
    // A zero-delta origin is rejected because its negation would also be zero, which apply cannot
    // sort into INCREASE or DECREASE.
    TimiException.requiredTrue(originLedger.getPointDelta() != 0, "origin ledger pointDelta invalid");
    String idempotencyKey = "GAO_EVENT_RECORD:%s:LEDGER:%s:REVOKE".formatted(record.getId(), originLedger.getId());
    // Reverses the origin row by negating its delta and copying its store, customer, rule, event,
    // record and payload. For example, an origin of +50 yields a REVOKE row of -50. The occurrence
    // time is now, not the original event time.
    return apply(
        originLedger.getStoreId(),
        originLedger.getCustomerId(),
        GaoPointLedger.ChangeType.REVOKE,
        -originLedger.getPointDelta(),
        originLedger.getRuleId(),
        originLedger.getEventId(),
        originLedger.getEventRecordId(),
        originLedger.getSourcePayload(),
        idempotencyKey,
        "撤销登记记录积分",
        userLoginService.getRequireLoginUserId(),
        Time.now()
    );
  }

  @Override
  @Transactional("timiServerTransactionManager")
  public GaoPointLedger adjust(GaoPointAdjustRequest request, String operatorUserId) {
    TimiException.required(request, "not found adjust request");
    TimiException.requiredTrue(TimiJava.isNotEmpty(request.getAdjustRequestId()), "not found adjustRequestId");
    TimiException.required(request.getStoreId(), "not found storeId");
    TimiException.required(request.getCustomerId(), "not found customerId");
    TimiException.required(request.getPointDelta(), "not found pointDelta");
    TimiException.requiredTrue(request.getPointDelta() != 0, "pointDelta invalid");
    TimiException.requiredTrue(TimiJava.isNotEmpty(request.getRemark()), "not found adjust remark");
    TimiException.required(operatorUserId, "not found operatorUserId");
    // Keyed only by the caller-supplied adjustRequestId, so resubmitting the same request returns
    // the first row instead of adjusting twice.
    String idempotencyKey = "MANUAL_ADJUST:%s".formatted(request.getAdjustRequestId());
    // Manual adjustments carry no rule, event, record or payload, so those four arguments are
    // null.
    return apply(
        request.getStoreId(),
        request.getCustomerId(),
        GaoPointLedger.ChangeType.ADJUST,
        request.getPointDelta(),
        null,
        null,
        null,
        null,
        idempotencyKey,
        request.getRemark(),
        operatorUserId,
        Time.now()
    );
  }

  @Override
  public PageResult<GaoPointLedger> pageByQuery(GaoPointLedgerPage page) {
    TimiException.required(page, "not found page");
    PageResult<GaoPointLedger> result = new PageResult<>();
    // The total comes from a separate count query on the same filter, so it describes the whole
    // result set and not just the returned page.
    result.setTotal(mapper.countByQuery(page));
    result.setList(mapper.selectByQuery(page));
    fillCustomer(result.getList());
    return result;
  }

  /**
   * 批量填充客户
   */
  private void fillCustomer(List<GaoPointLedger> ledgerList) {
    // Collects distinct, non-empty customer ids so that customers and their attachments are each
    // loaded with a single batch call.
    List<String> customerIdList = ledgerList.stream()
        .map(GaoPointLedger::getCustomerId)
        .filter(TimiJava::isNotEmpty)
        .distinct()
        .toList();
    if (customerIdList.isEmpty()) {
      return;
    }
    Map<String, GaoCustomer> customerMap = customerService.mapByIdList(customerIdList);
    Map<String, List<Attachment>> attachmentMap = attachmentService.mapByBizIdList(Attachment.BizType.GAO_CUSTOMER, customerIdList);
    for (GaoPointLedger ledger : ledgerList) {
      GaoCustomer customer = customerMap.get(ledger.getCustomerId());
      // A ledger whose customer is not found is left without a customer rather than failing the
      // whole page.
      if (customer == null) {
        continue;
      }
      // Attachments are attached to the customer object before it is set on the ledger. The value
      // is whatever the attachment map holds for that id.
      customer.setAttachmentList(attachmentMap.get(customer.getId()));
      ledger.setCustomer(customer);
    }
  }

  /**
   * 应用积分流水并更新积分账户
   *
   * @param pointDelta 有符号积分变化值
   */
  private GaoPointLedger apply(
      String storeId,
      String customerId,
      GaoPointLedger.ChangeType changeType,
      long pointDelta,
      String ruleId,
      String eventId,
      String eventRecordId,
      JsonNode sourcePayload,
      String idempotencyKey,
      String remark,
      String operatorUserId,
      Long occurredAt
  ) {
    Logger logger = new Logger(Logger.Module.GAO, "GAO_POINT_LEDGER_APPLY");
    logger.setContent(
        "storeId=%s, customerId=%s, changeType=%s, pointDelta=%d, idempotencyKey=%s, remark=%s"
            .formatted(storeId, customerId, changeType, pointDelta, idempotencyKey, remark)
    );
    try {
      // A row that already has this key is returned as is, so repeat calls for the same key are
      // idempotent.
      GaoPointLedger existing = mapper.selectByIdempotencyKey(idempotencyKey);
      if (existing != null) {
        logger.setLevel(Logger.Level.INFO);
        logger.setResult(existing.getId());
        return existing;
      }
      GaoPointAccount account = accountService.getOrCreateForUpdate(storeId, customerId);
      // The key is checked a second time after getOrCreateForUpdate returns. A row written by
      // another call between the first check and this point is then returned instead of being
      // duplicated.
      existing = mapper.selectByIdempotencyKey(idempotencyKey);
      if (existing != null) {
        logger.setLevel(Logger.Level.INFO);
        logger.setResult(existing.getId());
        return existing;
      }
      long balanceBefore = account.getBalance();
      // addExact throws ArithmeticException on overflow, which the generic catch below wraps as a
      // TimiException. For example, a balance of 100 with a delta of -30 gives 70.
      long balanceAfter = Math.addExact(balanceBefore, pointDelta);
      long totalEarnedDelta = changeType == GaoPointLedger.ChangeType.EARN ? pointDelta : 0;
      // REVOKE deltas are negative, so the sign is flipped and the revoked total grows by a
      // positive amount. A -50 revoke adds 50 to totalRevoked.
      long totalRevokedDelta = changeType == GaoPointLedger.ChangeType.REVOKE ? -pointDelta : 0;
      long totalAdjustedDelta = changeType == GaoPointLedger.ChangeType.ADJUST ? pointDelta : 0;
      GaoPointLedger ledger = new GaoPointLedger();
      ledger.setAccountId(account.getId());
      ledger.setStoreId(storeId);
      ledger.setCustomerId(customerId);
      ledger.setChangeType(changeType);
      // Zero never reaches this point because every caller rejects a zero delta, so each row is
      // either INCREASE or DECREASE.
      ledger.setDirection(0 < pointDelta ? GaoPointLedger.Direction.INCREASE : GaoPointLedger.Direction.DECREASE);
      ledger.setPointDelta(pointDelta);
      ledger.setBalanceBefore(balanceBefore);
      ledger.setBalanceAfter(balanceAfter);
      ledger.setRuleId(ruleId);
      ledger.setEventId(eventId);
      ledger.setEventRecordId(eventRecordId);
      ledger.setSourcePayload(sourcePayload);
      ledger.setIdempotencyKey(idempotencyKey);
      ledger.setRemark(remark);
      ledger.setOperatorUserId(operatorUserId);
      ledger.setOccurredAt(occurredAt);
      // The row is inserted before the balance update. Its balanceBefore and balanceAfter come
      // from the account as read above, while updateBalance applies the delta and not an absolute
      // value.
      create(ledger);
      int updated = accountService.updateBalance(
          account.getId(),
          pointDelta,
          totalEarnedDelta,
          totalRevokedDelta,
          totalAdjustedDelta
      );
      // An update count of zero is treated as insufficient balance and raised as a TimiException.
      TimiException.requiredTrue(0 < updated, "积分余额不足");
      logger.setLevel(Logger.Level.INFO);
      logger.setResult(ledger.getId());
      return ledger;
    } catch (TimiException e) {
      // Business failures are logged as WARN with only their message and rethrown unchanged.
      logger.setLevel(Logger.Level.WARN);
      logger.setException(e.getMessage());
      throw e;
    } catch (Exception e) {
      // Any other exception is logged as ERROR with its serialized stack and rethrown wrapped in a
      // TimiException with code ERROR.
      logger.setLevel(Logger.Level.ERROR);
      logger.setException(TimiJava.serializeThrowable(e));
      log.error("应用 GAO 积分流水失败", e);
      throw new TimiException(TimiCode.ERROR, "应用 GAO 积分流水失败", e);
    } finally {
      // Runs on every path, so each apply call saves exactly one log entry: INFO for a new or
      // existing row, WARN or ERROR on failure.
      loggerService.create(logger);
    }
  }
}
