/*
 * Drives the common-module endpoints for settings, multilingual texts, tags, comments, feedback,
 * client logs and icons over HTTP. It checks the answers together with direct SQL and, for
 * settings, calls to SettingService. Most tests create rows through the API, read them back,
 * change them and delete them, and several also check that a user without rights, a duplicate or
 * an incomplete request is refused. Names, owners and biz ids come from uniqueName, so the queries
 * see only the test's own rows. The multilingual and icon tests insert rows with SQL, and the icon
 * test removes every icon row afterwards.
 */
package com.quameria.api.modules.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.quameria.api.modules.common.entity.Setting;
import com.quameria.api.modules.common.service.SettingService;
import com.quameria.font.icon.model.CharacterMapping;
import com.quameria.font.icon.ttf.TtfIconFontReader;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Settings, multilingual texts, tags, comments, feedback, logger and icons (module common), through HTTP.
 */
class CommonContentTest extends CommonTestBase {

    @Autowired
    SettingService settingService;

    @Test
    void settings() throws Exception {
        String token = systemToken();
        // Created with the system token; the value is stored as the text 5 and later read as an
        // integer.
        String id = ok("/system/setting/create", token, Map.of("bizType", "TEST", "bizId", "b1", "code", "LIMIT", "value", "5")).get("id").asText();
        ok("/system/setting/update", token, Map.of("id", id, "value", "7"));
        assertEquals("7", raw("/system/setting/detail", token, id).get("value").asText());
        // a user without the setting permissions can neither create nor change one
        String user = register(uniqueName(), "secret12");
        // A freshly registered user holds no setting permissions, so both calls fail and the value
        // stays 7.
        fail("/system/setting/create", user, Map.of("bizType", "TEST", "bizId", "b2", "code", "LIMIT", "value", "1"));
        fail("/system/setting/update", user, Map.of("id", id, "value", "8"));
        assertEquals("7", raw("/system/setting/detail", token, id).get("value").asText());
        // Filtering by bizType TEST finds one row, since the b2 create was refused.
        JsonNode page = ok("/system/setting/list", token, Map.of("index", 0, "size", 10, "equalsExample", Map.of("bizType", "TEST")));
        assertEquals(1, page.get("total").asInt());
        // getByCode finds the row by bizType, bizId and code and converts its text value.
        assertEquals(7, settingService.getByCode("TEST", "b1", "LIMIT").asInteger());
        // the system rows the code reads are seeded
        assertEquals(60000L, settingService.getSystem(Setting.Module.TempFile.TTL_MIN).asTime());

        // a batch update keeps each row's creation time
        Long createdAt = jdbc.queryForObject("SELECT created_at FROM setting WHERE id = ?", Long.class, id);
        Setting item = new Setting();
        item.setCode("LIMIT");
        item.setValue("9");
        settingService.updateByBizId("TEST", "b1", List.of(item));
        assertEquals(createdAt, jdbc.queryForObject("SELECT created_at FROM setting WHERE id = ?", Long.class, id));

        raw("/system/setting/delete", token, id);
        assertTrue(raw("/system/setting/detail", token, id).isNull());
    }

    @Test
    void multilingual() {
        String token = systemToken();
        // Both language texts are sent, and detail returns them under zhCN and enUS.
        String id = ok("/system/multilingual/create", token, Map.of("zhCN", "你好", "enUS", "Hello")).get("id").asText();
        assertEquals("Hello", ok("/system/multilingual/detail?id=" + id, token, null).get("enUS").asText());
        // the cached text is dropped on update and delete
        ok("/system/multilingual/update", token, Map.of("id", id, "enUS", "Hi"));
        // Detail shows the update at once, so no stale cached copy is served.
        assertEquals("Hi", ok("/system/multilingual/detail?id=" + id, token, null).get("enUS").asText());
        ok("/system/multilingual/delete?id=" + id, token, null);
        assertTrue(ok("/system/multilingual/detail?id=" + id, token, null).isNull());

        // an error's message code is resolved from these texts (an article attachment without its temp file)
        jdbc.update("INSERT INTO multilingual (id, zh_cn, created_at) VALUES ('exception.attachment.file.required', '请先上传文件', 0)");
        // The attachment entry has no tempFileId, so creation fails; the message returned is the
        // zh_cn text of the row whose id is the error code.
        assertEquals("请先上传文件", fail("/feedback/create", null, Map.of("data", Map.of("content", Map.of("attachmentList", List.of(Map.of()))))));
    }

