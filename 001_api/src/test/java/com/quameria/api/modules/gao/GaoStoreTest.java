/*
 * Exercises the gao store side: store CRUD and export, business days and their numbering, invite
 * registration, store-scoped access, gao users and roles, store tags and the auto-close task. Each
 * test builds its own stores and users through GaoTestBase, so tests share no data. The auto-close
 * task bean and the Redis locker are injected and driven directly, not over HTTP, so their
 * behaviour is checked without a schedule or a request. calendar reads business days between two
 * inclusive yyyyMMdd dates given as ints.
 */
package com.quameria.api.modules.gao;

import com.fasterxml.jackson.databind.JsonNode;
import com.quameria.api.modules.gao.task.GaoStoreAutoCloseDayTask;
import com.quameria.spring.util.Redis;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Stores, business days, invites and store scope, the auto-close task.
 */
class GaoStoreTest extends GaoTestBase {

    /**
     * Run by hand in the auto-close test instead of waiting for its schedule.
     */
    @Autowired
    private GaoStoreAutoCloseDayTask autoCloseDayTask;

    /**
     * lock(key, value, ms) returns whether the key was taken; the third argument acts as a
     * lifetime in milliseconds, as the 100 ms lock that has lapsed after a 300 ms sleep shows.
     */
    @Autowired
    @Qualifier("redisLocker")
    private Redis<String, Integer> redisLocker;

    /**
     * Both bounds are inclusive: begin = end = 20260102 returns that one day.
     */
    private JsonNode calendar(String token, String storeId, int begin, int end) {
        return ok("/gao/store/business/day/calendar?storeId=%s&beginDateValue=%d&endDateValue=%d".formatted(storeId, begin, end), token, null);
    }

    @Test
    void globalManagerCreatesStoreAndBusinessDaysAndExportsStores() throws Exception {
        String manager = globalManager();
        String code = uniqueName();
        String store = ok("/gao/store/create", manager, Map.of("code", code, "name", code)).asText();
        // Reusing the store code with another name is refused.
        fail("/gao/store/create", manager, Map.of("code", code, "name", uniqueName()));
        ok("/gao/store/update", manager, Map.of("id", store, "code", code, "name", code, "status", "ACTIVE", "telephone", "555"));
        assertEquals("555", ok("/gao/store/detail?id=" + store, manager, null).get("telephone").asText());

        // Three consecutive open days, numbered 1, 2 and 3 before any closing.
        for (int day : new int[]{20260101, 20260102, 20260103}) {
            ok("/gao/store/business/day/create", manager, Map.of("storeId", store, "dateValue", day));
        }
        // closing the middle day drops its number and moves the next open day down
        String middle = calendar(manager, store, 20260102, 20260102).get(0).get("id").asText();
        // Closing 20260102 gives numbers 1, none, 2: the third day moves down to 2.
        ok("/gao/store/business/day/update", manager, Map.of("id", middle, "storeId", store, "dateValue", 20260102, "status", "CLOSED"));
        List<String> numbers = new ArrayList<>();
        calendar(manager, store, 20260101, 20260131).forEach(day -> numbers.add(day.get("businessDayNo").asText()));
        // A JSON null number reads as the text "null" through asText.
        assertEquals(List.of("1", "null", "2"), numbers);

        byte[] xlsx = download("/gao/store/export", manager, Map.of("index", 0, "size", 10));
        // Other tests' stores share the export, so only containment of this code is checked.
        assertTrue(column(xlsx, 0).contains(code), column(xlsx, 0)::toString);

        ok("/gao/store/delete?id=" + store, manager, null);
        // Detail of a deleted store returns null data.
        assertTrue(ok("/gao/store/detail?id=" + store, manager, null).isNull());
    }

