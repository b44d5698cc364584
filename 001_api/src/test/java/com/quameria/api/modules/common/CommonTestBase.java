package com.quameria.api.modules.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.util.GreenMail;
import com.quameria.api.ApiTestBase;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import stubs.mail.MailServer;
import stubs.sms.SmsServer;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The server of the common module's tests: as {@link ApiTestBase}, with the mail and SMS queues on (each
 * second) and pointed at the GreenMail SMTP stand-in and the SMS stand-in; plus raw, multipart and byte
 * requests.
 */
public abstract class CommonTestBase extends ApiTestBase {

    protected static final GreenMail MAIL = MailServer.start(freePort());
    protected static final SmsServer SMS = startSms();

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            MAIL.stop();
            SMS.close();
        }));
    }

    @DynamicPropertySource
    static void queues(DynamicPropertyRegistry registry) {
        registry.add("spring.mail.port", () -> MAIL.getSmtp().getPort());
        registry.add("notify.queue.mail.enable", () -> true);
        registry.add("notify.queue.mail.cron", () -> "* * * * * ?");
        registry.add("notify.queue.sms.enable", () -> true);
        registry.add("notify.queue.sms.cron", () -> "* * * * * ?");
        registry.add("notify.queue.sms.protocol", () -> "http://");
        registry.add("notify.queue.sms.endpoint", () -> "127.0.0.1:" + SMS.port());
        registry.add("notify.queue.sms.app-id", () -> "1400000000");
        registry.add("notify.queue.sms.sign", () -> "Timi");
        registry.add("notify.queue.sms.secret-id", () -> "test-id");
        registry.add("notify.queue.sms.secret-key", () -> "test-key");
    }

    private static SmsServer startSms() {
        try {
            return new SmsServer(0, "test-id", "test-key");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int freePort() {
        try (ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /** POSTs a raw text body; returns the envelope's data after asserting success */
    protected JsonNode raw(String path, String token, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(uri(path)).header("Token", token).header("X-Forwarded-For", randomIp())
                .header("Content-Type", "text/plain").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        JsonNode result = JSON.readTree(HTTP.send(request, HttpResponse.BodyHandlers.ofString()).body());
        assertEquals(20000, result.get("code").asInt(), result::toString);
        return result.get("data");
    }

    /** POSTs a multipart form (a value of byte[] is a file part); returns the envelope */
    protected JsonNode multipart(String path, String ip, Map<String, Object> form) throws Exception {
        String boundary = UUID.randomUUID().toString();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<String, Object> part : form.entrySet()) {
            boolean file = part.getValue() instanceof byte[];
            body.write(("--%s\r\nContent-Disposition: form-data; name=\"%s\"%s\r\n\r\n".formatted(boundary, part.getKey(),
                    file ? "; filename=\"%s.bin\"".formatted(part.getKey()) : "")).getBytes(StandardCharsets.UTF_8));
            body.write(file ? (byte[]) part.getValue() : part.getValue().toString().getBytes(StandardCharsets.UTF_8));
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.write("--%s--\r\n".formatted(boundary).getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(uri(path)).header("X-Forwarded-For", ip)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
        return JSON.readTree(HTTP.send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    /** GETs the path as bytes */
    protected HttpResponse<byte[]> bytes(String path) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(uri(path)).header("X-Forwarded-For", randomIp()).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private URI uri(String path) {
        return URI.create("http://127.0.0.1:" + port + path);
    }
}
