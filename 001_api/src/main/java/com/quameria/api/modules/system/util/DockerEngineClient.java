package com.quameria.api.modules.system.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.UnixDomainSocketAddress;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Docker Engine API 客户端
 *
 */
@Slf4j
@Component
public class DockerEngineClient {

    private final String host;
    private final String apiVersion;
    /**
     * Per-request timeout, applied only on the HttpClient route; the socket route sets no timeout.
     */
    private final Duration timeout;
    private final ObjectMapper jackson;
    /**
     * Built once and reused for every HTTP-mode request; it is not touched when the host is a Unix
     * socket.
     */
    private final HttpClient httpClient = HttpClient.newBuilder().build();

    /**
     * 构建 Docker Engine 客户端
     *
     * @param jackson    Spring JSON 序列化器
     * @param host       Docker Engine 地址
     * @param apiVersion API 版本
     * @param timeoutMs  请求超时
     */
    public DockerEngineClient(ObjectMapper jackson,
                              @Value("${docker.engine.host:unix:///var/run/docker.sock}") String host,
                              @Value("${docker.engine.api-version:v1.41}") String apiVersion,
                              @Value("${docker.engine.timeout-ms:5000}") long timeoutMs) {
        this.jackson = jackson;
        this.host = host;
        this.apiVersion = apiVersion;
        // Example: the default of 5000 becomes a five-second Duration.
        this.timeout = Duration.ofMillis(timeoutMs);
    }

    /**
     * 请求 Docker Engine JSON 数据
     *
     * @param path        接口路径
     * @param queryParams 查询参数
     * @return JSON 节点
     */
    public JsonNode getJson(String path, Map<String, String> queryParams) {
        // The path is built before the try so that both catch branches can log it.
        String requestPath = buildRequestPath(path, queryParams);
        try {
            String body;
            if (host.startsWith("unix://")) {
                body = executeUnixGet(requestPath);
            } else {
                body = executeHttpGet(requestPath);
            }
            return jackson.readTree(body);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers further up can still see the
            // interruption after it is wrapped in TimiException.
            Thread.currentThread().interrupt();
            log.error("docker engine request interrupted: {}", requestPath, e);
            throw new TimiException(TimiCode.ERROR, "TODO docker engine request interrupted");
        } catch (IOException e) {
            log.error("docker engine request error: {}", requestPath, e);
            throw new TimiException(TimiCode.ERROR, "TODO docker engine request error");
        }
    }

    /**
     * 当前 Docker Engine 是否可访问
     *
     * @return true 可访问
     */
    public boolean isAvailable() {
        if (host.startsWith("unix://")) {
            String socketPath = host.substring("unix://".length());
            // Only checks that the socket file exists, not that the engine answers; a non-unix
            // host is reported available without sending any request.
            return Files.exists(Path.of(socketPath));
        }
        return true;
    }

    /**
     * 获取当前 Docker Engine 地址
     *
     * @return Docker Engine 地址
     */
    public String getHost() {
        return host;
    }

    /**
     * 构建请求路径
     *
     * @param path        接口路径
     * @param queryParams 查询参数
     * @return 请求路径
     */
    private String buildRequestPath(String path, Map<String, String> queryParams) {
        // Example: apiVersion "v1.41", path "containers/json" and query {all=true} give
        // "/v1.41/containers/json?all=true"; a path that already starts with "/" gets no extra
        // slash.
        StringBuilder builder = new StringBuilder();
        builder.append("/").append(apiVersion);
        if (!path.startsWith("/")) {
            builder.append("/");
        }
        builder.append(path);

        // Entries are joined in the map's own iteration order, so a LinkedHashMap from query keeps
        // insertion order; keys and values are appended exactly as given.
        if (queryParams != null && !queryParams.isEmpty()) {
            builder.append("?");
            boolean first = true;
            for (Map.Entry<String, String> item : queryParams.entrySet()) {
                if (!first) {
                    builder.append("&");
                }
                first = false;
                builder.append(item.getKey()).append("=").append(item.getValue());
            }
        }
        return builder.toString();
    }

