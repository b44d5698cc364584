/*
 * Polls a UPS monitoring endpoint and maps its JSON into an UpsStatusStore.Snapshot. getStatusJson
 * posts a fixed portName form body to the configured URL and parses the reply. fetchSnapshot then
 * reads root fields and the nested workInfo object through readers that accept null input. Text is
 * normalised so that blank or dash placeholders become null, numeric readers accept numbers or
 * numeric strings, and booleans default to false. A missing workInfo therefore yields a snapshot
 * of nulls, false values and an empty warning list, with no exception.
 */
package com.quameria.api.modules.system.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.quameria.api.modules.system.bean.UpsStatusStore;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.network.ArgMap;
import com.quameria.network.CommonRequest;

import java.io.IOException;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * UPS 状态采集客户端
 *
 */
@Slf4j
@Component
public class UpsStatusClient {

    private final String statusUrl;
    private final Duration timeout;
    private final ObjectMapper jackson;
    private final HttpClient httpClient = HttpClient.newBuilder().build();

    /**
     * 构造 UPS 状态采集客户端
     *
     * @param jackson   Spring JSON 序列化器
     * @param statusUrl UPS 监控地址
     * @param timeoutMs 请求超时
     */
    public UpsStatusClient(ObjectMapper jackson,
                           @Value("${ups.status-url:http://192.168.3.24:15178/ViewPower/workstatus/reqMonitorData?0.9053892723012932}") String statusUrl,
                           @Value("${ups.timeout-ms:5000}") long timeoutMs) {
        this.jackson = jackson;
        this.statusUrl = statusUrl;
        this.timeout = Duration.ofMillis(timeoutMs);
    }

    /**
     * 获取 UPS 原始返回
     *
     * @return 原始返回
     */
    public JsonNode getStatusJson() {
        // Fails fast with ARG_MISS when the property is set to an empty or blank value, before any
        // network call.
        if (statusUrl == null || statusUrl.isBlank()) {
            throw new TimiException(TimiCode.ARG_MISS, "缺少配置：ups.status-url");
        }
        try {
            // Sends portName=USBusbdev3 as the request body. Jackson parse failures are
            // IOExceptions too, so a malformed reply also ends up as the UPS request error below.
            String response = CommonRequest.post(statusUrl)
                    .bodyEntity(ArgMap.of("portName", "USBusbdev3").toEntity())
                    .asString();
            return jackson.readTree(response);
        } catch (IOException e) {
            log.error("request ups status error: {}", statusUrl, e);
            throw new TimiException(TimiCode.ERROR, "UPS 状态请求失败");
        }
    }

    /**
     * 拉取 UPS 状态快照
     *
     * @return UPS 状态快照
     */
    public UpsStatusStore.Snapshot fetchSnapshot() {
        JsonNode root = getStatusJson();
        // Null when workInfo is absent, null or not an object; every reader below accepts a null
        // source and returns null or false.
        JsonNode workInfo = getAsObject(root, "workInfo");
        UpsStatusStore.Snapshot snapshot = new UpsStatusStore.Snapshot();
        // Reads workInfo.currentTime.time; if any level is missing the time stays null.
        snapshot.setUpsTime(readUpsTime(workInfo));

        // 根字段
        snapshot.setHostName(readMeaningfulText(root, "hostName"));
        snapshot.setCustomer(readMeaningfulText(root, "customer"));
        snapshot.setVersion(readMeaningfulText(root, "version"));

        // workInfo 常用字段
        snapshot.setDeviceId(readMeaningfulText(workInfo, "deviceId"));
        snapshot.setUpsType(readMeaningfulText(workInfo, "upsType"));
        snapshot.setMorphological(readMeaningfulText(workInfo, "morphological"));
        snapshot.setIoPhase(readMeaningfulText(workInfo, "ioPhase"));
        snapshot.setWorkMode(readMeaningfulText(workInfo, "workMode"));
        snapshot.setInputVoltage(readMeaningfulDouble(workInfo, "inputVoltage"));
        snapshot.setInputFrequency(readMeaningfulDouble(workInfo, "inputFrequency"));
        snapshot.setOutputVoltage(readMeaningfulDouble(workInfo, "outputVoltage"));
        snapshot.setOutputFrequency(readMeaningfulDouble(workInfo, "outputFrequency"));
        snapshot.setOutputLoadPercent(readMeaningfulInteger(workInfo, "outputLoadPercent"));
        snapshot.setBatteryVoltage(readMeaningfulDouble(workInfo, "batteryVoltage"));
        snapshot.setBatteryCapacity(readMeaningfulInteger(workInfo, "batteryCapacity"));
        snapshot.setBatteryRemainTime(readMeaningfulInteger(workInfo, "batteryRemainTime"));
        snapshot.setTemperature(readMeaningfulDouble(workInfo, "temperatureView"));

        snapshot.setBypassActive(readAsBoolean(workInfo, "bypassActive"));
        snapshot.setShutdownActive(readAsBoolean(workInfo, "shutdownActive"));
        snapshot.setOutputOn(readAsBoolean(workInfo, "outputON"));
        snapshot.setCharging(readAsBoolean(workInfo, "chargeON"));
        snapshot.setFaultType(readMeaningfulText(workInfo, "faultType"));
        snapshot.setFaultKind(readMeaningfulText(workInfo, "faultKind"));
        snapshot.setWarnings(readWarnings(workInfo));
        return snapshot;
    }