    @Test
    void tags() {
        String owner = uniqueName();
        // Both tags share one owner, and a third with an existing name under that owner is
        // refused.
        String red = ok("/tag/create", null, Map.of("ownerType", "GAO_STORE", "ownerId", owner, "zhCN", "红")).get("id").asText();
        String blue = ok("/tag/create", null, Map.of("ownerType", "GAO_STORE", "ownerId", owner, "zhCN", "蓝")).get("id").asText();
        fail("/tag/create", null, Map.of("ownerType", "GAO_STORE", "ownerId", owner, "zhCN", "红"));
        // Detail exposes the zhCN text as name, and update changes it.
        assertEquals("红", ok("/tag/detail?id=" + red, null, null).get("name").asText());
        ok("/tag/update", null, Map.of("id", red, "zhCN", "深红"));
        assertEquals("深红", ok("/tag/detail?id=" + red, null, null).get("name").asText());
        // The owner filter sees just these two tags.
        assertEquals(2, ok("/tag/list", null, Map.of("index", 0, "size", 10, "equalsExample", Map.of("ownerId", owner))).get("total").asInt());

        // apply to an object, then list the object's tags
        ok("/tag/apply", null, Map.of("bizType", "GAO_CUSTOMER", "bizId", owner, "tagIdList", List.of(red, blue)));
        assertEquals(2, get("/tag/list/biz/id?bizType=GAO_CUSTOMER&bizId=" + owner).get("data").size());
        // Apply replaces the object's tag set, so applying only blue leaves one tag.
        ok("/tag/apply", null, Map.of("bizType", "GAO_CUSTOMER", "bizId", owner, "tagIdList", List.of(blue)));
        JsonNode applied = get("/tag/list/biz/id?bizType=GAO_CUSTOMER&bizId=" + owner).get("data");
        assertEquals(1, applied.size());
        assertEquals("蓝", applied.get(0).get("name").asText());

        // Deleting a tag also removes it from the objects it was applied to.
        ok("/tag/delete?id=" + blue, null, null);
        assertEquals(0, get("/tag/list/biz/id?bizType=GAO_CUSTOMER&bizId=" + owner).get("data").size());
    }

