/*
 * Creates, deletes and cancels notifications together with their details, passing every detail
 * through the detail service so its queue stays in step. create and delete each build an audit log
 * entry. It is marked INFO on success, WARN on a TimiException, which is rethrown as is, or ERROR
 * on any other exception, which is wrapped as a TimiException. The entry is saved in finally
 * whatever the outcome.
 */
package com.quameria.api.modules.common.service.implement;

import com.quameria.api.modules.common.entity.Notify;
import com.quameria.api.modules.common.entity.NotifyDetail;
import com.quameria.api.modules.common.mapper.NotifyMapper;
import com.quameria.api.modules.common.service.NotifyDetailService;
import com.quameria.api.modules.common.service.NotifyService;
import com.quameria.api.modules.system.entity.Logger;
import com.quameria.api.modules.system.service.LoggerService;
import com.quameria.api.modules.user.service.UserLoginService;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@RequiredArgsConstructor
@Service
public class NotifyServiceImplement extends AbstractEntityService<Notify, String> implements NotifyService {

	@Override
	protected BaseMapper<Notify, String> mapper() {
		return mapper;
	}

	private final LoggerService loggerService;
	private final UserLoginService userLoginService;
	private final NotifyDetailService detailService;
	private final NotifyMapper mapper;

	@Transactional("timiServerTransactionManager")
	@Override
	public void create(Notify notify) {
		Logger logger = new Logger(Logger.Module.COMMON, "COMMON_NOTIFY_CREATE");
		try {
			TimiException.required(notify, "未找到通知");
			TimiException.required(notify.getDetailList(), "未找到通知详情列表");
			// The notification is stored first, so the id it holds afterwards can be copied into
			// each detail's notifyId below.
			super.create(notify);
			String sendFrom = null;
			// sendFrom is set only when someone is logged in. Otherwise each detail keeps whatever
			// sendFrom it already carries. A mail keeps its own sender address (or the default one).
			if (userLoginService.isLogged()) {
				sendFrom = userLoginService.getRequireLoginUserId();
			}
			for (NotifyDetail detail : notify.getDetailList()) {
				detail.setNotifyId(notify.getId());
				if (TimiJava.isNotEmpty(sendFrom) && detail.getMsgType() != NotifyDetail.MsgType.MAIL) {
					detail.setSendFrom(sendFrom);
				}
				// Each detail goes through detailService.create, which checks, defaults and queues
				// it; a failure on any detail ends the loop, and the exception is logged and
				// rethrown.
				detailService.create(detail);
			}
			logger.setLevel(Logger.Level.INFO);
			logger.setResult(notify.getId());
		} catch (TimiException e) {
			logger.setLevel(Logger.Level.WARN);
			logger.setException(e.getMessage());
			throw e;
		} catch (Exception e) {
			logger.setLevel(Logger.Level.ERROR);
			logger.setException(TimiJava.serializeThrowable(e));
			log.error("创建通知失败", e);
			throw new TimiException(TimiCode.ERROR, "创建通知失败", e);
		} finally {
			loggerService.create(logger);
		}
	}

	@Transactional("timiServerTransactionManager")
	@Override
	public void delete(String notifyId) {
		Logger logger = new Logger(Logger.Module.COMMON, "COMMON_NOTIFY_DELETE");
		try {
			TimiException.required(notifyId, "未找到通知 ID");
			TimiException.required(get(notifyId), "未找到通知");
			List<NotifyDetail> detailList = detailService.listByNotifyId(notifyId);
			// Details are deleted one by one through the detail service, so each queue entry is
			// destroyed before the notification row is removed.
			for (NotifyDetail detail : detailList) {
				detailService.delete(detail.getId());
			}
			super.delete(notifyId);
			logger.setLevel(Logger.Level.INFO);
			logger.setResult(notifyId);
		} catch (TimiException e) {
			logger.setLevel(Logger.Level.WARN);
			logger.setException(e.getMessage());
			throw e;
		} catch (Exception e) {
			logger.setLevel(Logger.Level.ERROR);
			logger.setException(TimiJava.serializeThrowable(e));
			log.error("删除通知失败", e);
			throw new TimiException(TimiCode.ERROR, "删除通知失败", e);
		} finally {
			loggerService.create(logger);
		}
	}

	@Transactional("timiServerTransactionManager")
	@Override
	public void cancel(String notifyId) {
		// Unlike create and delete, cancel writes no audit log entry.
		TimiException.required(notifyId, "未找到通知 ID");
		TimiException.required(get(notifyId), "未找到通知");
		boolean canceled = false;
		// Only details not already REMINDED or CANCEL are changed; a null msgType is guarded, so
		// such a detail is still marked canceled without touching a queue.
		for (NotifyDetail detail : detailService.listByNotifyId(notifyId)) {
			if (detail.getStatus() != NotifyDetail.Status.REMINDED && detail.getStatus() != NotifyDetail.Status.CANCEL) {
				if (detail.getMsgType() != null && detail.getMsgType().isQueue()) {
					detail.getMsgType().getService().destroyQueue(detail);
				}
				detail.setStatus(NotifyDetail.Status.CANCEL);
				detail.setResultDesc("通知已取消");
				detailService.update(detail);
				canceled = true;
			}
		}
		// If there were no details, or every one was already REMINDED or CANCEL, the call fails so
		// the caller learns that nothing was canceled.
		if (!canceled) {
			throw new TimiException(TimiCode.RESULT_BAD, "通知没有可取消的通知详情");
		}
	}
}
