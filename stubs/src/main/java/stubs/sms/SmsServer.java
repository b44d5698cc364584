// Stands in for the Tencent Cloud SMS service (sms.tencentcloudapi.com, API 2021-01-11): only the SendSms call
// that the served SDK (tencentcloud-sdk-java-sms) makes with a GET request and an HmacSHA256 (v1) signature.
// Run: java -cp <classpath of stubs> stubs.sms.SmsServer PORT SECRET_ID SECRET_KEY
package stubs.sms;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Checks the request signature with the secret key of the given secret id, then answers one send status per
 * phone number: "Ok" for a mainland mobile number, an error code otherwise. Accepted messages are kept in
 * {@link #sent()} and printed.
 */
public class SmsServer implements AutoCloseable {

    /** One accepted message */
    public record Sms(String phoneNumber, String appId, String signName, String templateId, List<String> params) {}

    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer server;
    private final String secretId;
    private final String secretKey;
    private final List<Sms> sent = new CopyOnWriteArrayList<>();

    public SmsServer(int port, String secretId, String secretKey) throws IOException {
        this.secretId = secretId;
        this.secretKey = secretKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public List<Sms> sent() {
        return sent;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if ("POST".equals(exchange.getRequestMethod())) {
            query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> params = new TreeMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int i = pair.indexOf('=');
            params.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        Map<String, Object> response = new LinkedHashMap<>();
        String error = check(exchange, params);
        if (error != null) {
            response.put("Error", Map.of("Code", error, "Message", error));
        } else {
            List<Map<String, Object>> statusSet = new ArrayList<>();
            for (String phone : list(params, "PhoneNumberSet")) {
                // Only mainland mobile numbers of this form succeed here, with or without a
                // leading 86 or +86, while the real service also sends to international numbers
                // given as + and a country code.
                boolean valid = phone.matches("^(\\+?86)?1[3-9]\\d{9}$");
                if (valid) {
                    // SmsSdkAppId, SignName and TemplateId are stored as given without any check,
                    // whereas the real service rejects an unknown app, an unapproved signature or
                    // a template that is not approved.
                    Sms sms = new Sms(phone, params.get("SmsSdkAppId"), params.get("SignName"), params.get("TemplateId"), list(params, "TemplateParamSet"));
                    sent.add(sms);
                    System.out.println("SMS stand-in: " + sms);
                }
                Map<String, Object> status = new LinkedHashMap<>();
                status.put("SerialNo", valid ? UUID.randomUUID().toString() : "");
                status.put("PhoneNumber", phone);
                status.put("Fee", valid ? 1 : 0);
                status.put("SessionContext", "");
                status.put("Code", valid ? "Ok" : "InvalidParameterValue.IncorrectPhoneNumber");
                status.put("Message", valid ? "send success" : "incorrect phone number");
                status.put("IsoCode", valid ? "CN" : "");
                statusSet.add(status);
            }
            response.put("SendStatusSet", statusSet);
        }
        response.put("RequestId", UUID.randomUUID().toString());
        byte[] body = JSON.writeValueAsBytes(Map.of("Response", response));
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** The error code of a request that is not a well signed SendSms call, else null */
    private String check(HttpExchange exchange, Map<String, String> params) {
        if (!"SendSms".equals(params.get("Action"))) {
            return "InvalidAction";
        }
        // Only SecretId and Signature are checked; Timestamp and Nonce are ignored, so a request
        // with an old or repeated Timestamp and Nonce still passes, while the real service rejects
        // a Timestamp too far from its clock.
        if (!secretId.equals(params.get("SecretId"))) {
            return "AuthFailure.SecretIdNotFound";
        }
        String signature = params.remove("Signature");
        String canonical = params.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
        String host = exchange.getRequestHeaders().getFirst("Host");
        String text = exchange.getRequestMethod() + host + exchange.getRequestURI().getPath() + "?" + canonical;
        try {
            Mac mac = Mac.getInstance(params.getOrDefault("SignatureMethod", "HmacSHA1"));
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), mac.getAlgorithm()));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
            return expected.equals(signature) ? null : "AuthFailure.SignatureFailure";
        } catch (Exception e) {
            return "AuthFailure.SignatureFailure";
        }
    }

    /** Values of a list parameter (NAME.0, NAME.1, ...) */
    private static List<String> list(Map<String, String> params, String name) {
        List<String> values = new ArrayList<>();
        for (int i = 0; params.containsKey(name + "." + i); i++) {
            values.add(params.get(name + "." + i));
        }
        return values;
    }

    public static void main(String[] args) throws IOException {
        SmsServer server = new SmsServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("SMS stand-in on port " + server.port());
    }
}
