/*
 * Exercises the gao customer, event, event-record, point-rule, point-account and chart endpoints
 * end to end over HTTP. Each test starts from a fresh global manager and a fresh store from
 * GaoTestBase, so tests share no rows and can run in any order. The private helpers record,
 * balance and rule wrap the point flow: rule sets up an active rule, record creates a record and
 * reads its id back from the database, and balance reads the customer's account. Results are
 * checked through response bodies, direct SQL lookups and xlsx exports read back by column.
 */
package com.quameria.api.modules.gao;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Customers, events, event records, points and charts.
 */
class GaoCustomerEventPointTest extends GaoTestBase {

    /**
     * Creates a record, then returns the id of the customer's newest non-deleted record by
     * created_at, so it must be called right after the create it reads back.
     */
    private String record(String token, String storeId, String customerId, String eventId) {
        ok("/gao/event/record/create", token, Map.of("storeId", storeId, "customerId", customerId, "eventId", eventId));
        return id("SELECT `id` FROM `gao_event_record` WHERE `customer_id` = ? AND `deleted_at` IS NULL ORDER BY `created_at` DESC LIMIT 1", customerId);
    }

    /**
     * Reads the customer's point balance in the store from the account detail endpoint.
     */
    private long balance(String token, String storeId, String customerId) {
        return ok("/gao/customer/point/account/detail?customerId=%s&storeId=%s".formatted(customerId, storeId), token, null).get("balance").asLong();
    }

    /**
     * Creates an ACTIVE rule whose name is its trigger type and returns the endpoint's data as
     * text, the new rule's id.
     */
    private String rule(String token, String storeId, String eventId, String triggerType, long pointValue) {
        return ok("/gao/customer/point/rule/create", token, Map.of("storeId", storeId, "eventId", eventId, "name", triggerType,
                "status", "ACTIVE", "triggerType", triggerType, "pointValue", pointValue)).asText();
    }

