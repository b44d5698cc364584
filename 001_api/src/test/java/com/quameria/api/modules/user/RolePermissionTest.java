/*
 * Drives the permission and role endpoints with the System user's token, then checks both the
 * responses and what ordinary users may do afterwards. Ids are read straight from the database
 * through id, skipping soft-deleted rows. Granting follows a delegation chain: a new permission is
 * added to SYSTEM's delegation set, then to ADMIN's, and only then can a role under ADMIN hold it.
 * Each test uses permission and role codes that no other test uses (REPORT, DOC, AUDIT, BILL,
 * AUDITOR, READER, LEAD, CLERK), so that lookups by code find a single row.
 */
package com.quameria.api.modules.user;

import com.fasterxml.jackson.databind.JsonNode;
import com.quameria.api.ApiTestBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Permissions, roles and user-role grants of /user/permission and /user/role through HTTP, driven by
 * the builtin System user.
 */
class RolePermissionTest extends ApiTestBase {

    /**
     * Only rows whose deleted_at is null count, so a deleted permission with the same code is not
     * picked.
     */
    private String permissionId(String code) {
        return id("SELECT `id` FROM `permission` WHERE `code` = ? AND `deleted_at` IS NULL", code);
    }

    private String roleId(String code) {
        return id("SELECT `id` FROM `role` WHERE `code` = ? AND `deleted_at` IS NULL", code);
    }

    /**
     * Looks up a live user by name; deleted users are skipped.
     */
    private String userId(String name) {
        return id("SELECT `id` FROM `user` WHERE `name` = ? AND `deleted_at` IS NULL", name);
    }

    /**
     * Collects each element's id in order into a mutable list, which delegateToAdmin appends to;
     * an empty array gives an empty list.
     */
    private static List<String> ids(JsonNode list) {
        List<String> result = new ArrayList<>();
        list.forEach(item -> result.add(item.get("id").asText()));
        return result;
    }

    /** adds the permission to the delegation sets of SYSTEM, then ADMIN (a child only hands down what its parent does) */
    private void delegateToAdmin(String system, String permissionId) {
        // The order matters: ADMIN's update is refused unless SYSTEM's set already holds the
        // permission. Each pass reads the current set, appends the id and writes the whole list
        // back, so the existing delegations are kept.
        for (String role : List.of(roleId("SYSTEM"), roleId("ADMIN"))) {
            List<String> set = ids(ok("/user/role/delegation/list?roleId=" + role, system, null));
            set.add(permissionId);
            ok("/user/role/delegation/update", system, Map.of("id", role, "delegationPermissionIdList", set));
        }
    }

    @Test
    void permissionListCreateBatchUpdateDelete() {
        String system = systemToken();
        ok("/user/permission/create", system, Map.of("moduleCode", "CORE", "code", "REPORT:READ", "name", "报表读取"));
        // First page of up to 10 items with an exact filter on code; the same filter is reused
        // after the update and after the delete.
        Map<String, Object> byCode = Map.of("index", 0, "size", 10, "equalsExample", Map.of("code", "REPORT:READ"));
        JsonNode permission = ok("/user/permission/list", system, byCode).get("list").get(0);
        assertEquals("报表读取", permission.get("name").asText());
        // A newly created permission is immediately grantable in CORE by the System user.
        assertTrue(ids(ok("/user/permission/grantable/list?moduleCode=CORE", system, null)).contains(permission.get("id").asText()));

        // With two types, the batch must create exactly two permissions, which the DOC_ filter
        // finds with names starting with the prefix name.
        ok("/user/permission/create/batch", system, Map.of("moduleCode", "CORE", "prefixCode", "DOC", "prefixName", "文档", "types", List.of("CREATE", "READ")));
        Map<String, Object> docs = Map.of("index", 0, "size", 10, "likesExample", Map.of("code", "DOC_"));
        JsonNode batch = ok("/user/permission/list", system, docs);
        assertEquals(2, batch.get("total").asInt());
        batch.get("list").forEach(item -> assertTrue(item.get("name").asText().startsWith("文档"), item::toString));

        // an update that sends only the new name keeps it
        ok("/user/permission/update", system, Map.of("id", permission.get("id").asText(), "name", "报表查看"));
        assertEquals("报表查看", ok("/user/permission/list", system, byCode).get("list").get(0).get("name").asText());
        // After the delete, the same code filter finds nothing, so the list leaves deleted
        // permissions out.
        ok("/user/permission/delete?id=" + permission.get("id").asText(), system, null);
        assertEquals(0, ok("/user/permission/list", system, byCode).get("total").asInt());
    }