    /**
     * 读取 UPS 当前设备时间
     *
     * @param workInfo UPS 工作信息
     * @return UPS 当前设备时间
     */
    private Long readUpsTime(JsonNode workInfo) {
        JsonNode currentTime = getAsObject(workInfo, "currentTime");
        if (currentTime != null && currentTime.has("time") && !currentTime.get("time").isNull()) {
            // Jackson's asLong returns 0 for text it cannot parse as a number, so a non-numeric
            // time becomes 0 rather than null.
            return currentTime.get("time").asLong();
        }
        return null;
    }

    /**
     * 提取警告列表
     *
     * @param workInfo UPS workInfo
     * @return 警告列表
     */
    private List<String> readWarnings(JsonNode workInfo) {
        List<String> warnings = new ArrayList<>();
        if (workInfo == null || !workInfo.has("warnings") || !workInfo.get("warnings").isArray()) {
            return warnings;
        }
        // Only value nodes are kept, so nested objects and arrays are skipped; each value is
        // normalised and placeholders are dropped. Example: ["Low battery", "----", " "] gives
        // ["Low battery"].
        ArrayNode array = (ArrayNode) workInfo.get("warnings");
        for (JsonNode item : array) {
            if (!item.isValueNode()) {
                continue;
            }
            String warning = normalizeText(item.asText());
            if (warning == null) {
                continue;
            }
            warnings.add(warning);
        }
        return warnings;
    }

    /**
     * 读取对象节点
     *
     * @param source UPS 根节点或子节点
     * @param key    字段名
     * @return 字段对应的对象节点，不存在时返回 null
     */
    private JsonNode getAsObject(JsonNode source, String key) {
        if (source == null || !source.has(key) || source.get(key).isNull()) {
            return null;
        }
        // A present value that is a string, number or array is treated as absent.
        return source.get(key).isObject() ? source.get(key) : null;
    }

    /**
     * 读取文本字段并处理无意义占位值
     *
     * @param source UPS 根节点或子节点
     * @param key    字段名
     * @return 处理后的文本字段
     */
    private String readMeaningfulText(JsonNode source, String key) {
        if (source == null || !source.has(key) || source.get(key).isNull()) {
            return null;
        }
        return normalizeText(source.get(key).asText());
    }

    /**
     * 读取整数字段并处理无意义占位值
     *
     * @param source UPS 根节点或子节点
     * @param key    字段名
     * @return 处理后的整数字段
     */
    private Integer readMeaningfulInteger(JsonNode source, String key) {
        if (source == null || !source.has(key) || source.get(key).isNull()) {
            return null;
        }
        JsonNode element = source.get(key);
        // Numeric nodes go through asInt, so a JSON 230.7 becomes 230; text is normalised and then
        // parsed, and "12.5" or "--" both yield null.
        if (element.isNumber()) {
            return element.asInt();
        }

        String text = normalizeText(element.asText());
        if (text == null) {
            return null;
        }
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 读取数值字段并处理无意义占位值
     *
     * @param source UPS 根节点或子节点
     * @param key    字段名
     * @return 处理后的数值字段
     */
    private Double readMeaningfulDouble(JsonNode source, String key) {
        if (source == null || !source.has(key) || source.get(key).isNull()) {
            return null;
        }
        JsonNode element = source.get(key);
        // Example: text "49.9" parses to 49.9, "----" normalises to null, and "N/A" fails to parse
        // and also gives null.
        if (element.isNumber()) {
            return element.asDouble();
        }

        String text = normalizeText(element.asText());
        if (text == null) {
            return null;
        }
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 读取布尔字段
     *
     * @param source UPS 根节点或子节点
     * @param key    字段名
     * @return 字段对应的布尔值，不存在时返回 false
     */
    private boolean readAsBoolean(JsonNode source, String key) {
        // Jackson asBoolean is true for boolean true, the text "true" or a non-zero number;
        // anything else, including a missing field, is false.
        return source != null && source.has(key) && !source.get(key).isNull() && source.get(key).asBoolean();
    }

    /**
     * 归一化文本
     *
     * @param text 原始文本
     * @return 处理后的文本
     */
    private String normalizeText(String text) {
        if (text == null) {
            return null;
        }
        // Example: "  ----  " trims to "----" and becomes null, "----:--" starts with "----:" and
        // becomes null, and " 230V " becomes "230V".
        String normalized = text.trim();
        if (normalized.isEmpty()) {
            return null;
        }
        if ("----".equals(normalized)) {
            return null;
        }
        if (normalized.startsWith("----:")) {
            return null;
        }
        return normalized;
    }
}
