/*
 * Manages feedback whose content and reply text are stored as articles through ArticleService,
 * while the feedback row keeps only their ids. get joins those articles back in, and update and
 * delete both start from that joined copy. create, update and delete each run in one transaction
 * on timiServerTransactionManager. Each of them builds a Logger record before its try block and
 * saves it in finally. The record is INFO on success, WARN with the message for a TimiException,
 * and ERROR with the serialized throwable for anything else, which is also wrapped in a
 * TimiException with TimiCode.ERROR.
 */
package com.quameria.api.modules.common.service.implement;

import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.common.entity.Feedback;
import com.quameria.api.modules.common.mapper.FeedbackMapper;
import com.quameria.api.modules.common.service.ArticleService;
import com.quameria.api.modules.common.service.AttachmentService;
import com.quameria.api.modules.common.service.FeedbackService;
import com.quameria.api.modules.system.entity.Logger;
import com.quameria.api.modules.system.service.LoggerService;
import com.quameria.api.modules.user.service.UserLoginService;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;
import com.quameria.utils.Time;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * {@link FeedbackService}
 *
 * @see com.quameria.api
 */
@Slf4j
@Service
@AllArgsConstructor
public class FeedbackServiceImplement extends AbstractEntityService<Feedback, String> implements FeedbackService {

    private static final long ANONYMOUS_ATTACHMENT_MAX_SIZE = 500 * 1024;

    private final LoggerService loggerService;
    private final ArticleService articleService;
    private final UserLoginService userLoginService;
    private final AttachmentService attachmentService;

    private final FeedbackMapper mapper;

    @Override
    protected BaseMapper<Feedback, String> mapper() {
        return mapper;
    }

    /** The content and the reply come back from the articles that create and update store them in. */
    @Override
    public Feedback get(String id) {
        Feedback feedback = super.get(id);
        if (feedback != null) {
            // The content article is always loaded from contentId, which create sets before
            // inserting the row.
            feedback.setContent(articleService.get(feedback.getContentId()));
            // An empty responseId means no reply yet, so response stays null instead of asking the
            // article service for an empty id.
            feedback.setResponse(TimiJava.isEmpty(feedback.getResponseId()) ? null : articleService.get(feedback.getResponseId()));
        }
        return feedback;
    }

    @Override
    @Transactional("timiServerTransactionManager")
    public void create(Feedback feedback) {
        // The record is built before the try so the finally block can save it even when the first
        // check fails.
        Logger logger = new Logger(Logger.Module.COMMON, "COMMON_FEEDBACK_CREATE");
        try {
            TimiException.required(feedback, "未找到反馈");
            // The article is created first, and its id is read back from the content object so the
            // feedback row can reference it when it is inserted.
            articleService.create(feedback.getContent());
            feedback.setContentId(feedback.getContent().getId());

            // New feedback starts as PENDING unless the caller already set a status.
            feedback.setStatus(TimiJava.defaultIfNull(feedback.getStatus(), Feedback.Status.PENDING));
            super.create(feedback);

            logger.setLevel(Logger.Level.INFO);
            logger.setResult(feedback.getId());
        } catch (TimiException e) {
            logger.setLevel(Logger.Level.WARN);
            logger.setException(e.getMessage());
            // TimiExceptions are rethrown unchanged so the caller keeps the original code and
            // message, and only the message is logged.
            throw e;
        } catch (Exception e) {
            logger.setLevel(Logger.Level.ERROR);
            logger.setException(TimiJava.serializeThrowable(e));
            log.error("create feedback error", e);
            throw new TimiException(TimiCode.ERROR, "create feedback error", e);
        } finally {
            // Runs on both success and failure, so every attempt leaves a log record.
            loggerService.create(logger);
        }
    }

    @Override
    @Transactional("timiServerTransactionManager")
    public void update(Feedback feedback) {
        Logger logger = new Logger(Logger.Module.COMMON, "COMMON_FEEDBACK_UPDATE");
        try {
            TimiException.required(feedback, "未找到反馈");
            TimiException.required(feedback.getId(), "未找到反馈 ID");
            // Goes through this.get, so dbFeedback already holds the stored content and response
            // ids that the steps below rely on.
            Feedback dbFeedback = this.get(feedback.getId());
            TimiException.required(dbFeedback, "未找到反馈");
            // The content id is always taken from the stored row, so callers cannot point the
            // feedback at another article. Without content only the reply is changed.
            if (feedback.getContent() != null) {
                feedback.getContent().setId(dbFeedback.getContentId());

                // 修改反馈内容
                articleService.update(feedback.getContent());
            }

            // A null module keeps the stored one. For example, a request with only a reply leaves
            // the module as it was.
            dbFeedback.setModule(TimiJava.defaultIfNull(feedback.getModule(), dbFeedback.getModule()));

            if (TimiJava.isNotEmpty(feedback.getResponse())) {
                // The first reply creates an article and stamps respondedAt. Later replies
                // overwrite that same article, so respondedAt keeps the time of the first reply.
                if (TimiJava.isEmpty(dbFeedback.getResponseId())) {
                    // 回复
                    articleService.create(feedback.getResponse());
                    dbFeedback.setResponseId(feedback.getResponse().getId());
                    dbFeedback.setRespondedAt(Time.now());
                } else {
                    // 重新答复
                    feedback.getResponse().setId(dbFeedback.getResponseId());
                    articleService.update(feedback.getResponse());
                }

                // Both replying and re-replying mark the feedback REPLIED and record the current
                // login user as the responder.
                dbFeedback.setStatus(Feedback.Status.REPLIED);
                dbFeedback.setRespondedBy(userLoginService.getRequireLoginUserId());
            }

            // The stored copy is saved rather than the caller's object, so from the feedback
            // fields only module and the reply linkage are changed, and any status or ids the
            // caller sent are ignored.
            super.update(dbFeedback);

            logger.setLevel(Logger.Level.INFO);
            logger.setResult(feedback.getId());
        } catch (TimiException e) {
            logger.setLevel(Logger.Level.WARN);
            logger.setException(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.setLevel(Logger.Level.ERROR);
            logger.setException(TimiJava.serializeThrowable(e));
            log.error("修改反馈失败", e);
            throw new TimiException(TimiCode.ERROR, "修改反馈失败", e);
        } finally {
            loggerService.create(logger);
        }
    }

    @Override
    @Transactional("timiServerTransactionManager")
    public void delete(String id) {
        Logger logger = new Logger(Logger.Module.COMMON, "COMMON_FEEDBACK_DELETE");
        try {
            // Loaded through this.get to obtain the article ids before anything is removed.
            Feedback feedback = this.get(id);
            TimiException.required(feedback, "未找到反馈");

            // 删除反馈内容和回复内容
            articleService.delete(feedback.getContentId());
            // The content article always exists, while the reply article exists only after a first
            // reply.
            if (TimiJava.isNotEmpty(feedback.getResponseId())) {
                articleService.delete(feedback.getResponseId());
            }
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
            log.error("delete feedback error", e);
            throw new TimiException(TimiCode.ERROR, "delete feedback error", e);
        } finally {
            loggerService.create(logger);
        }
    }
}