    @Test
    void comments() {
        String biz = uniqueName();
        String alice = uniqueName();
        // Registered so the comment has a real user, and so there is a token for the author-only
        // delete at the end.
        String aliceToken = register(alice, "Passw0rd!");
        String aliceId = id("SELECT id FROM user WHERE name = ?", alice);

        // Created by userId; the answer embeds the user, whose name is checked.
        JsonNode root = ok("/comment/create", null, Map.of("bizType", "ARTICLE", "bizId", biz, "userId", aliceId, "content", "first"));
        String rootId = root.get("id").asText();
        assertEquals(alice, root.get("user").get("name").asText());
        // a reply answers with the whole tree
        String r1 = ok("/comment/reply", null, Map.of("parentId", rootId, "userNick", "bob", "content", "re")).get("replyList").get(0).get("id").asText();
        // a reply to a reply lands under that reply, and the tree comes back from any of its comments
        ok("/comment/reply", null, Map.of("parentId", r1, "userNick", "carol", "content", "re re"));
        // Asked from r1, the tree still starts at the root: root, then r1 by bob, then carol's
        // reply at level 3, whose replyUserNick names bob as the one answered.
        JsonNode tree = get("/comment/detail/tree?id=" + r1).get("data");
        assertEquals(rootId, tree.get("id").asText());
        assertEquals(1, tree.get("replyList").size());
        JsonNode reply = tree.get("replyList").get(0);
        assertEquals(r1, reply.get("id").asText());
        assertEquals("carol", reply.get("replyList").get(0).get("userNick").asText());
        assertEquals("bob", reply.get("replyList").get(0).get("replyUserNick").asText());
        assertEquals(3, reply.get("replyList").get(0).get("level").asInt());
        // replyCount on the root counts both descendants, not only its direct reply.
        assertEquals(2, get("/comment/nested/detail?commentId=" + rootId).get("data").get("comment").get("replyCount").asInt());

        // likes are user behaviour records
        ok("/comment/like?commentId=" + rootId + "&userId=" + aliceId, null, null);
        // A second like by the same user is not counted again, so likeCount stays 1.
        ok("/comment/like?commentId=" + rootId + "&userId=" + aliceId, null, null);
        JsonNode liked = ok("/comment/like/list?userId=" + aliceId, null, Map.of("index", 0, "size", 10)).get("list");
        assertEquals(rootId, liked.get(0).get("comment").get("id").asText());
        // The flat list counts root comments only (total 1) and previews both replies under the
        // root; currentUserId is what fills liked.
        JsonNode flat = get("/comment/flat/list?bizType=ARTICLE&bizId=" + biz + "&currentUserId=" + aliceId).get("data");
        assertEquals(1, flat.get("total").asInt());
        assertEquals(1, flat.get("list").get(0).get("root").get("likeCount").asInt());
        assertTrue(flat.get("list").get(0).get("root").get("liked").asBoolean());
        assertEquals(2, flat.get("list").get(0).get("replyPreviewList").size());
        ok("/comment/unlike?commentId=" + rootId + "&userId=" + aliceId, null, null);
        // Unlike brings likeCount back to 0.
        assertEquals(0, get("/comment/nested/detail?commentId=" + rootId).get("data").get("comment").get("likeCount").asInt());

        // replyTotal depends on the view: the flat thread from r1 counts both replies of the
        // root's thread, the nested list only the root's direct reply, and nested children of r1
        // only carol's reply.
        assertEquals(2, get("/comment/flat/thread?commentId=" + r1).get("data").get("replyTotal").asInt());
        assertEquals(1, get("/comment/nested/list?bizType=ARTICLE&bizId=" + biz).get("data").get("list").get(0).get("replyTotal").asInt());
        assertEquals(1, get("/comment/nested/children?commentId=" + r1).get("data").get("total").asInt());
        // Without a parentId the layer list gives the single root; with the root as parentId it
        // gives r1.
        assertEquals(1, ok("/comment/layer/list", null, Map.of("bizType", "ARTICLE", "bizId", biz)).get("total").asInt());
        assertEquals(1, ok("/comment/layer/list", null, Map.of("bizType", "ARTICLE", "bizId", biz, "parentId", rootId)).get("total").asInt());

        // only the logged-in author deletes, whatever user the request names, and the comment goes with its replies
        fail("/comment/delete?id=" + rootId + "&userId=" + aliceId, register(uniqueName(), "Passw0rd!"), null);
        ok("/comment/delete?id=" + rootId, aliceToken, null);
        // Both the flat list and a count of undeleted rows by bizId show that the root and its two
        // replies are gone.
        assertEquals(0, get("/comment/flat/list?bizType=ARTICLE&bizId=" + biz).get("data").get("total").asInt());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM comment WHERE biz_id = ? AND deleted_at IS NULL", Integer.class, biz));
    }

