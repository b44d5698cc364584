/*
 * Manages GAO customers on top of AbstractEntityService: create, update and delete each write one
 * audit Logger record in a finally block, at INFO on success, WARN for a TimiException and ERROR
 * for any other failure, which is wrapped before rethrowing. Both create and update run
 * checkUnique first, so a customer code is unique within its store. Invite links live in
 * introducerCustomerId; listInvited reads them, and export uses it to fill each row's invite count
 * next to its introducer. The trend report turns per-day new-customer counts into running totals.
 */
package com.quameria.api.modules.gao.service.implement;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameria.api.modules.common.entity.Attachment;
import com.quameria.api.modules.common.service.AttachmentService;
import com.quameria.api.modules.gao.entity.GaoCustomer;
import com.quameria.api.modules.gao.mapper.GaoCustomerMapper;
import com.quameria.api.modules.gao.service.GaoCustomerService;
import com.quameria.api.modules.gao.util.CustomerXSSFBuilder;
import com.quameria.api.modules.gao.vo.GaoCustomerDailyStateView;
import com.quameria.api.modules.gao.vo.GaoCustomerGenderStatView;
import com.quameria.api.modules.gao.vo.GaoCustomerPage;
import com.quameria.api.modules.gao.vo.GaoCustomerTrendStateReq;
import com.quameria.api.modules.system.entity.Logger;
import com.quameria.api.modules.system.service.LoggerService;
import com.quameria.api.modules.user.service.UserLoginService;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.bean.Page;
import com.quameria.spring.bean.PageResult;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * GAO 顾客服务实现
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class GaoCustomerServiceImplement extends AbstractEntityService<GaoCustomer, String> implements GaoCustomerService {

    /**
     * Used only to turn the incoming customer into the log record's content.
     */
    private final ObjectMapper jackson;
    private final LoggerService loggerService;
    private final UserLoginService userLoginService;
    private final AttachmentService attachmentService;

    private final GaoCustomerMapper mapper;
    private final CustomerXSSFBuilder customerXSSFBuilder;

    /**
     * Supplies the mapper to AbstractEntityService.
     */
    @Override
    protected BaseMapper<GaoCustomer, String> mapper() {
        return mapper;
    }

    @Override
    @Transactional("timiServerTransactionManager")
    public void create(GaoCustomer customer) {
        // These checks run before the Logger is created, so input rejected here leaves no log
        // record.
        TimiException.required(customer, "not found customer");
        TimiException.required(customer.getStoreId(), "not found customer.storeId");
        TimiException.required(customer.getName(), "not found customer.name");
        Logger logger = new Logger(Logger.Module.GAO, "GAO_CUSTOMER_CREATE");
        try {
            // The input is serialized first, so the log keeps it even when the uniqueness check
            // below rejects it.
            logger.setContent(jackson.writeValueAsString(customer));
            checkUnique(customer);
            // Any creator sent by the client is replaced by the logged-in user's id.
            customer.setCreatorUserId(userLoginService.getRequireLoginUserId());
            super.create(customer);
            // Attachments are linked after the insert, so they are keyed by the customer's id as
            // it stands then.
            attachmentService.updateByBizId(Attachment.BizType.GAO_CUSTOMER, customer.getId(), customer.getAttachmentList());
            logger.setLevel(Logger.Level.INFO);
            logger.setResult(customer.getId());
        } catch (TimiException e) {
            logger.setLevel(Logger.Level.WARN);
            logger.setException(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.setLevel(Logger.Level.ERROR);
            logger.setException(TimiJava.serializeThrowable(e));
            log.error("create customer error", e);
            throw new TimiException(TimiCode.ERROR, "create customer error", e);
        } finally {
            // Runs on every path, so each call that gets past the required checks writes one log
            // record.
            loggerService.create(logger);
        }
    }

    @Override
    @Transactional("timiServerTransactionManager")
    public void update(GaoCustomer customer) {
        TimiException.required(customer, "not found customer");
        // The id is required here because the stored record is loaded and rewritten rather than
        // inserted.
        TimiException.required(customer.getId(), "not found customer.id");
        TimiException.required(customer.getStoreId(), "not found customer.storeId");
        TimiException.required(customer.getName(), "not found customer.name");
        Logger logger = new Logger(Logger.Module.GAO, "GAO_CUSTOMER_UPDATE");
        try {
            logger.setContent(jackson.writeValueAsString(customer));
            GaoCustomer dbCustomer = get(customer.getId());
            TimiException.required(dbCustomer, "not found customer");
            // The store of a customer can't change.
            TimiException.requiredTrue(dbCustomer.getStoreId().equals(customer.getStoreId()), "customer.storeId invalid");
            // checkUnique compares against the input's own id, so keeping the customer's current
            // code passes.
            checkUnique(customer);
            // Profile fields are replaced outright. The introducer and creator are kept; the
            // invite endpoints change the introducer.
            dbCustomer.setCode(customer.getCode());
            dbCustomer.setName(customer.getName());
            dbCustomer.setGender(customer.getGender());
            dbCustomer.setBirthdate(customer.getBirthdate());
            dbCustomer.setBirthdateCalendar(customer.getBirthdateCalendar());
            dbCustomer.setAge(customer.getAge());
            dbCustomer.setTelephone(customer.getTelephone());
            dbCustomer.setAddress(customer.getAddress());
            dbCustomer.setDisease(customer.getDisease());
            dbCustomer.setRemark(customer.getRemark());
            // Writing back the loaded record rather than the input is what keeps the fields left
            // uncopied above.
            mapper.update(dbCustomer);
            logger.setLevel(Logger.Level.INFO);
            logger.setResult(customer.getId());
        } catch (TimiException e) {
            logger.setLevel(Logger.Level.WARN);
            logger.setException(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.setLevel(Logger.Level.ERROR);
            logger.setException(TimiJava.serializeThrowable(e));
            log.error("update customer error", e);
            throw new TimiException(TimiCode.ERROR, "update customer error", e);
        } finally {
            loggerService.create(logger);
        }
    }

    @Override
    @Transactional("timiServerTransactionManager")
    public void updateWithAttachment(GaoCustomer customer) {
        // update is called directly on this object, so the profile write and the attachment update
        // share this method's transaction.
        update(customer);
        attachmentService.updateByBizId(Attachment.BizType.GAO_CUSTOMER, customer.getId(), customer.getAttachmentList());
    }

    @Override
    @Transactional("timiServerTransactionManager")
    public void delete(String id) {
        Logger logger = new Logger(Logger.Module.GAO, "GAO_CUSTOMER_DELETE");
        try {
            // The id serves as both the log content and the result.
            logger.setContent(id);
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
            log.error("delete customer error", e);
            throw new TimiException(TimiCode.ERROR, "delete customer error", e);
        } finally {
            loggerService.create(logger);
        }
    }

    @Override
    public PageResult<GaoCustomer> pageByQuery(GaoCustomerPage page) {
        TimiException.required(page, "not found page");
        // Total and list come from two separate mapper queries driven by the same page object.
        PageResult<GaoCustomer> result = new PageResult<>();
        result.setTotal(mapper.countByQuery(page));
        result.setList(mapper.selectByQuery(page));
        return result;
    }

    @Override
    public GaoCustomer getByCode(String storeId, String code) {
        TimiException.required(storeId, "not found storeId");
        TimiException.required(code, "not found code");
        // Matches on store and code together, so the same code in another store is not found.
        GaoCustomer example = new GaoCustomer();
        example.setStoreId(storeId);
        example.setCode(code);
        return mapper.selectByExample(example);
    }

    @Override
    public GaoCustomer getByName(String storeId, String name) {
        TimiException.required(storeId, "not found storeId");
        TimiException.required(name, "not found name");
        // Same store-scoped lookup as getByCode, by exact name.
        GaoCustomer example = new GaoCustomer();
        example.setStoreId(storeId);
        example.setName(name);
        return mapper.selectByExample(example);
    }

    @Override
    public List<GaoCustomer> listByIdList(Collection<String> idList) {
        // An empty collection returns an immutable empty list without touching the database.
        if (TimiJava.isEmpty(idList)) {
            return List.of();
        }
        // Nulls are dropped and duplicates removed before the query, so [a, null, a, b] queries
        // [a, b].
        return mapper.selectByIdList(idList.stream().filter(Objects::nonNull).distinct().toList());
    }

    @Override
    public byte[] export(Page<GaoCustomer> page) throws IOException {
        // Like the store export, every matching row is exported.
        page.setIndex(0);
        // Long.MAX_VALUE as page size lifts the limit; the caller's page object is changed in
        // place.
        page.setSize(Long.MAX_VALUE);
        List<GaoCustomer> list = mapper.selectByPage(page);
        // Introducers are fetched in one batch and matched back to rows by id.
        Map<String, GaoCustomer> introducerMap = mapByIdList(list.stream().map(GaoCustomer::getIntroducerCustomerId).toList());
        for (GaoCustomer customer : list) {
            customer.setIntroducerCustomer(introducerMap.get(customer.getIntroducerCustomerId()));
            // Invite counts cost one listInvited query per exported customer.
            customer.setInvitedCount((long) listInvited(customer.getId()).size());
        }
        return customerXSSFBuilder.build(list);
    }

    @Override
    public List<GaoCustomer> listInvited(String inviterId) {
        // Only direct invitees are returned, those whose introducerCustomerId equals inviterId;
        // the chain is not followed further.
        TimiException.required(inviterId, "not found inviterId");
        GaoCustomer example = new GaoCustomer();
        example.setIntroducerCustomerId(inviterId);
        return mapper.selectAllByExample(example);
    }

    @Override
    @Transactional("timiServerTransactionManager")
    public void saveInviteRelation(String inviterId, String inviteeId) {
        TimiException.required(inviterId, "not found inviterId");
        TimiException.required(inviteeId, "not found inviteeId");
        // An inviter id equal to the invitee's is rejected before any lookup.
        TimiException.requiredTrue(!inviterId.equals(inviteeId), "不能邀请自己");
        GaoCustomer inviter = get(inviterId);
        TimiException.required(inviter, "not found inviter");
        GaoCustomer invitee = get(inviteeId);
        TimiException.required(invitee, "not found invitee");
        // Any existing introducer on the invitee is overwritten without a check.
        invitee.setIntroducerCustomerId(inviterId);
        mapper.update(invitee);
    }

    @Override
    @Transactional("timiServerTransactionManager")
    public void deleteInviteRelation(String inviteeId) {
        // A missing invitee fails; an invitee with no introducer is simply rewritten unchanged.
        GaoCustomer invitee = get(inviteeId);
        TimiException.required(invitee, "not found invitee");
        // A full update writes the cleared introducer as NULL.
        invitee.setIntroducerCustomerId(null);
        mapper.update(invitee);
    }

    @Override
    public List<GaoCustomerDailyStateView> stateDailyTrend(GaoCustomerTrendStateReq req) {
        TimiException.required(req, "not found req");
        TimiException.required(req.getStoreId(), "not found req.storeId");
        List<GaoCustomerDailyStateView> list = mapper.stateDailyNewCustomer(req.getStoreId(), req.getBeginCreatedAt(), req.getEndCreatedAt());
        // The cumulative count starts from the customers created before the range.
        long total = req.getBeginCreatedAt() == null ? 0 : TimiJava.defaultIfNull(mapper.countCreatedBefore(req.getStoreId(), req.getBeginCreatedAt()), 0L);
        // For example, with 10 customers created before the range and daily new counts 3, 0 and 2,
        // the views get totals 13, 13 and 15; with no begin time, or a null count from the mapper,
        // the sum starts at 0.
        for (GaoCustomerDailyStateView view : list) {
            total += view.getNewCustomerCount();
            view.setTotalCustomerCount(total);
        }
        return list;
    }

    @Override
    public List<GaoCustomerGenderStatView> stateGender(String storeId) {
        TimiException.required(storeId, "not found storeId");
        // Grouping is done by the mapper query; its result is returned as is.
        return mapper.stateGender(storeId);
    }

    /**
     * 同一门店内顾客编号唯一，编号为空时不检查
     */
    private void checkUnique(GaoCustomer customer) {
        // Empty codes skip the check, so any number of customers in a store may have no code.
        if (TimiJava.isEmpty(customer.getCode())) {
            return;
        }
        GaoCustomer byCode = getByCode(customer.getStoreId(), customer.getCode());
        // If the input id is null, as it would be before an insert, any match fails; otherwise a
        // match passes only when it is the customer itself.
        TimiException.requiredTrue(byCode == null || byCode.getId().equals(customer.getId()), "该顾客编号已存在");
    }
}