    @Test
    void grantedRoleOpensGuardedEndpointAndOthersAreRefused() {
        String system = systemToken();
        ok("/user/permission/create", system, Map.of("moduleCode", "CORE", "code", "AUDIT:READ", "name", "审计读取"));
        String audit = permissionId("AUDIT:READ");
        // Without this delegation, creating AUDITOR under ADMIN with AUDIT:READ would be refused,
        // as roleGrantsOnlyWhatItsParentDelegates shows.
        delegateToAdmin(system, audit);
        // AUDITOR sits under ADMIN and holds the new permission plus CORE's USER:READ, which gives
        // the two entries expected in its detail.
        ok("/user/role/create", system, Map.of("moduleCode", "CORE", "code", "AUDITOR", "name", "审计员", "parentRoleId", roleId("ADMIN"),
                "permissionIdList", List.of(audit, id("SELECT `id` FROM `permission` WHERE `module_code` = 'CORE' AND `code` = 'USER:READ'"))));
        String auditor = roleId("AUDITOR");
        JsonNode detail = ok("/user/role/detail?id=" + auditor, system, null);
        assertEquals("审计员", detail.get("name").asText());
        assertEquals(2, detail.get("permissionList").size());
        // The new role must appear in the plain list, among the roles System may manage and among
        // those it may grant.
        assertTrue(ids(ok("/user/role/list", system, Map.of("index", 0, "size", 100)).get("list")).contains(auditor));
        assertTrue(ids(ok("/user/role/manageable/list?moduleCode=CORE", system, null)).contains(auditor));
        assertTrue(ids(ok("/user/role/grantable/list?moduleCode=CORE", system, null)).contains(auditor));

        String granted = uniqueName();
        String other = uniqueName();
        // Two fresh users: one gets AUDITOR, the other stays without roles so that the guard has
        // someone to refuse.
        String grantedToken = register(granted, "secret12");
        String otherToken = register(other, "secret12");
        // Grants are made per user and module; sending a list replaces that user's CORE roles,
        // which the empty list further down uses to revoke.
        ok("/user/role/authorized/create", system, Map.of("userId", userId(granted), "moduleCode", "CORE", "roleIdList", List.of(auditor)));
        assertEquals(List.of(auditor), ids(ok("/user/role/authorized/list?userId=" + userId(granted), system, null)));
        assertTrue(ok("/user/role/authorized/permission?userId=" + userId(granted), system, null).toString().contains("AUDIT:READ"));
        // The granted user's existing token sees the role without logging in again.
        assertEquals("AUDITOR", ok("/user/role/current/detail/list", grantedToken, null).get(0).get("code").asText());

        // /user/list needs CORE:USER:READ, which AUDITOR supplies; the refusal of the other user
        // names that permission.
        ok("/user/list", grantedToken, Map.of("index", 0, "size", 1));
        assertTrue(fail("/user/list", otherToken, Map.of("index", 0, "size", 1)).contains("CORE:USER:READ"));
        // a granted user may not manage roles
        fail("/user/role/create", grantedToken, Map.of("moduleCode", "CORE", "code", "X", "name", "X", "parentRoleId", auditor));

        // The revocation applies to the token already issued, and the next call is refused.
        ok("/user/role/authorized/create", system, Map.of("userId", userId(granted), "moduleCode", "CORE", "roleIdList", List.of()));
        fail("/user/list", grantedToken, Map.of("index", 0, "size", 1));
    }

