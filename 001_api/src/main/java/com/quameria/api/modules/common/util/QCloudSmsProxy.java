/*
 * Sends template SMS through the Tencent Cloud SMS SDK, using the app ID, sign name, credentials,
 * protocol and endpoint from NotifyQueueConfig. Both send overloads end in the list form. That
 * form builds a fresh SmsClient on each call and submits one SendSmsRequest covering every number
 * in the list.
 */
package com.quameria.api.modules.common.util;

import com.quameria.api.modules.common.config.NotifyQueueConfig;
import com.tencentcloudapi.common.Credential;
import com.tencentcloudapi.common.exception.TencentCloudSDKException;
import com.tencentcloudapi.common.profile.ClientProfile;
import com.tencentcloudapi.common.profile.HttpProfile;
import com.tencentcloudapi.sms.v20210111.SmsClient;
import com.tencentcloudapi.sms.v20210111.models.SendSmsRequest;
import com.tencentcloudapi.sms.v20210111.models.SendSmsResponse;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * <p>ProjectName:    api</p>
 * <p>Description:    腾讯云短信</p>
 *
 */
@Component
@RequiredArgsConstructor
public class QCloudSmsProxy {

    private final NotifyQueueConfig config;

    /**
     * <p>单个调用</p>
     * <p>跟 {@link QCloudSmsProxy#send(List, String, String[])} 一样只是少了包装成 List</p>
     *
     * @param mobilePhone 手机号码
     * @param templateId  模板 ID
     * @param args        模板参数
     * @return 响应
     * @throws TencentCloudSDKException 腾讯 SDK 异常
     */
    public SendSmsResponse send(String mobilePhone, String templateId, String[] args) throws TencentCloudSDKException {
        // List.of throws NullPointerException for a null phone number, before any client is built.
        return send(List.of(mobilePhone), templateId, args);
    }

    /**
     * <p>批量发送</p>
     *
     * @param mobilePhoneList 手机号码列表
     * @param templateId      模板 ID
     * @param args            模板参数
     * @return 响应
     * @throws TencentCloudSDKException 腾讯 SDK 异常
     */
    public SendSmsResponse send(List<String> mobilePhoneList, String templateId, String[] args) throws TencentCloudSDKException {
        SmsClient client = createSmsClient();
        NotifyQueueConfig.Sms sms = config.getSms();

        SendSmsRequest req = new SendSmsRequest();
        // App ID and sign name are trimmed, so stray whitespace in config does not reach the
        // request.
        req.setSmsSdkAppId(sms.getAppId().trim());
        req.setSignName(sms.getSign().trim());
        req.setTemplateId(templateId);
        req.setTemplateParamSet(args);
        req.setPhoneNumberSet(mobilePhoneList.toArray(new String[0]));

        return client.SendSms(req);
    }

    private SmsClient createSmsClient() {
        NotifyQueueConfig.Sms sms = config.getSms();

        // Secret ID and key are trimmed too; a missing value fails here with NullPointerException.
        Credential cred = new Credential(sms.getSecretId().trim(), sms.getSecretKey().trim());
        HttpProfile httpProfile = new HttpProfile();
        // Requests go out as GET, with connect, write and read timeouts of 10 each, and are signed
        // with HmacSHA256.
        httpProfile.setReqMethod("GET");
        httpProfile.setConnTimeout(10);
        httpProfile.setWriteTimeout(10);
        httpProfile.setReadTimeout(10);
        httpProfile.setProtocol(sms.getProtocol());
        httpProfile.setEndpoint(sms.getEndpoint());

        ClientProfile clientProfile = new ClientProfile();
        clientProfile.setSignMethod("HmacSHA256");
        clientProfile.setHttpProfile(httpProfile);

        // The region is fixed to ap-guangzhou regardless of config; only the protocol and endpoint
        // come from settings.
        return new SmsClient(cred, "ap-guangzhou", clientProfile);
    }
}