    @Test
    void inviteRegistersStoreManagerConfinedToOwnStore() {
        String manager = globalManager();
        String own = store(manager, false);
        String other = store(manager, false);
        // A freshly registered user with no gao role is refused the store list.
        fail("/gao/store/list", register(uniqueName(), "secret12"), Map.of("index", 0, "size", 1));

        String role = id("SELECT `id` FROM `role` WHERE `module_code` = 'GAO' AND `code` = 'STORE_MANAGER'");
        // Invite code for STORE_MANAGER bound to the own store; validate and register below are
        // called without a token.
        String code = ok("/gao/user/invite", manager, Map.of("roleId", role, "storeId", own)).get("code").asText();
        assertTrue(ok("/gao/user/invite/validate", null, Map.of("code", code)).get("valid").asBoolean());
        // 139 plus eight random digits gives an eleven-digit phone number.
        String phone = "139" + ThreadLocalRandom.current().nextInt(10_000_000, 100_000_000);
        // A mutable copy, so the refused password can be replaced and the same code sent again.
        Map<String, Object> data = new HashMap<>(Map.of("code", code, "name", uniqueName(), "phoneNo", phone, "password", "short"));
        fail("/gao/user/invite/register", null, Map.of("data", data));
        // the refused password left the code usable
        data.put("password", "secret12");
        String storeManager = ok("/gao/user/invite/register", null, Map.of("data", data)).get("token").asText();
        // After a successful register the code no longer validates: it is single-use.
        fail("/gao/user/invite/validate", null, Map.of("code", code));

        assertEquals(own, ok("/gao/store/user", storeManager, null).get("id").asText());
        JsonNode users = ok("/gao/user/list", storeManager, Map.of("index", 0, "size", 10));
        // The store manager's user list is limited to its own store and shows only itself.
        assertEquals(1, users.get("total").asInt());
        assertEquals(phone, users.get("list").get(0).get("user").get("phoneNo").asText());
        String event = event(manager, other, Map.of());
        String rule = ok("/gao/customer/point/rule/create", manager,
                Map.of("storeId", other, "eventId", event, "name", "r", "triggerType", "EVERY_TIME", "pointValue", 1)).asText();
        // Rule detail in the other store is refused for the store manager.
        assertEquals("无权操作其他门店数据", fail("/gao/customer/point/rule/detail?id=" + rule, storeManager, null));
    }

    @Test
    void inviteLockIsReleasedOnlyByItsHolder() throws InterruptedException {
        // the first holder's lock expired and another took it: the first one's release leaves it held
        String key = "GAO:USER:INVITE:CONSUME:" + uniqueName();
        // Holder 1 locks for 100 ms and the sleep outlasts that; holder 2 then takes the key,
        // holder 1's release leaves it held so holder 3 fails, and after holder 2's release holder
        // 3 succeeds.
        assertTrue(redisLocker.lock(key, 1, 100));
        Thread.sleep(300);
        assertTrue(redisLocker.lock(key, 2, 60_000));
        redisLocker.releaseLock(key, 1);
        assertFalse(redisLocker.lock(key, 3, 60_000));
        redisLocker.releaseLock(key, 2);
        // A 100 ms lifetime lets the key lapse on its own after the test.
        assertTrue(redisLocker.lock(key, 3, 100));
    }

    @Test
    void gaoUsersAndRoles() {
        String manager = globalManager();
        String first = store(manager, false);
        String second = store(manager, false);
        String phone = "138" + ThreadLocalRandom.current().nextInt(10_000_000, 100_000_000);
        // /gao/user/create returns the gao user id here, which is used for update, transfer,
        // detail and delete.
        String gaoUser = ok("/gao/user/create", manager, Map.of("storeId", first,
                "user", Map.of("name", uniqueName(), "phoneNo", phone, "password", "secret12"))).get("id").asText();
        // Disabling and a remark are applied before the move to the second store, and both survive
        // it.
        ok("/gao/user/update", manager, Map.of("id", gaoUser, "enabled", false, "remark", "night shift"));
        ok("/gao/user/transfer/store", manager, Map.of("id", gaoUser, "storeId", second));
        JsonNode detail = ok("/gao/user/detail?id=" + gaoUser, manager, null);
        // asText of the JSON boolean gives "false".
        assertEquals(List.of(second, "false", "night shift", phone), List.of(detail.get("storeId").asText(),
                detail.get("enabled").asText(), detail.get("remark").asText(), detail.get("user").get("phoneNo").asText()));
        ok("/gao/user/delete?id=" + gaoUser, manager, null);
        // After delete the second store lists no gao users.
        assertEquals(0, ok("/gao/user/list", manager, Map.of("equalsExample", Map.of("storeId", second), "index", 0, "size", 10)).get("total").asInt());

        // a global manager grants only roles inside its delegation set (empty by default); System grants both
        assertEquals(0, ok("/gao/role/available/list", manager, null).size());
        List<String> roles = new ArrayList<>();
        // Role codes the system token may grant.
        ok("/gao/role/available/list", systemToken(), null).forEach(role -> roles.add(role.get("code").asText()));
        assertTrue(roles.containsAll(List.of("GLOBAL_MANAGER", "STORE_MANAGER")), roles::toString);
        assertEquals(2, ok("/gao/user/role/list", manager, null).size());
    }