    @Test
    void feedback() throws Exception {
        String token = systemToken();
        String ip = randomIp();
        // Uploaded as a temp file first; its id goes into the content's attachmentList as
        // tempFileId.
        String temp = multipart("/attach/temp/upload", ip, Map.of("file", "screen".getBytes())).get("data").get(0).get("id").asText();
        ok("/feedback/create", null, Map.of("data", Map.of("module", "CORE",
                "content", Map.of("title", "bug", "content", "it breaks", "attachmentList", List.of(Map.of("tempFileId", temp))))));
        // The feedback row is found through the article that holds its content text.
        String id = id("SELECT f.id FROM feedback f JOIN article a ON a.id = f.content_id WHERE a.content = 'it breaks'");
        JsonNode detail = ok("/feedback/detail?id=" + id, token, null);
        // A new feedback starts as PENDING.
        assertEquals(List.of("PENDING", "it breaks"), List.of(detail.get("status").asText(), detail.get("content").get("content").asText()));
        assertTrue(1 <= ok("/feedback/list", token, Map.of("index", 0, "size", 10)).get("total").asInt());
        // the temp file now belongs to the feedback's content article
        assertEquals(id("SELECT content_id FROM feedback WHERE id = ?", id), id("SELECT biz_id FROM attachment WHERE id = ?", temp));

        // a reply without the content
        ok("/feedback/update", token, Map.of("id", id, "response", Map.of("content", "fixed")));
        // Sending only a response leaves the content alone and moves the status to REPLIED.
        detail = ok("/feedback/detail?id=" + id, token, null);
        assertEquals(List.of("REPLIED", "it breaks", "fixed"), List.of(detail.get("status").asText(),
                detail.get("content").get("content").asText(), detail.get("response").get("content").asText()));
        ok("/feedback/delete?id=" + id, token, null);
        assertTrue(ok("/feedback/detail?id=" + id, token, null).isNull());
    }

    @Test
    void logger() throws Exception {
        String operation = uniqueName();
        ok("/log/create", systemToken(), Map.of("module", "COMMON", "level", "INFO", "operation", operation, "content", "from a client"));
        // Polls up to 50 × 100 ms = 5 s, since the row can appear after the call returns.
        for (int i = 0; i < 50 && jdbc.queryForObject("SELECT COUNT(*) FROM logger WHERE operation = ?", Integer.class, operation) == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals("from a client", id("SELECT content FROM logger WHERE operation = ?", operation));
        // Without a token and without content, the same call is refused.
        fail("/log/create", null, Map.of("module", "COMMON", "level", "INFO", "operation", operation));
    }

    @Test
    void icons() throws Exception {
        String square = "<svg viewBox=\"0 0 16 16\"><path d=\"M2 2H14V14H2Z\"/></svg>";
        String triangle = "<svg viewBox=\"0 0 16 16\"><path d=\"M8 1L15 15H1Z\"/></svg>";
        // Two icons inserted straight into the table with the code points e001 and e002.
        jdbc.update("INSERT INTO icon (id, name, unicode, svg, created_at) VALUES (UUID(), 'square', 'e001', ?, 0), (UUID(), 'triangle', 'e002', ?, 0)", square, triangle);
        try {
            // The names come back in the order square, triangle, and the maps are keyed by icon
            // name.
            assertEquals(List.of("square", "triangle"), JSON.convertValue(get("/icon/name/list").get("data"), List.class));
            assertEquals(triangle, get("/icon/svg/map").get("data").get("triangle").asText());
            assertEquals("e001", get("/icon/unicode/map").get("data").get("square").asText());

            HttpResponse<byte[]> ttf = bytes("/icon/export/ttf");
            assertEquals("font/ttf", ttf.headers().firstValue("Content-Type").orElse(""));
            // The exported font is parsed back, and its code points are de-duplicated and sorted,
            // so the check depends only on which characters the font maps.
            List<Integer> codePoints = TtfIconFontReader.readCharacters(ttf.body()).stream().map(CharacterMapping::getCodePoint).distinct().sorted().toList();
            assertEquals(List.of(0xe001, 0xe002), codePoints);
        } finally {
            // Removes every icon row, not only these two, whether or not the checks passed.
            jdbc.update("DELETE FROM icon");
        }
    }
}
