// Stands in for the separate notify service that 004_notify (NotifyService, SmsNotifyService) calls over HTTP: the /sdk/*
// routes of com.synetro.ms.notify.bean.API on a local port, checking the Token header, with notifications, their details
// and SMS captchas kept in memory, answering in the Response envelope {code, message, data} that TimiRequest reads.
// It sends no SMS: the captcha a phone number would receive is printed and kept for receivedCaptcha(phone).
// Run: java -cp <classpath of 004_notify> stubs.notify.NotifyServer [port] [token]
package stubs.notify;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.quameria.java.bean.Response;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class NotifyServer {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final String token;
    /** notifications and details by id, in creation order */
    private final Map<String, ObjectNode> notifyMap = new LinkedHashMap<>();
    private final Map<String, ObjectNode> detailMap = new LinkedHashMap<>();
    /** the open captcha of each SMS detail */
    private final Map<String, String> captchaMap = new HashMap<>();
    /** the last captcha each phone number received */
    private final Map<String, String> inbox = new HashMap<>();
    private long captchaTTL = 5 * 60 * 1000;

    private NotifyServer(int port, String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sdk/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        NotifyServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8091, args.length > 1 ? args[1] : "notify");
        System.out.println("notify stand-in on " + server.getHost());
    }

    /** port 0 takes a free port */
    public static NotifyServer start(int port, String token) throws IOException {
        return new NotifyServer(port, token);
    }

    /** the base URL for AbstractServiceConfig.host */
    public String getHost() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String receivedCaptcha(String phone) {
        return inbox.get(phone);
    }

    public void setCaptchaTTL(long ms) {
        captchaTTL = ms;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Response<Object> response;
        try (exchange) {
            try {
                if (!token.equals(exchange.getRequestHeaders().getFirst("Token"))) {
                    throw new TimiException(TimiCode.PERMISSION_ERROR, "invalid token");
                }
                byte[] body = exchange.getRequestBody().readAllBytes();
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                response = new Response<>(TimiCode.SUCCESS, route(exchange.getRequestURI().getPath(), query,
                        body.length == 0 ? JSON.createObjectNode() : (ObjectNode) JSON.readTree(body)));
            } catch (TimiException e) {
                response = new Response<>(e.getCode());
                response.setMessage(e.getMessage());
            } catch (Exception e) {
                response = new Response<>(TimiCode.ERROR);
                response.setMessage(e.toString());
            }
            byte[] out = JSON.writeValueAsBytes(response);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
        }
    }

    private Object route(String path, Map<String, String> query, ObjectNode body) {
        return switch (path) {
            case "/sdk/create" -> create(body);
            case "/sdk/update" -> merge(find(notifyMap, body.path("id").asText(null)), body);
            case "/sdk/delete" -> {
                String id = find(notifyMap, query.get("notifyId")).get("id").asText();
                notifyMap.remove(id);
                detailMap.values().removeIf(d -> id.equals(d.path("notifyId").asText()));
                captchaMap.keySet().retainAll(detailMap.keySet());
                yield null;
            }
            case "/sdk/detail" -> {
                ObjectNode notify = find(notifyMap, query.get("notifyId")).deepCopy();
                notify.putArray("detailList").addAll(detailMap.values().stream()
                        .filter(d -> notify.get("id").equals(d.get("notifyId"))).toList());
                yield notify;
            }
            case "/sdk/list" -> {
                long index = body.path("index").asLong(0), size = body.path("size").asLong(10);
                ObjectNode page = JSON.createObjectNode().put("total", notifyMap.size());
                page.putArray("list").addAll(notifyMap.values().stream().skip(index * size).limit(size).toList());
                yield page;
            }
            case "/sdk/detail/create" -> detailCreate(body);
            case "/sdk/detail/update" -> merge(find(detailMap, body.path("id").asText(null)), body);
            case "/sdk/detail/delete" -> {
                captchaMap.remove(query.get("detailId"));
                yield detailMap.remove(find(detailMap, query.get("detailId")).get("id").asText());
            }
            case "/sdk/detail/requeue" -> find(detailMap, query.get("detailId")).put("status", "WAITING");
            case "/sdk/sms/captcha/create" -> captchaCreate(body);
            case "/sdk/sms/captcha/verify" -> captchaVerify(body);
            default -> throw new TimiException(TimiCode.REQUEST_BAD, "no route " + path);
        };
    }

    /** keeps the notification (a given id, else a new one) and the details of its detailList */
    private ObjectNode create(ObjectNode notify) {
        JsonNode detailList = notify.remove("detailList");
        keep(notifyMap, notify);
        if (detailList != null) {
            detailList.forEach(d -> detailCreate(((ObjectNode) d).put("notifyId", notify.get("id").asText())));
        }
        return notify;
    }

    private ObjectNode detailCreate(ObjectNode detail) {
        find(notifyMap, detail.path("notifyId").asText(null));
        if (!detail.hasNonNull("status")) {
            detail.put("status", "WAITING");
        }
        if (!detail.hasNonNull("retry")) {
            detail.put("retry", 0);
        }
        return keep(detailMap, detail);
    }

    /** sends (to the inbox) a 6-digit captcha to the sendTo phone of the notification's first detail; gives the detail id */
    private String captchaCreate(ObjectNode notify) {
        JsonNode sms = notify.path("detailList").path(0);
        TimiException.required(sms.path("sendTo").asText(null), "detailList[0].sendTo (phone number) missing");
        create(notify);
        String code = "%06d".formatted(RANDOM.nextInt(1_000_000));
        long now = System.currentTimeMillis();
        ((ObjectNode) sms).put("msgType", "SMS").put("status", "REMINDED").put("sendAt", now).put("timeoutAt", now + captchaTTL);
        captchaMap.put(sms.get("id").asText(), code);
        inbox.put(sms.get("sendTo").asText(), code);
        System.out.println("notify stand-in: SMS captcha " + code + " to " + sms.get("sendTo").asText());
        return sms.get("id").asText();
    }

    /** a right code within its time gives the SMS detail (once); a wrong or expired one is refused */
    private ObjectNode captchaVerify(ObjectNode request) {
        ObjectNode detail = find(detailMap, request.path("detailId").asText(null));
        String code = captchaMap.get(detail.get("id").asText());
        TimiException.requiredTrue(code != null, "no open captcha for this detail");
        long now = System.currentTimeMillis();
        if (detail.path("timeoutAt").asLong() < now) {
            captchaMap.remove(detail.get("id").asText());
            detail.put("status", "TIMEOUT");
            throw new TimiException(TimiCode.RESULT_TIMEOUT, "captcha expired");
        }
        TimiException.requiredTrue(code.equals(request.path("captcha").asText()), "wrong captcha");
        captchaMap.remove(detail.get("id").asText());
        return detail.put("readAt", now);
    }

    private static ObjectNode keep(Map<String, ObjectNode> map, ObjectNode node) {
        if (!node.hasNonNull("id")) {
            node.put("id", UUID.randomUUID().toString().replace("-", ""));
        }
        node.put("createdAt", System.currentTimeMillis());
        map.put(node.get("id").asText(), node);
        return node;
    }

    /** sets the non-null fields of the update (not id, createdAt, detailList) */
    private static ObjectNode merge(ObjectNode target, ObjectNode update) {
        update.remove(List.of("id", "createdAt", "detailList"));
        update.properties().stream().filter(e -> !e.getValue().isNull()).forEach(e -> target.set(e.getKey(), e.getValue()));
        return target;
    }

    private static ObjectNode find(Map<String, ObjectNode> map, String id) {
        ObjectNode node = id == null ? null : map.get(id);
        if (node == null) {
            throw new TimiException(TimiCode.RESULT_NULL, "not found: " + id);
        }
        return node;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> map = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }
}
