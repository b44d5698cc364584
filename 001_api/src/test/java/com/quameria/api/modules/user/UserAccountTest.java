/*
 * Checks the user endpoints end to end against the running program: the builtin rows made at
 * start, the captcha, register and login, the per-address rate limit, profile and password
 * changes, phone verification, account cancel and the System user's admin jobs. Captcha answers
 * and phone codes are read back from the two Redis stores injected by qualifier, keyed by CAPTCHA:
 * plus the captcha id and USER:PHONE:VERIFY: plus the number. Each test registers its own unique
 * user. The captcha interceptor's env is switched to prod only inside captchaIsCheckedInProd and
 * restored to dev, so the other tests log in without a captcha.
 */
package com.quameria.api.modules.user;

import com.fasterxml.jackson.databind.JsonNode;
import com.quameria.api.ApiTestBase;
import com.quameria.api.annotation.CaptchaValidInterceptor;
import com.quameria.spring.util.Redis;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The user jobs of /user through HTTP, from the program's start.
 */
class UserAccountTest extends ApiTestBase {

    /**
     * Its env field decides whether captchas are checked; captchaIsCheckedInProd changes it by
     * reflection.
     */
    @Autowired
    private CaptchaValidInterceptor captchaValidInterceptor;

    /**
     * Holds captcha answers, so the test can send the right one without reading the image.
     */
    @Autowired
    @Qualifier("redisCaptcha")
    private Redis<String, String> redisCaptcha;

    @Autowired
    @Qualifier("redisUserPhoneVerify")
    private Redis<String, String> redisUserPhoneVerify;

    @Test
    void startCreatesBuiltinPermissionsRolesAndSystemUser() {
        // Start-up must have made 75 builtin permissions; only the four builtin roles named here
        // are counted.
        assertEquals(75, jdbc.queryForObject("SELECT COUNT(*) FROM `permission` WHERE `builtin` IS TRUE", Integer.class));
        assertEquals(4, jdbc.queryForObject("SELECT COUNT(*) FROM `role` WHERE `builtin` IS TRUE AND `code` IN ('SYSTEM','ADMIN','GLOBAL_MANAGER','STORE_MANAGER')", Integer.class));
        // The user's roles and permissions come back as text in MODULE:CODE form, which the
        // contains checks search.
        JsonNode user = ok("/user/login/token", systemToken(), null).get("user");
        assertTrue(user.get("roleList").toString().contains("CORE:SYSTEM"));
        // SYSTEM inherits ADMIN's permissions
        assertTrue(user.get("permissionList").toString().contains("CORE:USER:DELETE"));
    }

    @Test
    void captchaIsCheckedInProd() {
        String name = uniqueName();
        register(name, "secret12");
        JsonNode captcha = get("/captcha?width=120&height=40").get("data");
        // The image arrives as a PNG data URL; only its prefix is checked.
        assertTrue(captcha.get("data").asText().startsWith("data:image/png;base64,"));
        String id = captcha.get("id").asText();
        String answer = redisCaptcha.get("CAPTCHA:" + id);
        // The interceptor bean is shared with the other tests, so finally restores dev even when
        // an assertion fails.
        ReflectionTestUtils.setField(captchaValidInterceptor, "env", "prod");
        try {
            Map<String, Object> data = Map.of("user", name, "password", "secret12");
            assertEquals("invalid captcha", fail("/user/login", null, Map.of("captchaId", id, "captcha", "nope", "data", data)));
            // a captcha is used once, right or wrong
            assertEquals("invalid captcha", fail("/user/login", null, Map.of("captchaId", id, "captcha", answer, "data", data)));
            JsonNode next = get("/captcha?width=120&height=40").get("data");
            String nextAnswer = redisCaptcha.get("CAPTCHA:" + next.get("id").asText());
            // A new captcha is fetched because the first one is spent; its answer, sent
            // lower-cased, must still pass.
            ok("/user/login", null, Map.of("captchaId", next.get("id").asText(), "captcha", nextAnswer.toLowerCase(), "data", data));
        } finally {
            ReflectionTestUtils.setField(captchaValidInterceptor, "env", "dev");
        }
    }

    @Test
    void registerLoginTokenLoginLogout() {
        String name = uniqueName();
        String registered = register(name, "secret12");
        String token = login(name, "secret12");
        // Register already returns a token; a later login must issue a different one, and the two
        // sessions are separate.
        assertFalse(token.equals(registered));
        JsonNode response = ok("/user/login/token", token, null);
        assertEquals(token, response.get("token").asText());
        assertEquals(name, response.get("user").get("name").asText());
        // The password is left out of the user node.
        assertFalse(response.get("user").has("password"));
        ok("/user/logout", token, null);
        // A logged-out token is reported as invalid token, unlike a request that has no token at
        // all.
        assertEquals("invalid token", fail("/user/login/token", token, null));
        // the other session stays
        ok("/user/login/token", registered, null);
    }