    /**
     * Covers customer create, lookup, update, cross-store refusal, invites, export, statistics and
     * delete within one store.
     */
    @Test
    void customers() throws Exception {
        String manager = globalManager();
        String store = store(manager, false);
        String alice = customer(manager, store, "C1", "Alice");
        String bob = customer(manager, store, "C2", "Bob");
        // A second customer with the code C1 in the same store is refused.
        fail("/gao/customer/create", manager, Map.of("storeId", store, "code", "C1", "name", "Other"));
        assertEquals(alice, ok("/gao/customer/find/code?storeId=%s&code=C1".formatted(store), manager, null).get("id").asText());
        assertEquals(bob, ok("/gao/customer/find/name?storeId=%s&name=Bob".formatted(store), manager, null).get("id").asText());
        ok("/gao/customer/update", manager, Map.of("id", bob, "storeId", store, "code", "C2", "name", "Bobby", "gender", "MALE"));
        // The keyword matches only the renamed customer, so the total is 1 of the store's 2.
        assertEquals(1, ok("/gao/customer/list", manager, Map.of("storeId", store, "keyword", "Bobby", "index", 0, "size", 10)).get("total").asInt());
        // a manager of another store can't take Bob into it
        String otherManager = storeManager(manager, store(manager, false));
        // The request omits storeId, and the exact message text is compared, so rewording it on
        // the server breaks this line.
        assertEquals("customer.storeId invalid", fail("/gao/customer/update", otherManager, Map.of("id", bob, "code", "C9", "name", "Moved")));
        // Bob's store, code and name must still be the values from the earlier update.
        JsonNode unchanged = ok("/gao/customer/detail?id=" + bob, manager, null);
        assertEquals(List.of(store, "C2", "Bobby"), List.of(unchanged.get("storeId").asText(), unchanged.get("code").asText(), unchanged.get("name").asText()));

        // Alice introduced Bob
        ok("/gao/customer/invite/save?introducerCustomerId=%s&customerId=%s".formatted(alice, bob), manager, null);
        // Alice's invited list now holds exactly Bob.
        assertEquals(List.of(bob), ids(ok("/gao/customer/invited/list?introducerCustomerId=" + alice, manager, null)));
        assertEquals("Alice", ok("/gao/customer/detail?id=" + bob, manager, null).get("introducerCustomer").get("name").asText());
        // The export is filtered by store through equalsExample, so only Alice and Bob appear.
        byte[] xlsx = download("/gao/customer/export", manager, Map.of("equalsExample", Map.of("storeId", store)));
        // The expected row order puts Bob, created second, before Alice.
        assertEquals(List.of("Bobby", "Alice"), column(xlsx, 1));
        assertEquals(List.of("0", "1"), column(xlsx, 11));

        // The customer helper creates everyone as FEMALE and Bob was updated to MALE, so the
        // gender statistics hold two groups.
        assertEquals(2, ok("/gao/customer/state/gender?storeId=" + store, manager, null).size());
        // A beginCreatedAt of 0 takes every day since the epoch; the last entry's running total
        // counts both customers.
        JsonNode daily = ok("/gao/customer/state/daily", manager, Map.of("storeId", store, "beginCreatedAt", 0));
        assertEquals(2, daily.get(daily.size() - 1).get("totalCustomerCount").asInt());

        // Deleting Bob's invite leaves Alice with an empty invited list.
        ok("/gao/customer/invite/delete?customerId=" + bob, manager, null);
        assertEquals(0, ok("/gao/customer/invited/list?introducerCustomerId=" + alice, manager, null).size());
        // a deleted introducer leaves the invitee's detail readable
        ok("/gao/customer/invite/save?introducerCustomerId=%s&customerId=%s".formatted(alice, bob), manager, null);
        // Bob's invite is saved again first so that Alice's deletion happens while she is still
        // his introducer.
        ok("/gao/customer/delete?id=" + alice, manager, null);
        assertTrue(ok("/gao/customer/detail?id=" + bob, manager, null).get("introducerCustomer").isNull());
        // Only Bob remains in the store's list after Alice's deletion.
        assertEquals(1, ok("/gao/customer/list", manager, Map.of("storeId", store, "index", 0, "size", 10)).get("total").asInt());
    }

    /**
     * Covers event create, valid-list filtering, update, ordering and store-scoped delete.
     */
    @Test
    void events() {
        String manager = globalManager();
        String store = store(manager, false);
        // An empty field map keeps the helper's default status ACTIVE; the second event overrides
        // it to DRAFT.
        String active = event(manager, store, Map.of());
        String draft = event(manager, store, Map.of("status", "DRAFT"));
        // The plain list counts both events whatever their status.
        assertEquals(2, ok("/gao/event/list", manager, Map.of("equalsExample", Map.of("storeId", store), "index", 0, "size", 10)).get("total").asInt());
        // The valid list holds only the ACTIVE event, so the draft is left out.
        assertEquals(List.of(active), ids(ok("/gao/event/list/valid?storeId=" + store, manager, null)));

        // Activating the draft also makes it a NUMBER event measured in CENT.
        ok("/gao/event/update", manager, Map.of("id", draft, "storeId", store, "name", "paid", "status", "ACTIVE", "valueType", "NUMBER", "valueUnit", "CENT"));
        assertEquals("NUMBER", ok("/gao/event/detail?id=" + draft, manager, null).get("valueType").asText());
        // The body is the full id order; the valid list afterwards follows it, draft first.
        ok("/gao/event/sort", manager, List.of(draft, active));
        assertEquals(List.of(draft, active), ids(ok("/gao/event/list/valid?storeId=" + store, manager, null)));
        // a manager of another store can't delete it
        String otherManager = storeManager(manager, store(manager, false));
        // storeManager grants EVENT:DELETE, so this refusal comes from store scope and not from a
        // missing permission.
        assertEquals("无权操作其他门店数据", fail("/gao/event/delete?id=" + active, otherManager, null));
        ok("/gao/event/delete?id=" + active, manager, null);
        assertEquals(List.of(draft), ids(ok("/gao/event/list/valid?storeId=" + store, manager, null)));
    }

