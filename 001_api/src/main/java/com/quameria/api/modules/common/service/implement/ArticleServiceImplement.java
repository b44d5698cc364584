/*
 * Saves articles through the generic entity service. Each create and update also replaces the
 * article's attachments under the ARTICLE business type and writes one audit Logger record. The
 * level shows the outcome: INFO with the article id on success, WARN with the message for a
 * TimiException, which is rethrown unchanged, and ERROR with the serialized stack for any other
 * exception. That other exception is wrapped in a TimiException with code ERROR.
 */
package com.quameria.api.modules.common.service.implement;

import com.quameria.api.modules.common.entity.Article;
import com.quameria.api.modules.common.entity.Attachment;
import com.quameria.api.modules.common.mapper.ArticleMapper;
import com.quameria.api.modules.common.service.ArticleService;
import com.quameria.api.modules.common.service.AttachmentService;
import com.quameria.api.modules.system.entity.Logger;
import com.quameria.api.modules.system.service.LoggerService;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * 文章服务实现类
 */
@Slf4j
@Service
@AllArgsConstructor
public class ArticleServiceImplement extends AbstractEntityService<Article, String> implements ArticleService {

    private final LoggerService loggerService;
    private final AttachmentService attachmentService;

    /**
     * Returned by mapper(), so the inherited CRUD methods act on article rows.
     */
    private final ArticleMapper mapper;

    @Override
    protected BaseMapper<Article, String> mapper() {
        return mapper;
    }

    @Override
    public void create(Article dto) {
        Logger logger = new Logger(Logger.Module.COMMON, "COMMON_ARTICLE_CREATE");
        try {
            super.create(dto);
            // Runs after super.create because the attachments are keyed by the id read from dto at
            // that point. A failure here is logged and thrown, but nothing in this method undoes
            // the article already saved.
            attachmentService.updateByBizId(Attachment.BizType.ARTICLE, dto.getId(), dto.getAttachmentList());
            logger.setLevel(Logger.Level.INFO);
            logger.setResult(dto.getId());
        } catch (TimiException e) {
            // A TimiException is treated as an expected business failure: it keeps its message and
            // propagates unchanged.
            logger.setLevel(Logger.Level.WARN);
            logger.setException(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.setLevel(Logger.Level.ERROR);
            logger.setException(TimiJava.serializeThrowable(e));
            log.error("create article error", e);
            throw new TimiException(TimiCode.ERROR, "create article error", e);
        } finally {
            // Written in finally, so every call leaves one log record. If this write throws, its
            // exception replaces the one already in flight.
            loggerService.create(logger);
        }
    }

    @Override
    public void update(Article dto) {
        Logger logger = new Logger(Logger.Module.COMMON, "COMMON_ARTICLE_UPDATE");
        try {
            super.update(dto);
            // Uses the same ARTICLE key as create, so an update replaces the set that create
            // stored.
            attachmentService.updateByBizId(Attachment.BizType.ARTICLE, dto.getId(), dto.getAttachmentList());
            logger.setLevel(Logger.Level.INFO);
            logger.setResult(dto.getId());
        } catch (TimiException e) {
            logger.setLevel(Logger.Level.WARN);
            logger.setException(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.setLevel(Logger.Level.ERROR);
            logger.setException(TimiJava.serializeThrowable(e));
            log.error("update article error", e);
            // The original exception is kept as the cause, while callers see a TimiException with
            // code ERROR.
            throw new TimiException(TimiCode.ERROR, "update article error", e);
        } finally {
            loggerService.create(logger);
        }
    }
}