    /**
     * HTTP 模式请求
     *
     * @param requestPath 请求路径
     * @return 响应内容
     * @throws IOException          IO 异常
     * @throws InterruptedException 中断异常
     */
    private String executeHttpGet(String requestPath) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(host + requestPath))
                .timeout(timeout)
                .GET()
                .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Any 4xx or 5xx status becomes an IOException, which getJson turns into TimiException.
        if (response.statusCode() >= 400) {
            throw new IOException("docker engine http error: " + response.statusCode());
        }
        return response.body();
    }

    /**
     * Unix Socket 模式请求
     *
     * @param requestPath 请求路径
     * @return 响应内容
     * @throws IOException IO 异常
     */
    private String executeUnixGet(String requestPath) throws IOException {
        String socketPath = host.substring("unix://".length());
        UnixDomainSocketAddress address = UnixDomainSocketAddress.of(Path.of(socketPath));
        // try-with-resources closes the channel once reading ends; blocking mode makes each read
        // wait for data.
        try (SocketChannel channel = SocketChannel.open(address)) {
            channel.configureBlocking(true);

            // Each header line ends in an explicit \r before the text block newline. "Connection:
            // close" asks the engine to close the socket after one response, and readAll depends
            // on that close to find the end of the data.
            String request = """
                    GET %s HTTP/1.1\r
                    Host: docker\r
                    Accept: application/json\r
                    Connection: close\r
                    \r
                    """.formatted(requestPath);
            channel.write(StandardCharsets.UTF_8.encode(request));

            byte[] responseBytes = readAll(channel);
            return parseHttpBody(responseBytes);
        }
    }

    /**
     * 读取连接全部响应
     *
     * @param channel Unix Socket 连接
     * @return 响应字节
     * @throws IOException IO 异常
     */
    private byte[] readAll(SocketChannel channel) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(8192);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        while (true) {
            // Loops until read returns -1 at end of stream; each batch of bytes read is copied
            // out, and the buffer is then reset for reuse.
            int readLength = channel.read(buffer);
            if (readLength < 0) {
                break;
            }
            if (readLength == 0) {
                continue;
            }
            // flip sets the limit to the bytes just read, so remaining() is their count and they
            // start at array index 0.
            buffer.flip();
            output.write(buffer.array(), 0, buffer.remaining());
            buffer.clear();
        }
        return output.toByteArray();
    }

    /**
     * 解析 HTTP 响应体，支持 chunked
     *
     * @param responseBytes 完整响应
     * @return JSON 字符串
     * @throws IOException IO 异常
     */
    private String parseHttpBody(byte[] responseBytes) throws IOException {
        // Finds the first four-byte separator; bytes before it are decoded as header text and
        // bytes after it, minus the separator, form the body. Example: a 100-byte response with
        // the separator at index 60 yields a 36-byte body.
        int splitIndex = indexOf(responseBytes, new byte[]{13, 10, 13, 10});
        if (splitIndex < 0) {
            throw new IOException("invalid docker engine response");
        }
        String headerText = new String(responseBytes, 0, splitIndex, StandardCharsets.UTF_8);
        byte[] bodyBytes = new byte[responseBytes.length - splitIndex - 4];
        System.arraycopy(responseBytes, splitIndex + 4, bodyBytes, 0, bodyBytes.length);

        // The match is case- and spacing-sensitive, so only the exact text "Transfer-Encoding:
        // chunked" triggers decoding.
        if (headerText.contains("Transfer-Encoding: chunked")) {
            bodyBytes = decodeChunkedBody(bodyBytes);
        }
        // Only status lines starting "HTTP/1.1 200" or "HTTP/1.1 204" pass; the error message
        // carries just the first header line.
        if (!(headerText.startsWith("HTTP/1.1 200") || headerText.startsWith("HTTP/1.1 204"))) {
            throw new IOException("docker engine http error: " + headerText.lines().findFirst().orElse(headerText));
        }
        return new String(bodyBytes, StandardCharsets.UTF_8);
    }

    /**
     * 解码 chunked body
     *
     * @param bodyBytes chunked body
     * @return 解码后的 body
     * @throws IOException IO 异常
     */
    private byte[] decodeChunkedBody(byte[] bodyBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int offset = 0;
        // Each chunk is a hexadecimal size line, that many data bytes, then a two-byte terminator.
        // Decoding stops at a zero-size chunk or when no further size line is found. Example: size
        // line "1a" copies 26 bytes, and the offset then moves past the data and its terminator.
        while (offset < bodyBytes.length) {
            int lineEnd = indexOf(bodyBytes, offset, new byte[]{13, 10});
            if (lineEnd < 0) {
                break;
            }
            String sizeText = new String(bodyBytes, offset, lineEnd - offset, StandardCharsets.UTF_8).trim();
            int chunkSize = Integer.parseInt(sizeText, 16);
            offset = lineEnd + 2;
            if (chunkSize == 0) {
                break;
            }
            output.write(bodyBytes, offset, chunkSize);
            offset += chunkSize + 2;
        }
        return output.toByteArray();
    }

    /**
     * 查找字节序列位置
     *
     * @param source  源字节
     * @param pattern 目标字节
     * @return 首次出现位置
     */
    private int indexOf(byte[] source, byte[] pattern) {
        return indexOf(source, 0, pattern);
    }

    /**
     * 从指定位置开始查找字节序列
     *
     * @param source  源字节
     * @param start   起始位置
     * @param pattern 目标字节
     * @return 首次出现位置
     */
    private int indexOf(byte[] source, int start, byte[] pattern) {
        // A simple scan from start that returns the first index where every pattern byte matches,
        // or -1 when nothing matches or the source is shorter than the pattern.
        for (int i = start; i <= source.length - pattern.length; i++) {
            boolean matched = true;
            for (int j = 0; j < pattern.length; j++) {
                if (source[i + j] != pattern[j]) {
                    matched = false;
                    break;
                }
            }
            if (matched) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 构建 query map
     *
     * @param entries key 和 value 交替传入
     * @return query map
     */
    public static Map<String, String> query(String... entries) {
        // Pairs consecutive arguments as key and value; a trailing odd argument is ignored. A
        // repeated key keeps its first position but takes its last value. Example: query("all",
        // "true", "x") gives {all=true}.
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        for (int i = 0; i + 1 < entries.length; i += 2) {
            result.put(entries[i], entries[i + 1]);
        }
        return result;
    }
}