    /**
     * Covers value rules on records, the three create endpoints, totals, update, export, ranking
     * and deletion of records and their customer.
     */
    @Test
    void eventRecords() throws Exception {
        String manager = globalManager();
        String store = store(manager, false);
        String carol = customer(manager, store, "C1", "Carol");
        // requireValue makes numberValue mandatory, as the next, refused create shows.
        String paid = event(manager, store, Map.of("valueType", "NUMBER", "valueUnit", "CENT", "requireValue", true));
        assertEquals("事件需要提交数值", fail("/gao/event/record/create", manager, Map.of("storeId", store, "customerId", carol, "eventId", paid)));
        // Three records are created through the single, batch and customer-creating endpoints,
        // worth 300, 200 and 100; the last also creates customer Dave with code C2.
        ok("/gao/event/record/create", manager, Map.of("storeId", store, "customerId", carol, "eventId", paid, "numberValue", 300));
        ok("/gao/event/record/create/batch", manager, List.of(Map.of("storeId", store, "customerId", carol, "eventId", paid, "numberValue", 200)));
        ok("/gao/event/record/create/customer", manager, Map.of("storeId", store, "code", "C2", "name", "Dave",
                "eventRecordList", List.of(Map.of("eventId", paid, "numberValue", 100))));

        // Total and value sum: 3 records and 300 + 200 + 100 = 600.
        JsonNode list = ok("/gao/event/record/list", manager, Map.of("storeId", store, "eventIdList", List.of(paid), "index", 0, "size", 10));
        assertEquals(3, list.get("total").asInt());
        assertEquals(600, list.get("numberValueTotal").asInt());
        // The 300 record is found by its value, as the single create's response is not used.
        String first = id("SELECT `id` FROM `gao_event_record` WHERE `customer_id` = ? AND `number_value` = 300", carol);
        ok("/gao/event/record/update", manager, Map.of("id", first, "storeId", store, "numberValue", 350, "remark", "tip"));
        JsonNode detail = ok("/gao/event/record/detail?id=" + first, manager, null);
        assertEquals("tip", detail.get("remark").asText());
        // businessDayNo reads 1 for the record's day in this store.
        assertEquals(1, detail.get("businessDayNo").asInt());
        assertEquals("Carol", detail.get("customer").get("name").asText());

        byte[] xlsx = download("/gao/event/record/export", manager, Map.of("storeId", store));
        // Export row order is not asserted; sorting the codes compares only the content: two rows
        // for Carol (C1) and one for Dave (C2).
        assertEquals(List.of("C1", "C1", "C2"), column(xlsx, 0).stream().sorted().toList());
        // Ranks customers by total value: 2 customers, Carol first with 350 + 200 = 550 over 2
        // events, on 1 recent continuous day since both fall on today.
        JsonNode rank = ok("/gao/event/record/rank", manager, Map.of("storeId", store, "rankType", "TOTAL_NUMBER_VALUE", "index", 0, "size", 10));
        assertEquals(2, rank.get("total").asInt());
        JsonNode top = rank.get("list").get(0);
        assertEquals(List.of(1, 550, 2, 1), List.of(top.get("rank").asInt(), top.get("totalNumberValue").asInt(),
                top.get("totalEventCount").asInt(), top.get("recentContinuousEventDays").asInt()));
        assertEquals("Carol", top.get("customer").get("name").asText());

        // After deleting the 350 record, the store lists the 200 and 100 records.
        ok("/gao/event/record/delete?id=" + first, manager, null);
        assertEquals(2, ok("/gao/event/record/list", manager, Map.of("storeId", store, "index", 0, "size", 10)).get("total").asInt());
        // a deleted customer's records still list and open, without the customer
        ok("/gao/customer/delete?id=" + carol, manager, null);
        // Filtering by the deleted customer's id still returns her remaining 200 record, with
        // customer null.
        JsonNode orphan = ok("/gao/event/record/list", manager, Map.of("storeId", store, "customerId", carol, "index", 0, "size", 10)).get("list").get(0);
        assertTrue(orphan.get("customer").isNull());
        // Record detail also opens with customer null.
        assertTrue(ok("/gao/event/record/detail?id=" + orphan.get("id").asText(), manager, null).get("customer").isNull());
    }

