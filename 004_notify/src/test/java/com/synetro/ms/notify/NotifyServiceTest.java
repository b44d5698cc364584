/*
 * Runs NotifyService and SmsNotifyService over HTTP against a NotifyServer started fresh for each
 * test and stopped after it. Both services get the same anonymous config for both constructor
 * arguments, pointing at the server's host with a fixed token. The tests cover notification CRUD
 * with paging, detail create, update, requeue and delete, and the SMS captcha flow, where the
 * server reveals the code it sent.
 */
package com.synetro.ms.notify;

import com.synetro.ms.notify.bean.Notify;
import com.synetro.ms.notify.bean.NotifyDetail;
import com.synetro.ms.notify.vo.sms.CaptchaVerifyReq;
import com.synetro.service.AbstractServiceConfig;
import com.synetro.service.sdk.bean.Page;
import com.synetro.service.sdk.bean.PageResult;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.notify.NotifyServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * NotifyService and SmsNotifyService against the notify stand-in of stubs/.
 */
class NotifyServiceTest {

    private NotifyServer server;
    private NotifyService notifyService;
    private SmsNotifyService smsNotifyService;

    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the system pick a free port, and getHost reports the address to call.
        server = NotifyServer.start(0, "test-token");
        // AbstractServiceConfig has no abstract methods, so an empty anonymous subclass is enough
        // to make one.
        AbstractServiceConfig config = new AbstractServiceConfig() {};
        config.setHost(server.getHost());
        config.setToken("test-token");
        notifyService = new NotifyService(config, config);
        smsNotifyService = new SmsNotifyService(config, config);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private Notify notify(String id, String bizType, NotifyDetail... details) {
        Notify notify = new Notify();
        notify.setId(id);
        notify.setBizType(bizType);
        notify.setDetailList(List.of(details));
        return notify;
    }

    @Test
    void notifyCreateUpdateDetailListDelete() throws IOException {
        for (String id : List.of("n0", "n1", "n2")) {
            notifyService.create(notify(id, "TEST"));
        }
        notifyService.update(notify("n1", "CHANGED"));
        assertEquals("CHANGED", notifyService.detail("n1").getBizType());

        // Page(1, 2) is the second page of size 2, so of the three notifications only n2 is on it.
        PageResult<Notify> page = notifyService.list(new Page<>(1, 2));
        assertEquals(3, page.getTotal());
        assertEquals(List.of("n2"), page.getList().stream().map(Notify::getId).toList());

        notifyService.delete("n1");
        // A missing notification reaches the caller as IOException.
        assertThrows(IOException.class, () -> notifyService.detail("n1"));
        // Page 0 of size 10 covers every remaining row, so the total is 2 after n1 is deleted.
        assertEquals(2, notifyService.list(new Page<>(0, 10)).getTotal());
    }

    @Test
    void detailCreateUpdateRequeueDelete() throws IOException {
        notifyService.create(notify("n", "TEST"));
        NotifyDetail detail = new NotifyDetail();
        detail.setId("d");
        detail.setNotifyId("n");
        detail.setSendTo("someone@example.com");
        notifyService.detailCreate(detail);

        detail.setStatus("FAIL");
        notifyService.detailUpdate(detail);
        // Details are read back through the parent notification's detailList.
        assertEquals("FAIL", notifyService.detail("n").getDetailList().getFirst().getStatus());

        notifyService.detailRequeue("d");
        NotifyDetail requeued = notifyService.detail("n").getDetailList().getFirst();
        // Requeue sets status from FAIL back to WAITING and keeps the recipient.
        assertEquals("WAITING", requeued.getStatus());
        assertEquals("someone@example.com", requeued.getSendTo());

        notifyService.detailDelete("d");
        assertEquals(List.of(), notifyService.detail("n").getDetailList());
    }

    @Test
    void smsCaptchaCreateVerify() throws IOException {
        NotifyDetail sms = new NotifyDetail();
        sms.setSendTo("13800000000");
        // The notification has no id; captchaCreate returns the id of the detail, which
        // verification needs.
        String detailId = smsNotifyService.captchaCreate(notify(null, "LOGIN", sms));
        // The server records each code it sends by number, so the test can read the real captcha.
        String captcha = server.receivedCaptcha("13800000000");

        CaptchaVerifyReq request = new CaptchaVerifyReq();
        request.setDetailId(detailId);
        // Appending a digit makes the code wrong, and verification fails with IOException.
        request.setCaptcha(captcha + "0");
        assertThrows(IOException.class, () -> smsNotifyService.captchaVerify(request));

        request.setCaptcha(captcha);
        // A correct code returns the verified detail, which carries the phone number.
        assertEquals("13800000000", smsNotifyService.captchaVerify(request).getSendTo());
        // a code verifies once
        assertThrows(IOException.class, () -> smsNotifyService.captchaVerify(request));
    }
}
