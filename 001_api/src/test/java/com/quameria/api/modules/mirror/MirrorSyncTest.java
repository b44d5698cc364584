package com.quameria.api.modules.mirror;

import com.fasterxml.jackson.databind.JsonNode;
import com.quameria.api.ApiTestBase;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The minute tick of MirrorSyncTask syncs every enabled mirror against the mirror-source stand-in; the
 * endpoints then show what each sync wrote, and the two attachment mirrors hold the files.
 */
class MirrorSyncTest extends ApiTestBase {

    @Test
    void syncStoresFilesAndEndpointsShowThem() throws InterruptedException {
        Map<String, JsonNode> mirrors = new HashMap<>();
        for (int i = 0; i < 150 && (mirrors.size() < 4 || mirrors.values().stream().anyMatch(m -> m.get("lastSyncAt").isNull())); i++) {
            Thread.sleep(1000);
            get("/mirror/list").get("data").forEach(mirror -> mirrors.put(mirror.get("name").asText(), mirror));
        }
        assertEquals(4, mirrors.size(), mirrors::toString);
        mirrors.values().forEach(mirror -> assertFalse(mirror.get("lastSyncAt").isNull(), mirror::toString));

        // x64 .zip/.tar.gz assets of the stable release of each version: 2 + 1 + 2 + 1
        JsonNode github = get("/mirror/openjdk-github").get("data");
        assertEquals(6, github.size(), github::toString);
        assertTrue(github.get(0).get("data").asText().startsWith(MIRROR_SOURCE.base()));

        // the first archive of each listed directory page
        assertEquals(2, get("/mirror/openjdk-tuna").get("data").size());

        JsonNode openjdk = get("/mirror/openjdk").get("data");
        assertEquals(6, openjdk.size(), openjdk::toString);
        // one build per Minecraft version, the later one for 1.20.1; 1.21-pre1 is not a release
        JsonNode fabric = get("/mirror/fabric-api").get("data");
        assertEquals(2, fabric.size(), fabric::toString);
        for (JsonNode item : fabric) {
            assertTrue(item.get("name").asText().matches("fabric-api-(0\\.92\\.0\\+1\\.20\\.1|0\\.100\\.0\\+1\\.21)\\.jar"), item::toString);
        }
        assertEquals(8, jdbc.queryForObject("SELECT COUNT(*) FROM `attachment` WHERE `biz_type` = 'MIRROR' AND `mongo_id` IS NOT NULL", Integer.class));
    }
}