    /**
     * An EVERY_TIME rule of 10 over two records gives 2 × 10 = 20 and one ledger entry per record.
     */
    @Test
    void everyTimeRuleEarnsOnEachRecord() {
        String manager = globalManager();
        String store = store(manager, false);
        String customer = customer(manager, store, "C1", "Erin");
        String event = event(manager, store, Map.of());
        rule(manager, store, event, "EVERY_TIME", 10);
        record(manager, store, customer, event);
        record(manager, store, customer, event);
        assertEquals(20, balance(manager, store, customer));
        assertEquals(2, ok("/gao/customer/point/ledger/list", manager, Map.of("storeId", store, "customerId", customer, "index", 0, "size", 10)).get("total").asInt());
    }

    /**
     * A FIRST_TIME rule of 100 pays only for the first record: the balance stays 100 after the
     * second.
     */
    @Test
    void firstTimeRuleEarnsOnce() {
        String manager = globalManager();
        String store = store(manager, false);
        String customer = customer(manager, store, "C1", "Finn");
        String event = event(manager, store, Map.of());
        rule(manager, store, event, "FIRST_TIME", 100);
        String record = record(manager, store, customer, event);
        record(manager, store, customer, event);
        assertEquals(100, balance(manager, store, customer));
        // The first record's detail reports the 100 points it earned.
        assertEquals(100, ok("/gao/event/record/detail?id=" + record, manager, null).get("earnedPointValue").asInt());
    }

    /**
     * Two records under an EVERY_TIME rule of 10 give 20; deleting the second brings the balance
     * back to 10.
     */
    @Test
    void deletedRecordRevokesItsPoints() {
        String manager = globalManager();
        String store = store(manager, false);
        String customer = customer(manager, store, "C1", "Gina");
        String event = event(manager, store, Map.of());
        rule(manager, store, event, "EVERY_TIME", 10);
        record(manager, store, customer, event);
        String second = record(manager, store, customer, event);
        ok("/gao/event/record/delete?id=" + second, manager, null);
        assertEquals(10, balance(manager, store, customer));
        // The REVOKE ledger entry for the deleted record carries a delta of -10.
        JsonNode ledger = ok("/gao/customer/point/ledger/list", manager, Map.of("storeId", store, "changeType", "REVOKE", "index", 0, "size", 10));
        assertEquals(-10, ledger.get("list").get(0).get("pointDelta").asInt());
    }

    /**
     * Posting the same adjust body twice, with one adjustRequestId, raises the balance by 7 once,
     * not to 14.
     */
    @Test
    void adjustRepeatedWithSameRequestIdCountsOnce() {
        String manager = globalManager();
        String store = store(manager, false);
        String customer = customer(manager, store, "C1", "Hank");
        Map<String, Object> adjust = Map.of("adjustRequestId", UUID.randomUUID().toString(), "storeId", store, "customerId", customer,
                "pointDelta", 7, "remark", "gift");
        ok("/gao/customer/point/adjust", manager, adjust);
        // The second call still succeeds; only the balance shows it was not applied again.
        ok("/gao/customer/point/adjust", manager, adjust);
        // A fresh request id with -8 against the balance of 7 would leave -1, so it is refused.
        assertEquals(7, balance(manager, store, customer));
        // a balance can't go below zero
        fail("/gao/customer/point/adjust", manager, Map.of("adjustRequestId", UUID.randomUUID().toString(), "storeId", store,
                "customerId", customer, "pointDelta", -8, "remark", "too much"));
    }

