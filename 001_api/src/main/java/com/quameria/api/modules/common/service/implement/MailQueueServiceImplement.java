/*
 * Stores mail notifications in the queue table and sends them as plain-text messages through
 * JavaMailSender. createQueue fills in the configured default sender, and doSend checks the sender
 * and subject before building a SimpleMailMessage whose body is the queued data.
 */
package com.quameria.api.modules.common.service.implement;

import com.quameria.api.modules.common.config.NotifyQueueConfig;
import com.quameria.api.modules.common.entity.MailQueue;
import com.quameria.api.modules.common.entity.NotifyDetail;
import com.quameria.api.modules.common.mapper.BaseQueueMapper;
import com.quameria.api.modules.common.mapper.MailQueueMapper;
import com.quameria.api.modules.common.service.MailQueueService;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.utils.Regex;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.stereotype.Service;

/**
 * {@link MailQueueService}
 *
 * @see com.quameria.api
 */
@Slf4j
@Service
@AllArgsConstructor
public class MailQueueServiceImplement extends AbstractQueueService<MailQueue, NotifyQueueConfig.Mail> implements MailQueueService {

    private final NotifyQueueConfig config;
    private final JavaMailSender mailSender;
    private final MailQueueMapper mapper;

    @Override
    protected NotifyQueueConfig.Mail config() {
        // Returns only the mail section of the shared notification configuration.
        return config.getMail();
    }

    @Override
    protected BaseQueueMapper<MailQueue> mapper() {
        return mapper;
    }

    @Override
    protected void validateSendTo(String sendTo) {
        TimiException.requiredTrue(Regex.isMatch("^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}$", sendTo), "发送目标不是有效邮箱");
    }

    @Override
    public void createQueue(NotifyDetail detail) {
        MailQueue queue = new MailQueue(detail);
        // defaultIfEmpty replaces a missing or empty sender with the configured default before the
        // row is stored.
        queue.setSendFrom(TimiJava.defaultIfEmpty(queue.getSendFrom(), config.getMail().getDefaultFrom()));
        mapper.insert(queue);
    }

    @Override
    protected void doSend(MailQueue queue) {
        // Both checks run before the message is built, so an incomplete row fails with a
        // TimiException and nothing is sent.
        TimiException.required(queue.getSendFrom(), "邮件发送来源不能为空");
        TimiException.required(queue.getSubject(), "邮件标题不能为空");

        SimpleMailMessage message = new SimpleMailMessage();
        message.setFrom(queue.getSendFrom());
        message.setTo(queue.getSendTo());
        message.setSubject(queue.getSubject());
        // The queued data becomes the plain-text body unchanged.
        message.setText(queue.getData());
        // Any exception from the mail sender propagates, so the success log below is reached only
        // after send returns.
        mailSender.send(message);
        log.info("邮件发送成功，目标：{}", queue.getSendTo());
    }
}
