package com.quameria.api.modules.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.quameria.api.ApiTestBase;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Raw, multipart and byte requests of the common module's tests.
 */
public abstract class CommonTestBase extends ApiTestBase {

    /** POSTs a raw text body; returns the envelope's data after asserting success */
    protected JsonNode raw(String path, String token, String body) throws Exception {
        JsonNode result = JSON.readTree(exchange("POST", path, token, randomIp(), "text/plain", body.getBytes(StandardCharsets.UTF_8)).body());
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
        return JSON.readTree(exchange("POST", path, null, ip, "multipart/form-data; boundary=" + boundary, body.toByteArray()).body());
    }

    /** GETs the path as bytes */
    protected HttpResponse<byte[]> bytes(String path) {
        return exchange("GET", path, null, randomIp(), null, null);
    }
}
