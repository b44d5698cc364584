/*
 * Drives the system endpoints over HTTP and checks what they report. Most checks go through data,
 * which asserts the success code 20000 and returns the data node. Because status, Docker, UPS
 * history and file tasks fill in asynchronously, await polls data every 500 ms, up to 60 times,
 * until a predicate holds. awaitTask builds on await for async tasks and requires that the task
 * ended as DIED. The file test works under the base class's FILES folder, and its steps run in
 * order because each step uses the file the previous step left.
 */
package com.quameria.api.modules.system;

import com.fasterxml.jackson.databind.JsonNode;
import com.quameria.api.ApiTestBase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The system module's jobs through HTTP: server status, Docker and UPS status collected from their
 * stand-ins, the file manager with its async zip/unzip/cut tasks in a temporary folder, a debug task.
 */
class SystemJobsTest extends ApiTestBase {

    @Autowired
    TestRestTemplate rest;

    @Test
    void serverStatusSnapshotHasCpuAndMemory() throws InterruptedException {
        // without a key of the system API, /system/** is refused
        assertEquals("invalid.key", rest.getForObject("/system/server/status", JsonNode.class).get("message").asText());
        // The snapshot can at first lack CPU usage, so the core and memory figures are read only
        // after usageTotal is non-null.
        JsonNode snapshot = await("/system/server/status", data -> !data.at("/snapshot/cpu/usageTotal").isNull()).get("snapshot");
        assertTrue(snapshot.at("/cpu/logicalCores").asInt() > 0);
        assertTrue(snapshot.at("/memory/totalBytes").asLong() > 0);
        assertTrue(snapshot.at("/memory/usedBytes").asLong() > 0);
    }

    @Test
    void dockerContainersWithCpuPercent() throws InterruptedException {
        // Polls until all three containers are listed, then indexes them by name so that the
        // checks do not depend on list order.
        JsonNode list = await("/system/docker/container", data -> data.size() == 3);
        Map<String, JsonNode> byName = new HashMap<>();
        list.forEach(item -> byName.put(item.get("name").asText(), item));
        // The 0.01 tolerance absorbs floating-point rounding; db's expected 125.0 shows that the
        // percentage is not capped at 100.
        assertEquals(50.0, byName.get("web").get("cpuPercent").asDouble(), 0.01);
        assertEquals(125.0, byName.get("db").get("cpuPercent").asDouble(), 0.01);
        assertEquals(12.5, byName.get("web").get("memoryPercent").asDouble(), 0.01);
        assertEquals("exited", byName.get("backup").get("state").asText());
        // The id 9c2e must resolve to the db container.
        assertEquals("db", data("/system/docker/container/9c2e/status").get("name").asText());
    }

    @Test
    void upsStatusFromMonitor() throws InterruptedException {
        // Read once without polling, so the UPS status must already be there on the first request.
        JsonNode status = data("/system/ups/status");
        assertEquals("nas", status.get("hostName").asText());
        assertEquals("Line Mode", status.get("workMode").asText());
        assertEquals(229.8, status.get("inputVoltage").asDouble());
        assertEquals(18, status.get("outputLoadPercent").asInt());
        // A figure the monitor does not report comes back as JSON null.
        assertTrue(status.get("batteryRemainTime").isNull());
        // collection keeps running after the first fetch
        await("/system/ups/history?window=1m", data -> data.get("points").size() > 2);
    }

