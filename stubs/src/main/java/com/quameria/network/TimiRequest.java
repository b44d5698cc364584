// Stands in for the maker's com.quameria.network.TimiRequest: an HTTP request (httpclient5 fluent) whose JSON answer is the
// Response envelope {code, message, data}.
package com.quameria.network;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.apache.hc.client5.http.fluent.Content;
import org.apache.hc.client5.http.fluent.Request;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.util.Timeout;

public class TimiRequest {

    protected static final ObjectMapper JSON = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    protected final Request request;

    protected TimiRequest(Request request) {
        this.request = request;
    }

    public TimiRequest timeout(long ms) {
        request.connectTimeout(Timeout.ofMilliseconds(ms)).responseTimeout(Timeout.ofMilliseconds(ms));
        return this;
    }

    public TimiRequest header(String key, String value) {
        request.setHeader(key, value);
        return this;
    }

    public TimiRequest token(String token) {
        return header("Token", token);
    }

    public TimiRequest language(String langHeader) {
        return header("Accept-Language", langHeader);
    }

    /** the object as a JSON body */
    public TimiRequest body(Object object) {
        try {
            request.bodyByteArray(JSON.writeValueAsBytes(object), ContentType.APPLICATION_JSON);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    public TimiRequest bodyEntity(HttpEntity entity) {
        request.body(entity);
        return this;
    }

    /** the raw answer text, in its declared charset or else UTF-8 (an HTTP error status throws) */
    public String asString() throws IOException {
        Content content = request.execute().returnContent();
        return content.asString(content.getType().getCharset() == null ? StandardCharsets.UTF_8 : content.getType().getCharset());
    }

    /** sends the request; an error answer (code above 30000) throws IOException with its message; gives the data node */
    public JsonNode execute() throws IOException {
        JsonNode root = JSON.readTree(request.execute().returnContent().asBytes());
        int code = root.path("code").asInt();
        if (30000 < code) {
            throw new IOException("%s %s".formatted(code, root.path("message").asText()));
        }
        return root.path("data");
    }

    public <T> T resultAs(Class<T> type) throws IOException {
        JsonNode data = execute();
        if (type == String.class && !data.isTextual()) {
            return type.cast(data.isMissingNode() || data.isNull() ? null : data.toString());
        }
        return JSON.treeToValue(data, type);
    }

    public <T> T resultAs(TypeReference<T> type) throws IOException {
        return JSON.readerFor(type).readValue(execute());
    }
}