    @Test
    void parentRoleHolderGetsChildRolePermissions() {
        String system = systemToken();
        String admin = roleId("ADMIN");
        // Unlike the permissions the tests create, USER:READ is given to READER without any
        // delegateToAdmin call.
        String userRead = id("SELECT `id` FROM `permission` WHERE `module_code` = 'CORE' AND `code` = 'USER:READ'");
        ok("/user/role/create", system, Map.of("moduleCode", "CORE", "code", "READER", "name", "读者", "parentRoleId", admin, "permissionIdList", List.of(userRead)));
        // LEAD holds no permission of its own and lists READER as a child role.
        ok("/user/role/create", system, Map.of("moduleCode", "CORE", "code", "LEAD", "name", "组长", "parentRoleId", admin, "childRoleIdList", List.of(roleId("READER"))));
        String lead = roleId("LEAD");
        String name = uniqueName();
        String token = register(name, "secret12");
        // Granting only LEAD is enough to reach /user/list, so the holder of a role gets the
        // permissions of its child roles.
        ok("/user/role/authorized/create", system, Map.of("userId", userId(name), "moduleCode", "CORE", "roleIdList", List.of(lead)));
        ok("/user/list", token, Map.of("index", 0, "size", 1));
        assertEquals(List.of(roleId("READER")), ids(ok("/user/role/detail?id=" + lead, system, null).get("childRoleList")));

        // without the inheritance the permission is gone
        ok("/user/role/update", system, Map.of("id", lead, "childRoleIdList", List.of()));
        // With the children cleared, the same token loses READER's permission.
        fail("/user/list", token, Map.of("index", 0, "size", 1));

        // management parent: LEAD cannot go under itself; READER can go under LEAD
        assertFalse(ids(ok("/user/role/parent/grantable/list?roleId=" + lead, system, null)).contains(lead));
        // READER was created under ADMIN; moving it under LEAD is allowed and shows in
        // parentRoleId.
        ok("/user/role/parent/update", system, Map.of("id", roleId("READER"), "parentRoleId", lead));
        assertEquals(lead, ok("/user/role/detail?id=" + roleId("READER"), system, null).get("parentRoleId").asText());
        String reader = roleId("READER");
        ok("/user/role/delete?id=" + reader, system, null);
        // A deleted role no longer counts among the roles System can manage.
        assertFalse(ids(ok("/user/role/manageable/list?moduleCode=CORE", system, null)).contains(reader));
    }

    @Test
    void roleGrantsOnlyWhatItsParentDelegates() {
        String system = systemToken();
        ok("/user/permission/create", system, Map.of("moduleCode", "CORE", "code", "BILL:READ", "name", "账单读取"));
        String bill = permissionId("BILL:READ");
        String admin = roleId("ADMIN");
        ok("/user/role/create", system, Map.of("moduleCode", "CORE", "code", "CLERK", "name", "职员", "parentRoleId", admin));
        String clerk = roleId("CLERK");
        // CLERK cannot take BILL:READ while ADMIN has not been delegated it; the error names the
        // permission.
        assertTrue(fail("/user/role/update", system, Map.of("id", clerk, "permissionIdList", List.of(bill))).contains("BILL:READ"));
        // For the same reason, BILL:READ is not in CLERK's grantable list.
        assertFalse(ids(ok("/user/role/permission/grantable/list?roleId=" + clerk, system, null)).contains(bill));
        // ADMIN may not hand down what SYSTEM does not
        List<String> adminSet = ids(ok("/user/role/delegation/list?roleId=" + admin, system, null));
        // Adding BILL:READ to ADMIN before SYSTEM holds it is refused, which is why
        // delegateToAdmin walks SYSTEM first.
        adminSet.add(bill);
        assertTrue(fail("/user/role/delegation/update", system, Map.of("id", admin, "delegationPermissionIdList", adminSet)).contains("BILL:READ"));

        // Once both sets hold the permission, it is grantable both for delegation at ADMIN and as
        // a permission at CLERK, and the update refused above now succeeds.
        delegateToAdmin(system, bill);
        assertTrue(ids(ok("/user/role/delegation/grantable/list?roleId=" + admin, system, null)).contains(bill));
        assertTrue(ids(ok("/user/role/permission/grantable/list?roleId=" + clerk, system, null)).contains(bill));
        ok("/user/role/update", system, Map.of("id", clerk, "permissionIdList", List.of(bill)));
        // CLERK's detail must list exactly that one permission.
        assertEquals(List.of(bill), ids(ok("/user/role/detail?id=" + clerk, system, null).get("permissionList")));
    }
}