    @Test
    void uploadListReadRenameZipUnzip() throws Exception {
        // Fifty copies of a 26-byte line make a 1300-byte body.
        byte[] bytes = "hello system file manager\n".repeat(50).getBytes(StandardCharsets.UTF_8);
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("path", "/docs");
        // The stored name comes from this field, which contains a space, not from the part's
        // filename a.txt; the listing below expects a b.txt.
        form.add("name", "a b.txt");
        form.add("length", bytes.length);
        // getFilename is overridden so that the multipart part carries a filename and is sent as a
        // file.
        form.add("file", new ByteArrayResource(bytes) {
            @Override
            public String getFilename() {
                return "a.txt";
            }
        });
        // Sent through exchange instead of the helpers because the body is multipart and needs the
        // system headers.
        JsonNode uploaded = rest.exchange("/system/file/upload", HttpMethod.POST, new HttpEntity<>(form, headers()), JsonNode.class).getBody();
        // The supplier builds the response text only when the assertion fails.
        assertEquals(20000, uploaded.get("code").asInt(), uploaded::toString);
        assertEquals("a b.txt", data("/system/file/list/docs").get(0).get("name").asText());
        // Both read and download must return exactly the uploaded bytes.
        assertArrayEquals(bytes, read("/system/file/read/docs/a b.txt"));
        assertArrayEquals(bytes, read("/system/file/download/docs/a b.txt"));

        // Rename answers with a boolean; every later step uses the new name b.txt.
        assertTrue(ok("/system/file/rename", null, Map.of("from", "/docs/a b.txt", "to", "/docs/b.txt")).asBoolean());
        // Zip, unzip and cut take absolute paths under FILES, while list and read take paths
        // relative to that folder, as the read of unzipped/docs/b.txt shows.
        String zip = FILES.resolve("out/docs.zip").toString();
        // Zip returns a task uuid, and the archive is opened only after awaitTask has seen the
        // task end.
        awaitTask(ok("/system/file/zip", null, Map.of("list", List.of(FILES.resolve("docs").toString()), "to", zip)).asText());
        try (ZipFile zipFile = new ZipFile(zip)) {
            // The single entry keeps the zipped folder's name as its prefix.
            assertEquals(List.of("docs/b.txt"), Collections.list(zipFile.entries()).stream().map(Object::toString).toList());
        }
        // Unzipping recreates docs/b.txt below unzipped, which is the path read next.
        awaitTask(ok("/system/file/unzip", null, Map.of("zipFile", zip, "to", FILES.resolve("unzipped").toString())).asText());
        assertArrayEquals(bytes, read("/system/file/read/unzipped/docs/b.txt"));

        // cut into its own folder keeps the file
        File b = FILES.resolve("docs/b.txt").toFile();
        // The target is the folder the file already sits in.
        awaitTask(ok("/system/file/cut", null, Map.of("list", List.of(b.toString()), "to", FILES.resolve("docs").toString())).asText());
        assertArrayEquals(bytes, Files.readAllBytes(b.toPath()));
    }

    @Test
    void debugTaskRunsToItsEndAndIsSaved() throws InterruptedException {
        // The returned uuid is checked in the async_task table to be of type DEBUG.
        String uuid = ok("/system/task/debug?second=1", null, null).asText();
        assertEquals("DEBUG", id("SELECT `type` FROM `async_task` WHERE `uuid` = ?", uuid));
        JsonNode task = awaitTask(uuid);
        // Progress 1.0 means the whole run completed.
        assertEquals(1.0, task.get("progress").asDouble());
        assertTrue(task.get("message").asText().contains("Debug 1"));

        // paused and started again between two of its steps, it still runs to its end
        String resumed = ok("/system/task/debug?second=2", null, null).asText();
        // The pause has to arrive while the task runs, so the test first waits for RUNNING.
        await("/system/task/detail?uuid=" + resumed, data -> data.get("status").asText().equals("RUNNING"));
        ok("/system/task/pause?uuid=" + resumed, null, null);
        ok("/system/task/start?uuid=" + resumed, null, null);
        // After start, the task must still finish at full progress.
        assertEquals(1.0, awaitTask(resumed).get("progress").asDouble());
    }

    /** polls the task's detail until it has ended (DIED), failing on ERROR */
    private JsonNode awaitTask(String uuid) throws InterruptedException {
        // Any status other than IDLE or RUNNING ends the polling, so an ERROR stops at once and
        // then fails the DIED check, printing the task.
        JsonNode task = await("/system/task/detail?uuid=" + uuid, data -> !data.get("status").asText().matches("IDLE|RUNNING"));
        assertEquals("DIED", task.get("status").asText(), task::toString);
        return task;
    }

    /**
     * Up to 60 polls of 500 ms give the 30 s in the message. A missing or JSON-null data node
     * counts as not ready, so the predicate never sees it. A non-20000 code fails inside data at
     * once instead of being retried.
     */
    private JsonNode await(String path, Predicate<JsonNode> done) throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            JsonNode data = data(path);
            if (data != null && !data.isNull() && done.test(data)) {
                return data;
            }
            Thread.sleep(500);
        }
        throw new AssertionError("not done in 30 s: " + path);
    }

    /**
     * The returned node may be absent or JSON null; callers must handle both.
     */
    private JsonNode data(String path) {
        JsonNode result = get(path);
        assertEquals(20000, result.get("code").asInt(), result::toString);
        return result.get("data");
    }

    /**
     * The response code is not checked here; callers compare the bytes.
     */
    private byte[] read(String path) {
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers()), byte[].class).getBody();
    }

    private static HttpHeaders headers() {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Forwarded-For", randomIp());
        headers.set("Key", SYSTEM_KEY);
        return headers;
    }
}