    @Test
    void refusedWrongPasswordMissingTokenAndInvalidNames() {
        String name = uniqueName();
        register(name, "secret12");
        // Each refusal has its own message: wrong password, missing token, duplicate name.
        assertEquals("invalid password", fail("/user/login", null, Map.of("data", Map.of("user", name, "password", "wrong123"))));
        assertEquals("not found token", fail("/user/login/token", null, null));
        assertEquals("existed user name", fail("/user/register", null, Map.of("data", Map.of("name", name, "password", "secret12"))));
        // Names containing a dot, an at sign or a space are refused; only the refusal is checked,
        // not its message.
        for (String invalid : new String[]{"12.5", "a@b", "a b"}) {
            fail("/user/register", null, Map.of("data", Map.of("name", invalid, "password", "secret12")));
        }
        // a name that only starts with digits is valid (the database is this run's own)
        register("1a", "secret12");
        // A password of letters only is refused, while secret12, which has digits, passes
        // throughout.
        fail("/user/register", null, Map.of("data", Map.of("name", uniqueName(), "password", "letters")));
    }

    @Test
    void rateLimitPassesExactlyTheLimitPerWindow() {
        // The random address keeps earlier requests from other tests out of this window's count.
        String token = register(uniqueName(), "secret12");
        String ip = randomIp();
        // Ten calls from one address succeed and the eleventh in the same window gets
        // request_rate_limit, so the limit is 10.
        for (int i = 0; i < 10; i++) {
            assertEquals(20000, call("/user/login/token", token, null, ip).get("code").asInt());
        }
        assertEquals("request_rate_limit", call("/user/login/token", token, null, ip).get("message").asText());
    }

    @Test
    void profileUpdateAndPasswordChange() {
        String name = uniqueName();
        String token = register(name, "secret12");
        // The update answers with the changed user, and the login name stays unchanged, as the
        // check after it shows.
        JsonNode user = ok("/user/current/update", token, Map.of("nick", "Nick", "gender", "FEMALE", "description", "hello")).get("user");
        assertEquals("Nick", user.get("nick").asText());
        assertEquals("FEMALE", user.get("gender").asText());
        assertFalse(user.has("password"));
        assertEquals(name, ok("/user/login/token", token, null).get("user").get("name").asText());

        // A wrong old password is refused and changes nothing.
        assertEquals("invalid old password", fail("/user/update/password", token, Map.of("oldValue", "other123", "newValue", "secret34")));
        ok("/user/update/password", token, Map.of("oldValue", "secret12", "newValue", "secret34"));
        // After the change, both the current token and the old password are refused.
        assertEquals("invalid token", fail("/user/login/token", token, null));
        assertEquals("invalid password", fail("/user/login", null, Map.of("data", Map.of("user", name, "password", "secret12"))));
        login(name, "secret34");
    }

    @Test
    void phoneCodeSendAndCheckThenPhoneLogin() {
        String name = uniqueName();
        String token = register(name, "secret12");
        // 139 plus a random number from 10000000 to 99999998 always gives an 11-digit number, so
        // different tests rarely share a phone.
        String phone = "139" + (10_000_000 + (int) (Math.random() * 89_999_999));
        ok("/user/phone/verify/send", token, Map.of("phoneNo", phone));
        String code = redisUserPhoneVerify.get("USER:PHONE:VERIFY:" + phone);
        // Picks a code that surely differs from the real one: if the sent code is 000000, the test
        // sends 111111.
        String wrong = code.equals("000000") ? "111111" : "000000";
        assertEquals("invalid verify code", fail("/user/phone/verify", token, Map.of("phoneNo", phone, "verifyCode", wrong)));
        ok("/user/phone/verify", token, Map.of("phoneNo", phone, "verifyCode", code));
        // the verified phone number now logs in
        assertEquals(name, ok("/user/login", null, Map.of("data", Map.of("user", phone, "password", "secret12"))).get("user").get("name").asText());
    }

    @Test
    void cancelAccount() {
        String name = uniqueName();
        String token = register(name, "secret12");
        // Cancel requires the current password.
        assertEquals("invalid password", fail("/user/cancel", token, Map.of("password", "other123")));
        ok("/user/cancel", token, Map.of("password", "secret12"));
        // After cancel, the name no longer finds a user.
        assertEquals("not found user", fail("/user/login", null, Map.of("data", Map.of("user", name, "password", "secret12"))));
    }

    @Test
    void adminListDetailCreateUpdateDelete() {
        String system = systemToken();
        String name = uniqueName();
        // System creates the user directly, without registration.
        ok("/user/create", system, Map.of("name", name, "password", "secret12"));
        JsonNode page = ok("/user/list", system, Map.of("index", 0, "size", 10, "equalsExample", Map.of("name", name)));
        assertEquals(1, page.get("total").asInt());
        String id = page.get("list").get(0).get("id").asText();
        ok("/user/update", system, Map.of("id", id, "nick", "Renamed"));
        assertEquals("Renamed", ok("/user/detail?id=" + id, system, null).get("nick").asText());
        // the new user holds no USER permission
        String token = login(name, "secret12");
        // Without CORE:USER:READ, a user cannot read even their own detail; the refusal names the
        // permission.
        assertTrue(fail("/user/detail?id=" + id, token, null).contains("CORE:USER:READ"));
        ok("/user/delete?id=" + id, system, null);
        // The deleted id's detail still succeeds, but with null data.
        assertTrue(ok("/user/detail?id=" + id, system, null).isNull());
        String systemId = id("SELECT `id` FROM `user` WHERE `name` = 'System'");
        // The builtin System user cannot be deleted.
        assertEquals("invalid action", fail("/user/delete?id=" + systemId, system, null));
    }
}