    /**
     * Covers rule validation, conditionJson, update, ordering, listing and delete.
     */
    @Test
    void pointRules() {
        String manager = globalManager();
        String store = store(manager, false);
        String event = event(manager, store, Map.of());
        // AFTER_COUNT_EVERY_TIME without a conditionJson is refused; the same trigger with a
        // threshold of 3 is then accepted.
        fail("/gao/customer/point/rule/create", manager, Map.of("storeId", store, "eventId", event, "name", "n", "triggerType", "AFTER_COUNT_EVERY_TIME", "pointValue", 1));
        String first = rule(manager, store, event, "EVERY_TIME", 1);
        String second = ok("/gao/customer/point/rule/create", manager, Map.of("storeId", store, "eventId", event, "name", "tier",
                "status", "ACTIVE", "triggerType", "AFTER_COUNT_EVERY_TIME", "pointValue", 5, "conditionJson", Map.of("threshold", 3))).asText();
        // conditionJson comes back as a JSON object, so its threshold reads as a number.
        assertEquals(3, ok("/gao/customer/point/rule/detail?id=" + second, manager, null).get("conditionJson").get("threshold").asInt());
        ok("/gao/customer/point/rule/update", manager, Map.of("id", first, "storeId", store, "eventId", event, "name", "renamed",
                "triggerType", "EVERY_TIME", "pointValue", 2));
        // Sorting puts the second rule first, so its priority becomes 0.
        ok("/gao/customer/point/rule/sort", manager, List.of(second, first));
        Map<String, Object> page = Map.of("equalsExample", Map.of("storeId", store), "index", 0, "size", 10);
        assertEquals(2, ok("/gao/customer/point/rule/list", manager, page).get("total").asInt());
        assertEquals(0, ok("/gao/customer/point/rule/detail?id=" + second, manager, null).get("priority").asInt());
        assertEquals("renamed", ok("/gao/customer/point/rule/detail?id=" + first, manager, null).get("name").asText());
        // After deleting the first rule, the store's list holds only the tier rule.
        ok("/gao/customer/point/rule/delete?id=" + first, manager, null);
        assertEquals(1, ok("/gao/customer/point/rule/list", manager, page).get("total").asInt());
    }

    /**
     * One customer and one record of value 40 feed every store and customer chart in a window
     * around now.
     */
    @Test
    void charts() {
        String manager = globalManager();
        String store = store(manager, false);
        String customer = customer(manager, store, "C1", "Ivy");
        String event = event(manager, store, Map.of("valueType", "NUMBER", "valueUnit", "CENT"));
        ok("/gao/event/record/create", manager, Map.of("storeId", store, "customerId", customer, "eventId", event, "numberValue", 40));
        // The window runs from one day (86,400,000 ms) before now to one minute after, so today's
        // customer and record fall inside it.
        long now = System.currentTimeMillis();
        Map<String, Object> range = Map.of("storeId", store, "beginAt", now - 86_400_000L, "endAt", now + 60_000L);
        assertEquals(1, ok("/gao/store/chart/customer/daily", manager, range).get(0).get("newCustomerCount").asInt());
        // FEMALE is the customer helper's fixed gender.
        assertEquals("FEMALE", ok("/gao/store/chart/customer/gender?storeId=" + store, manager, null).get(0).get("gender").asText());
        assertEquals(1, ok("/gao/store/chart/event/record/daily", manager, range).get(0).get("dailyCount").asInt());
        // The daily value sum is the single record's 40.
        assertEquals(40, ok("/gao/store/chart/event/record/number-value/daily", manager, range).get(0).get("dailyNumberValue").asInt());
        assertEquals("Ivy", ok("/gao/store/chart/event/record/calendar", manager, range).get(0).get("customerName").asText());
        // Same window limited to the one customer, for the customer-scoped charts.
        Map<String, Object> customerRange = Map.of("storeId", store, "customerId", customer, "beginAt", now - 86_400_000L, "endAt", now + 60_000L);
        assertEquals(1, ok("/gao/customer/chart/event/record/daily", manager, customerRange).get(0).get("dailyCount").asInt());
        assertEquals("C1", ok("/gao/customer/chart/event/record/calendar", manager, customerRange).get(0).get("customerCode").asText());
    }
}
