package com.quameria.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import com.icegreen.greenmail.util.GreenMail;
import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.FileSystemUtils;

import stubs.docker.DockerEngineServer;
import stubs.mail.MailServer;
import stubs.mirror.MirrorSourceServer;
import stubs.mongo.MongoServerLauncher;
import stubs.sms.SmsServer;
import stubs.ups.UpsMonitorServer;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Base of the API tests: the whole server on a random port (one context for all test classes), with the
 * machine's MariaDB (a database of its own per run, migrated by Flyway and dropped at exit) and Redis,
 * and the stand-ins on free ports: MongoDB, the mirror sources, Docker, UPS, mail and SMS; the file
 * manager works in a temporary folder. Settings are application_export.yml's. Each request carries a
 * random X-Forwarded-For, so the per-IP rate limit of one run never meets another's.
 */
@SpringBootTest(classes = TimiServerAPI.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.config.import=classpath:application_export.yml",
        "logging.config=classpath:logback-test.xml"
})
public abstract class ApiTestBase {

    /** the seeded key of the system API (setting SYSTEM/KEYS), sent on every /system/** request */
    protected static final String SYSTEM_KEY = "system-key";
    protected static final String DATABASE = "timi_test_" + UUID.randomUUID().toString().substring(0, 8);
    private static final String MARIADB = "jdbc:mariadb://127.0.0.1:3306/";
    private static final MongoServer MONGO = MongoServerLauncher.start("127.0.0.1", 0);
    protected static final MirrorSourceServer MIRROR_SOURCE;
    protected static final HttpServer DOCKER;
    protected static final HttpServer UPS;
    protected static final GreenMail MAIL;
    protected static final SmsServer SMS;
    /** the file manager's root */
    protected static final Path FILES;

    static {
        try {
            MIRROR_SOURCE = new MirrorSourceServer(0, Path.of("../stubs/mirror-source")).start();
            DOCKER = DockerEngineServer.start(0, null);
            UPS = UpsMonitorServer.start(0, null);
            SMS = new SmsServer(0, "test-id", "test-key");
            FILES = Files.createTempDirectory("system-files").toRealPath();
            int mailPort;
            try (ServerSocket free = new ServerSocket(0)) {
                mailPort = free.getLocalPort();
            }
            MAIL = MailServer.start(mailPort);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            MONGO.shutdownNow();
            MIRROR_SOURCE.stop();
            DOCKER.stop(0);
            UPS.stop(0);
            SMS.close();
            MAIL.stop();
            FileSystemUtils.deleteRecursively(FILES.toFile());
            try (Connection connection = DriverManager.getConnection(MARIADB, "root", "")) {
                connection.createStatement().execute("DROP DATABASE IF EXISTS `" + DATABASE + "`");
            } catch (Exception ignored) {
                // the database is gone already
            }
        }));
    }

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        registry.add("spring.datasource.timiserver.jdbc-url", () -> MARIADB + DATABASE + "?createDatabaseIfNotExist=true");
        for (String key : new String[]{"github-api", "github-url", "tuna-url", "fabric-maven"}) {
            registry.add("mirror." + key, MIRROR_SOURCE::base);
        }
        registry.add("spring.data.mongodb.uri", () -> "mongodb://127.0.0.1:" + MONGO.getLocalAddress().getPort() + "/" + DATABASE);
        registry.add("docker.engine.host", () -> "http://127.0.0.1:" + DOCKER.getAddress().getPort());
        registry.add("docker.engine.collect-rate-ms", () -> "500");
        registry.add("ups.status-url", () -> "http://127.0.0.1:" + UPS.getAddress().getPort() + "/ViewPower/workstatus/reqMonitorData");
        registry.add("system.file.base-path", FILES::toString);
        // the mail and SMS queues on, each second, pointed at the GreenMail SMTP stand-in and the SMS stand-in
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

    protected static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @LocalServerPort
    protected int port;

    @Autowired
    protected JdbcTemplate jdbc;

    /** POSTs the body as JSON (or nothing when null) and returns the response envelope {code, message, data} */
    protected JsonNode call(String path, String token, Object body) {
        return call(path, token, body, randomIp());
    }

    protected JsonNode call(String path, String token, Object body, String ip) {
        return send("POST", path, token, body, ip);
    }

    /** a GET request; returns the response envelope */
    protected JsonNode get(String path) {
        return send("GET", path, null, null, randomIp());
    }

    private JsonNode send(String method, String path, String token, Object body, String ip) {
        try {
            return JSON.readTree(exchange(method, path, token, ip, "application/json", body == null ? null : JSON.writeValueAsBytes(body)).body());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** sends the body's bytes as they are (none when null) and returns the raw response */
    protected HttpResponse<byte[]> exchange(String method, String path, String token, String ip, String contentType, byte[] body) {
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                    .header("X-Forwarded-For", ip)
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
            if (contentType != null) {
                request.header("Content-Type", contentType);
            }
            if (token != null) {
                request.header("Token", token);
            }
            if (path.startsWith("/system/")) {
                request.header("Key", SYSTEM_KEY);
            }
            return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** calls and asserts success; returns the envelope's data */
    protected JsonNode ok(String path, String token, Object body) {
        JsonNode result = call(path, token, body);
        assertEquals(20000, result.get("code").asInt(), result::toString);
        return result.get("data");
    }

    /** calls and asserts failure; returns the message */
    protected String fail(String path, String token, Object body) {
        JsonNode result = call(path, token, body);
        assertEquals(true, 30000 < result.get("code").asInt(), result::toString);
        return result.get("message").asText();
    }

    protected static String randomIp() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        return "10.%d.%d.%d".formatted(random.nextInt(256), random.nextInt(256), random.nextInt(1, 255));
    }

    /** a user name unique to this run */
    protected static String uniqueName() {
        return "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /** registers (captcha is not checked outside the prod profile) and returns the token */
    protected String register(String name, String password) {
        return ok("/user/register", null, Map.of("data", Map.of("name", name, "password", password))).get("token").asText();
    }

    protected String login(String user, String password) {
        return ok("/user/login", null, Map.of("data", Map.of("user", user, "password", password))).get("token").asText();
    }

    /** logs in as the builtin System user, whose password InitBuiltinUser wrote to the logger table */
    protected String systemToken() {
        String content = jdbc.queryForObject(
                "SELECT `content` FROM `logger` WHERE `operation` = 'INITIALIZE_SYSTEM_USER' ORDER BY `created_at` DESC LIMIT 1", String.class);
        return login("System", content.substring(content.lastIndexOf('：') + 1));
    }

    protected String id(String sql, Object... args) {
        return jdbc.queryForObject(sql, String.class, args);
    }
}