    @Test
    void storeTags() throws Exception {
        String manager = globalManager();
        String store = store(manager, false);
        // The tag is owned by the store; its zhCN label comes back as name in detail.
        String tag = ok("/gao/tag/create", manager, Map.of("ownerId", store, "zhCN", "VIP")).get("id").asText();
        ok("/gao/tag/update", manager, Map.of("id", tag, "zhCN", "SVIP"));
        assertEquals("SVIP", ok("/gao/tag/detail?id=" + tag, manager, null).get("name").asText());
        assertEquals(1, ok("/gao/tag/list", manager, Map.of("equalsExample", Map.of("ownerId", store), "index", 0, "size", 10)).get("total").asInt());

        String customer = customer(manager, store, "C1", "Tess");
        ok("/gao/tag/apply", manager, Map.of("bizType", "GAO_CUSTOMER", "bizId", customer, "tagIdList", List.of(tag)));
        // The raw body is parsed and its data read directly, so this call is not checked by ok.
        JsonNode applied = JSON.readTree(download("/gao/tag/list/biz/id?bizType=GAO_CUSTOMER&bizId=" + customer, manager, null));
        assertEquals(List.of(tag), ids(applied.get("data")));
        // The customer list filtered by the tag returns exactly the tagged customer.
        JsonNode tagged = ok("/gao/customer/list", manager, Map.of("storeId", store, "tagIdList", List.of(tag), "index", 0, "size", 10));
        assertEquals(List.of(customer), ids(tagged.get("list")));
        // a store manager tags only its own store's records, and only with its own store's tags
        String storeManager = storeManager(manager, store);
        String other = store(manager, false);
        String otherTag = ok("/gao/tag/create", manager, Map.of("ownerId", other, "zhCN", "VIP")).get("id").asText();
        String otherCustomer = customer(manager, other, "C1", "Tess");
        // A customer of another store is refused even with an empty tag list.
        assertEquals("无权操作其他门店数据", fail("/gao/tag/apply", storeManager, Map.of("bizType", "GAO_CUSTOMER", "bizId", otherCustomer, "tagIdList", List.of())));
        // Tagging an own customer with another store's tag is refused.
        assertEquals("未找到标签", fail("/gao/tag/apply", storeManager, Map.of("bizType", "GAO_CUSTOMER", "bizId", customer, "tagIdList", List.of(otherTag))));
        // Own customer with own tag is accepted for the store manager.
        ok("/gao/tag/apply", storeManager, Map.of("bizType", "GAO_CUSTOMER", "bizId", customer, "tagIdList", List.of(tag)));

        ok("/gao/tag/delete?id=" + tag, manager, null);
        // After delete the store owns no tags.
        assertEquals(0, ok("/gao/tag/list", manager, Map.of("equalsExample", Map.of("ownerId", store), "index", 0, "size", 10)).get("total").asInt());
    }

    @Test
    void autoCloseTaskClosesYesterdayWithoutRecords() {
        String manager = globalManager();
        // autoClosedDay true, and no business days or records are created for this store.
        String store = store(manager, true);
        autoCloseDayTask.run();
        // Yesterday as a yyyyMMdd int, the format calendar takes.
        int yesterday = Integer.parseInt(LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE));
        JsonNode days = calendar(manager, store, yesterday, yesterday);
        // After one run, yesterday's entry shows CLOSED.
        assertEquals("CLOSED", days.get(0).get("status").asText(), days::toString);
    }
}
