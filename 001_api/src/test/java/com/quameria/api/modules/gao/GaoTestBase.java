package com.quameria.api.modules.gao;

import com.fasterxml.jackson.databind.JsonNode;
import com.quameria.api.ApiTestBase;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Helpers of the gao tests: a global manager, a store, and exports read back with POI.
 */
abstract class GaoTestBase extends ApiTestBase {

    /**
     * Registers a user and grants it GAO GLOBAL_MANAGER with every GAO permission and the CORE tag ones:
     * the customer, event and record ones are granted to no builtin role, the tag ones to ADMIN only.
     * Returns the token.
     */
    protected String globalManager() {
        String name = uniqueName();
        String token = register(name, "secret12");
        grantRole(id("SELECT `id` FROM `user` WHERE `name` = ?", name), "GLOBAL_MANAGER", "p.`module_code` = 'GAO' OR p.`code` LIKE 'TAG:%'");
        return token;
    }

    /**
     * Creates a gao user of the store through /gao/user/create and grants it GAO STORE_MANAGER with
     * CUSTOMER:UPDATE, EVENT:DELETE and TAG:APPLY (no builtin role has them). Returns the token.
     */
    protected String storeManager(String manager, String storeId) {
        String name = uniqueName();
        String phone = "137" + ThreadLocalRandom.current().nextInt(10_000_000, 100_000_000);
        String userId = ok("/gao/user/create", manager, Map.of("storeId", storeId,
                "user", Map.of("name", name, "phoneNo", phone, "password", "secret12"))).get("userId").asText();
        grantRole(userId, "STORE_MANAGER", "p.`module_code` = 'GAO' AND p.`code` IN ('CUSTOMER:UPDATE', 'EVENT:DELETE') OR p.`code` = 'TAG:APPLY'");
        return login(name, "secret12");
    }

    /**
     * Gives the GAO role the permissions that the condition on {@code p} picks and it lacks, then grants the
     * role to the user through /user/role/authorized/create.
     */
    private void grantRole(String userId, String roleCode, String permissionCondition) {
        String role = id("SELECT `id` FROM `role` WHERE `module_code` = 'GAO' AND `code` = ?", roleCode);
        jdbc.update("""
                INSERT INTO `role_permission` (`id`, `role_id`, `permission_id`, `created_at`)
                SELECT UUID(), ?, p.`id`, 0 FROM `permission` p WHERE (%s)
                  AND NOT EXISTS (SELECT 1 FROM `role_permission` rp WHERE rp.`role_id` = ? AND rp.`permission_id` = p.`id`)
                """.formatted(permissionCondition), role, role);
        ok("/user/role/authorized/create", systemToken(), Map.of("userId", userId, "moduleCode", "GAO", "roleIdList", List.of(role)));
    }

    protected String store(String token, boolean autoClosedDay) {
        String code = uniqueName();
        return ok("/gao/store/create", token, Map.of("code", code, "name", code, "autoClosedDay", autoClosedDay)).asText();
    }

    /** creates an active event (the endpoint returns nothing) and returns its id */
    protected String event(String token, String storeId, Map<String, Object> fields) {
        String name = uniqueName();
        Map<String, Object> event = new java.util.HashMap<>(Map.of("storeId", storeId, "name", name, "status", "ACTIVE"));
        event.putAll(fields);
        ok("/gao/event/create", token, event);
        return id("SELECT `id` FROM `gao_event` WHERE `name` = ?", name);
    }

    protected String customer(String token, String storeId, String code, String name) {
        return ok("/gao/customer/create", token, Map.of("storeId", storeId, "code", code, "name", name, "gender", "FEMALE")).asText();
    }

    protected static List<String> ids(JsonNode list) {
        List<String> result = new ArrayList<>();
        list.forEach(item -> result.add(item.get("id").asText()));
        return result;
    }

    /** POSTs the body (or GETs when it is null) and returns the raw response body */
    protected byte[] download(String path, String token, Object body) throws Exception {
        return exchange(body == null ? "GET" : "POST", path, token, randomIp(), "application/json",
                body == null ? null : JSON.writeValueAsBytes(body)).body();
    }

    /** the cells of one column of an export's data rows (rows 0..3 are title, time, count and headers) */
    protected static List<String> column(byte[] xlsx, int index) throws Exception {
        try (Workbook workbook = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            Sheet sheet = workbook.getSheetAt(0);
            List<String> cells = new ArrayList<>();
            for (int row = 4; row <= sheet.getLastRowNum(); row++) {
                cells.add(sheet.getRow(row).getCell(index).getStringCellValue());
            }
            return cells;
        }
    }
}
