/*
 * Drives the account flow end to end. Registration, password and SMS login, and password reset go
 * through AuthAction over HTTP. Profile changes then go through the UserInfoService bean, with the
 * registered token as the Authorization header. Each test makes fresh phone numbers from
 * System.nanoTime so runs do not collide, and checks the code field of each JSON reply.
 */
package com.normerix.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.normerix.WebApp;
import com.normerix.service.UserInfoService;
import com.normerix.utils.HttpsUtils;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 18 and 19: AuthAction over HTTP and UserInfoService, against the account stand-in.
 */
public class AccountTest {

    /**
     * Starts the shared web app before any test in this class.
     */
    @BeforeClass
    public static void start() throws Exception {
        WebApp.start();
    }

    private static JSONObject auth(String method, String... params) throws Exception {
        // Action names are AuthAction_ plus the method, e.g. AuthAction_userLogin.
        return JSON.parseObject(WebApp.post("AuthAction_" + method, params));
    }

    private static String data(JSONObject reply, String key) {
        // Fails, with the whole reply as the message, unless code is 0; otherwise returns one
        // field of data as text.
        assertEquals(reply.toJSONString(), 0, reply.getIntValue("code"));
        return reply.getJSONObject("data").getString(key);
    }

    private static String form(String phone, String key, String value) {
        // Builds the JSON form text by concatenation without escaping, so values must not contain
        // quotes.
        return "{\"phone\":\"" + phone + "\",\"" + key + "\":\"" + value + "\"}";
    }

    /**
     * Registers a new phone with password pw1 through AuthAction and answers its login token.
     */
    static String register(String phone) throws Exception {
        // Order matters: the phone must be unused, the registration code is exchanged for a ticket
        // equal to it, and the same code then registers the account.
        assertEquals("false", data(auth("userPhonecheckExisted", "phone", phone), "existed"));
        String code = data(auth("smsCodeSendOfRegist", "phone", phone), "code");
        assertEquals(code, data(auth("smsCodeRegister", "phone", phone, "code", code), "ticket"));
        return data(auth("userRegister", "form", "{\"phone\":\"" + phone + "\",\"passwd\":\"pw1\",\"code\":\"" + code + "\"}"), "token");
    }

    @Test
    public void authActions() throws Exception {
        // The remainder has at most eight digits, e.g. 12345678 gives 13912345678; smaller
        // remainders give shorter numbers.
        String phone = "139" + System.nanoTime() % 100000000;
        register(phone);
        assertTrue(data(auth("userLogin", "form", form(phone, "passwd", "pw1")), "token").length() > 0);
        // A wrong password answers code 400 in the body.
        assertEquals(400, auth("userLogin", "form", form(phone, "passwd", "bad")).getIntValue("code"));

        JSONObject sent = auth("smsCodeSendOfLogin", "phone", phone);
        assertEquals("/sms/code/login", data(sent, "purpose"));
        // A wrong code must fail before the code actually sent succeeds.
        assertEquals(400, auth("userSmsLogin", "form", form(phone, "code", "x")).getIntValue("code"));
        assertTrue(data(auth("userSmsLogin", "form", form(phone, "code", data(sent, "code"))), "token").length() > 0);

        assertEquals("/sms/code/reset", data(auth("smsCodeSendOfResetPasswd", "phone", phone), "purpose"));
        // The reset code doubles as the ticket for the reset request.
        String ticket = data(auth("smsCodeReset", "phone", phone), "code");
        assertEquals(phone, data(auth("userPasswordReset", "phone", phone, "passwd", "pw2", "ticket", ticket), "phone"));
        // Logging in with pw2 proves the reset took effect; data itself asserts code 0.
        data(auth("userLogin", "form", form(phone, "passwd", "pw2")), "token");
    }

    @Test
    public void userProfile() throws Exception {
        String phone = "138" + System.nanoTime() % 100000000, newPhone = "137" + System.nanoTime() % 100000000;
        UserInfoService users = WebApp.bean("userInfoService", UserInfoService.class);
        Map<String, Object> headers = new HashMap<String, Object>();
        headers.put("Authorization", register(phone));
        headers.put("t", "1");

        // The IM account is expected to be im_ followed by the phone.
        assertEquals("im_" + phone, data(JSON.parseObject(users.getUserImAccountInfo(headers)), "imAccount"));
        users.modUserNickName(headers, "name", "小明");
        users.modUserSex(headers, 1);
        users.modUserRealName(headers, "王小明");
        users.modUserHeaderImg(headers, "head", "a/b.png");
        String code = data(JSON.parseObject(users.getUserEmailCode(headers, "a@b.cn")), "code");
        users.modUserEmail(headers, code, "a@b.cn");
        JSONObject info = JSON.parseObject(users.getUserInfo(headers)).getJSONObject("data");
        assertEquals("小明|1|王小明|a/b.png|a@b.cn", info.getString("nickName") + "|" + info.getString("sex") + "|"
                + info.getString("realName") + "|" + info.getString("imageUrl") + "|" + info.getString("email"));

        code = data(JSON.parseObject(users.getModUserPhoneSmsCode(headers, newPhone)), "code");
        assertEquals(newPhone, data(JSON.parseObject(users.modUserPhone(headers, code, newPhone)), "phone"));
        assertEquals("/check/sms/code/pwd", data(JSON.parseObject(users.checkModPwdSmsCode(headers, newPhone)), "purpose"));
        // A wrong code answers 400 and leaves the password as it was; the fresh code then sets
        // pw3, confirmed by logging in with newPhone.
        assertEquals(400, JSON.parseObject(users.modPasswd(headers, "pw3", "wrong")).getIntValue("code"));
        code = data(JSON.parseObject(users.modUserPasswdSmsCode(headers)), "code");
        data(JSON.parseObject(users.modPasswd(headers, "pw3", code)), "phone");
        data(auth("userLogin", "form", form(newPhone, "passwd", "pw3")), "token");
    }

    @Test
    public void headersAndFailures() throws Exception {
        Map<String, Object> headers = new HashMap<String, Object>();
        headers.put("Authorization", "unknown");
        // Calls the account service directly. An unknown token answers code 401 in the body. The
        // port 1 request is expected to fail, which HttpsUtils reports as "".
        assertEquals(401, JSON.parseObject(HttpsUtils.doGet("http://127.0.0.1:8083/user/info", headers, null)).getIntValue("code"));
        assertEquals("", HttpsUtils.doGet("http://127.0.0.1:1/user/info", headers, null));
    }
}
