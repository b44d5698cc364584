/*
 * Stores notification details and keeps each one's delivery queue in step with its row. For
 * message types whose isQueue is true, the type's own service gets createQueue after the row is
 * written and destroyQueue before the row is deleted or requeued. Internal messages skip the queue
 * and are stored already REMINDED. They are then read, paged, marked read or deleted per user
 * through user-scoped mapper queries.
 */
package com.quameria.api.modules.common.service.implement;

import com.quameria.api.modules.common.entity.Notify;
import com.quameria.api.modules.common.entity.NotifyDetail;
import com.quameria.api.modules.common.mapper.NotifyDetailMapper;
import com.quameria.api.modules.common.mapper.NotifyMapper;
import com.quameria.api.modules.common.service.NotifyDetailService;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.bean.Page;
import com.quameria.spring.bean.PageResult;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;
import com.quameria.utils.Time;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
@Service
public class NotifyDetailServiceImplement extends AbstractEntityService<NotifyDetail, String> implements NotifyDetailService {

	@Override
	protected BaseMapper<NotifyDetail, String> mapper() {
		return mapper;
	}

	private final NotifyMapper notifyMapper;
	private final NotifyDetailMapper mapper;

	@Transactional("timiServerTransactionManager")
	@Override
	public void create(NotifyDetail detail) {
		TimiException.required(detail, "未找到通知详情");
		TimiException.required(detail.getNotifyId(), "未找到通知 ID");
		TimiException.required(detail.getMsgType(), "未找到消息类型");
		Notify notify = notifyMapper.select(detail.getNotifyId());
		TimiException.required(notify, "未找到通知");
		if (detail.getMsgType() == NotifyDetail.MsgType.INTERNAL) {
			TimiException.required(detail.getSendTo(), "未找到站内通知接收用户 ID");
		}
		// Defaults fill only null fields: retry starts at 1, sendAt at now, and timeoutAt at
		// sendAt plus 86400000, so a sendAt of 1000 gives a timeoutAt of 86401000.
		detail.setRetry(TimiJava.defaultIfNull(detail.getRetry(), 1));
		detail.setSendAt(TimiJava.defaultIfNull(detail.getSendAt(), Time.now()));
		detail.setTimeoutAt(TimiJava.defaultIfNull(detail.getTimeoutAt(), detail.getSendAt() + 86400000L));
		// Status is overwritten whatever the caller sent: internal details start REMINDED, every
		// other type starts WAITING for its queue, and readAt is cleared so a new detail is
		// unread.
		detail.setStatus(detail.getMsgType() == NotifyDetail.MsgType.INTERNAL ? NotifyDetail.Status.REMINDED : NotifyDetail.Status.WAITING);
		detail.setReadAt(null);
		super.create(detail);
		// The queue entry is made after super.create, so it is built from the stored detail with
		// its defaults filled in.
		if (detail.getMsgType().isQueue()) {
			detail.getMsgType().getService().createQueue(detail);
		}
	}

	@Override
	public List<NotifyDetail> listByNotifyId(String notifyId) {
		NotifyDetail example = new NotifyDetail();
		example.setNotifyId(notifyId);
		return mapper.selectAllByExample(example);
	}

	@Transactional("timiServerTransactionManager")
	@Override
	public void delete(String detailId) {
		TimiException.required(detailId, "未找到通知详情 ID");
		NotifyDetail detail = get(detailId);
		TimiException.required(detail, "未找到通知详情");
		// The queue entry is destroyed before the row is deleted, so no queued send is left for a
		// missing detail.
		if (detail.getMsgType().isQueue()) {
			detail.getMsgType().getService().destroyQueue(detail);
		}
		super.delete(detailId);
	}

	@Transactional("timiServerTransactionManager")
	@Override
	public void requeue(String detailId) {
		// 销毁队列缓存，重置状态、发送时间和重试次数，重新加入队列缓存
		NotifyDetail detail = get(detailId);
		TimiException.required(detail, "未找到通知详情");
		TimiException.required(detail.getMsgType(), "未找到消息类型");
		// Internal messages have no queue, and a WAITING detail is already queued, so both are
		// refused; other statuses, such as CANCEL, can be requeued.
		TimiException.requiredTrue(detail.getMsgType().isQueue(), "站内通知不支持重新入队");
		if (detail.getStatus() == NotifyDetail.Status.WAITING) {
			throw new TimiException(TimiCode.RESULT_BAD, "通知详情已经在等待队列中");
		}
		detail.getMsgType().getService().destroyQueue(detail);

		detail.setStatus(NotifyDetail.Status.WAITING);
		detail.setResultDesc(null);
		detail.setRetry(1);
		detail.setSendAt(Time.now());
		detail.setTimeoutAt(detail.getSendAt() + 86400000L);
		// The row is updated before createQueue, so the new entry carries the reset status, retry
		// and times.
		update(detail);
		detail.getMsgType().getService().createQueue(detail);
	}

	@Override
	public PageResult<NotifyDetail> pageInternalByUserId(Page<NotifyDetail> page, String userId, boolean unreadOnly) {
		TimiException.required(userId, "未找到用户 ID");
		page = TimiJava.defaultIfNull(page, new Page<>());
		PageResult<NotifyDetail> result = new PageResult<>();
		// Total and page come from two separate queries chosen by unreadOnly; a null page falls
		// back to a default Page.
		result.setTotal(unreadOnly ? mapper.countUnreadSiteByUserId(userId) : mapper.countSiteByUserId(userId));
		result.setList(unreadOnly
				? mapper.selectUnreadSiteByUserId(userId, page.getOffset(), page.getLimit())
				: mapper.selectSiteByUserId(userId, page.getOffset(), page.getLimit()));
		return result;
	}

	@Override
	public NotifyDetail getInternalByUserId(String detailId, String userId) {
		TimiException.required(detailId, "未找到通知详情 ID");
		TimiException.required(userId, "未找到用户 ID");
		NotifyDetail detail = mapper.selectSiteByIdAndUserId(detailId, userId);
		TimiException.required(detail, "未找到站内通知");
		return detail;
	}

	@Transactional("timiServerTransactionManager")
	@Override
	public void deleteInternalByUserId(String detailId, String userId) {
		TimiException.required(detailId, "未找到通知详情 ID");
		TimiException.required(userId, "未找到用户 ID");
		// The delete is scoped to the user, so zero affected rows covers both a missing detail and
		// one owned by another user, with the same error.
		int affected = mapper.deleteSiteByIdAndUserId(detailId, userId);
		TimiException.requiredTrue(0 < affected, "未找到站内通知");
	}

	@Override
	public long countUnreadSiteByUserId(String userId) {
		TimiException.required(userId, "未找到用户 ID");
		return mapper.countUnreadSiteByUserId(userId);
	}

	@Transactional("timiServerTransactionManager")
	@Override
	public void markSiteRead(String userId, String detailId) {
		TimiException.required(userId, "未找到用户 ID");
		TimiException.required(detailId, "未找到通知详情 ID");
		// This lookup makes a wrong id or another user's detail fail with an error instead of
		// updating nothing.
		NotifyDetail detail = mapper.selectSiteByIdAndUserId(detailId, userId);
		TimiException.required(detail, "未找到站内通知");
		mapper.markSiteRead(detailId, userId, Time.now());
	}

	@Transactional("timiServerTransactionManager")
	@Override
	public void markAllSiteRead(String userId) {
		TimiException.required(userId, "未找到用户 ID");
		// Unlike markSiteRead, nothing is checked first, so a user with no messages passes
		// silently.
		mapper.markAllSiteRead(userId, Time.now());
	}
}
