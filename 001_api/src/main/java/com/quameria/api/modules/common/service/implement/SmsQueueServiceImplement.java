/*
 * Supplies AbstractQueueService with the SMS part of the notify queue config, the SMS queue
 * mapper, a recipient check and the send step. createQueue stores one SmsQueue row built from a
 * detail. doSend turns a row into one SMS request and raises a TimiException unless the first
 * returned status is ok.
 */
package com.quameria.api.modules.common.service.implement;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameria.api.modules.common.config.NotifyQueueConfig;
import com.quameria.api.modules.common.entity.NotifyDetail;
import com.quameria.api.modules.common.entity.SmsQueue;
import com.quameria.api.modules.common.mapper.BaseQueueMapper;
import com.quameria.api.modules.common.mapper.SmsQueueMapper;
import com.quameria.api.modules.common.service.SmsQueueService;
import com.quameria.api.modules.common.util.QCloudSmsProxy;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.utils.Regex;
import com.tencentcloudapi.sms.v20210111.models.SendSmsResponse;
import com.tencentcloudapi.sms.v20210111.models.SendStatus;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@RequiredArgsConstructor
@Service
public class SmsQueueServiceImplement extends AbstractQueueService<SmsQueue, NotifyQueueConfig.Sms> implements SmsQueueService {

	private final NotifyQueueConfig config;
	private final ObjectMapper jackson;
	private final QCloudSmsProxy smsProxy;
	private final SmsQueueMapper mapper;

	@Override
	protected NotifyQueueConfig.Sms config() {
		return config.getSms();
	}

	@Override
	protected BaseQueueMapper<SmsQueue> mapper() {
		return mapper;
	}

	@Override
	protected void validateSendTo(String sendTo) {
		// The target must be exactly 11 digits: a 1, then a digit from 3 to 9, then nine more
		// digits; 10 or 12 digits, or a second digit of 0 to 2, fail.
		TimiException.requiredTrue(Regex.isMatch("^1[3-9]\\d{9}$", sendTo), "发送目标不是手机号");
	}

	@Override
	public void createQueue(NotifyDetail detail) {
		mapper.insert(new SmsQueue(detail));
	}

	@Override
	protected void doSend(SmsQueue queue) {
		try {
			String[] args = new String[0];
			// Null or blank args send no template parameters; otherwise args must be a JSON array,
			// so ["1234","5"] becomes two string parameters.
			if (queue.getArgs() != null && !queue.getArgs().isBlank()) {
				JsonNode argsNode = jackson.readTree(queue.getArgs());
				TimiException.requiredTrue(argsNode != null && argsNode.isArray(), "短信参数必须是数组");
				args = jackson.treeToValue(argsNode, String[].class);
			}
			SendSmsResponse response = smsProxy.send(queue.getSendTo(), queue.getTemplateId(), args);
			TimiException.required(response, "未找到短信响应");
			SendStatus[] statusSet = response.getSendStatusSet();
			TimiException.requiredTrue(statusSet != null && 0 < statusSet.length, "短信响应为空");
			// Only the first status is checked, case-insensitively; on failure the whole response,
			// serialized as JSON, becomes the error message.
			if (!"ok".equalsIgnoreCase(statusSet[0].getCode())) {
				throw new TimiException(TimiCode.ERROR, jackson.writeValueAsString(response));
			}
		} catch (TimiException e) {
			throw e;
		} catch (Exception e) {
			throw new TimiException(TimiCode.ERROR, "短信发送失败", e);
		}
	}
}
