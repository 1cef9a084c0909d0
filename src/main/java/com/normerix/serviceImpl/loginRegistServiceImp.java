/*
 * Relays login, registration, SMS-code and password-reset requests to a remote service and returns
 * its reply text unchanged. Each method joins the injected host with one configured path and posts
 * through HttpsUtils.doJsonPost. Two body shapes are used: login, SMS login and registration wrap
 * the caller's form string in a fastjson JSONObject and pass false, while the code-sending,
 * code-checking, phone-check and reset calls send a UTF-8 url-encoded form and pass true. Any
 * exception is logged and the method returns "", the same value an empty reply would give.
 */
package com.normerix.serviceImpl;

import com.alibaba.fastjson.JSONObject;
import com.normerix.service.loginRegistService;
import com.normerix.utils.HttpsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The bean name is AuthService, which differs from the class name, so lookups by name must use
 * that spelling.
 */
@Service("AuthService")
public class loginRegistServiceImp implements loginRegistService {

    private static final Logger logger = LoggerFactory.getLogger(loginRegistServiceImp.class);

    /**
     * The host and each path below are joined with no separator, so either the paths carry a
     * leading slash or the host a trailing one, not both.
     */
    @Value("${sc.host}")
    private String scHost;

    /**
     * Filled by Spring from the sc.user.pwd.reset property at bean creation; each later field is
     * bound the same way from the key shown on it.
     */
    @Value("${sc.user.pwd.reset}")
    private String userPwdResetAPI;

    @Value("${sc.user.register}")
    private String userRegistAPI;

    @Value("${sc.user.login}")
    private String userLoginAPI;

    @Value("${sc.sms.code.login}")
    private String smsCodeLoginSendCodeAPI;

    @Value("${sc.sms.code.register}")
    private String smsCodeRegisterSendCodeAPI;

    @Value("${sc.sms.code.reset}")
    private String smsResetPwdSendCodeAPI;


    @Value("${sc.check.sms.code.register}")
    private String smsCodeRegisterValidateAPI;

    @Value("${sc.check.sms.code.reset}")
    private String smsCodeResetValidateAPI;

    @Value("${sc.check.user.phone}")
    private String smsCodeUserPhoneValidateAPI;

    @Value("${sc.user.sms.login}")
    private String userSmsLoginAPI;


    @Override
    public String userSmsLogin(Map<String, Object> headers, String form) {
        String ret = "";
        try {
            String url = scHost + userSmsLoginAPI;

            // The form argument is stored as one string value under the key "form", so JSON text
            // is nested as a string, not merged in as fields: form {"a":1} written with
            // toJSONString gives {"form":"{\"a\":1}"}.
            JSONObject paramJsonObj = new JSONObject();
            paramJsonObj.put("form",form);

            // The false flag goes with a JSONObject body; every form-entity post in this class
            // passes true.
            ret = HttpsUtils.doJsonPost(headers, url, paramJsonObj,false);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return ret;
    }

    @Override
    public String smsCodeRegister(Map<String, Object> headers, String code, String phone) {

        String ret = "";
        try {

            String url = scHost + smsCodeRegisterValidateAPI;

            List<BasicNameValuePair> pairList = new ArrayList<BasicNameValuePair>();
            // Posts the code and phone to the sc.check.sms.code.register path, code first.
            pairList.add(new BasicNameValuePair("code", code));
            pairList.add(new BasicNameValuePair("phone", phone));

            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(pairList, "utf-8");

            ret = HttpsUtils.doJsonPost(headers, url, formEntity,true);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return ret;
    }

    @Override
    public String smsCodeReset(Map<String, Object> headers, String phone) {

        String ret = "";
        try {

            // Uses the check path sc.check.sms.code.reset with the phone only; the sending
            // counterpart smsCodeSendOfResetPasswd uses sc.sms.code.reset.
            String url = scHost + smsCodeResetValidateAPI;

            List<BasicNameValuePair> pairList = new ArrayList<BasicNameValuePair>();
            pairList.add(new BasicNameValuePair("phone", phone));

            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(pairList, "utf-8");

            ret = HttpsUtils.doJsonPost(headers, url, formEntity,true);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return ret;
    }

    @Override
    public String userPhonecheckExisted(Map<String, Object> headers, String phone) {
        String ret = "";
        try {

            // The path comes from sc.check.user.phone; the reply text is returned unparsed, so the
            // caller reads any existence result out of it.
            String url = scHost + smsCodeUserPhoneValidateAPI;

            List<BasicNameValuePair> pairList = new ArrayList<BasicNameValuePair>();
            pairList.add(new BasicNameValuePair("phone", phone));

            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(pairList, "utf-8");

            ret = HttpsUtils.doJsonPost(headers, url, formEntity,true);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return ret;
    }

    @Override
    public String userLogin(Map<String, Object> headers, String form) {
        String ret = "";
        try {
            // Same JSON wrapping as userSmsLogin; only the configured path differs.
            String url = scHost + userLoginAPI;

            JSONObject paramJsonObj = new JSONObject();
            paramJsonObj.put("form",form);

            ret = HttpsUtils.doJsonPost(headers, url, paramJsonObj,false);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return ret;
    }

    @Override
    public String smsCodeSendOfLogin(Map<String, Object> headers, String phone) {
        String ret = "";
        try {
            String url = scHost + smsCodeLoginSendCodeAPI;

            List<BasicNameValuePair> pairList = new ArrayList<BasicNameValuePair>();
            pairList.add(new BasicNameValuePair("phone", phone));
            // A null phone is encoded as a bare "phone" with no equals sign rather than as an
            // empty value.
            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(pairList, "utf-8");

            ret = HttpsUtils.doJsonPost(headers, url, formEntity,true);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return ret;
    }

    @Override
    public String smsCodeSendOfRegist(Map<String, Object> headers, String phone) {
        String ret = "";
        try {

            String url = scHost + smsCodeRegisterSendCodeAPI;


            JSONObject paramJsonObj = new JSONObject();
            List<BasicNameValuePair> pairList = new ArrayList<BasicNameValuePair>();
            pairList.add(new BasicNameValuePair("phone", phone));
            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(pairList, "utf-8");

            // Only the url-encoded form is posted; the JSONObject built above takes no part in the
            // request.
            ret = HttpsUtils.doJsonPost(headers, url, formEntity,true);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return ret;
    }

    @Override
    public String smsCodeSendOfResetPasswd(Map<String, Object> headers, String phone) {
        String ret = "";

        try {

            String url = scHost + smsResetPwdSendCodeAPI;

            List<BasicNameValuePair> pairList = new ArrayList<BasicNameValuePair>();
            pairList.add(new BasicNameValuePair("phone", phone));

            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(pairList, "utf-8");

            ret = HttpsUtils.doJsonPost(headers, url, formEntity,true);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return ret;
    }

    @Override
    public String userPasswordReset(Map<String, Object> headers, String phone, String passwd, String ticket) {
        String ret = "";
        try {

            String url = scHost + userPwdResetAPI;

            List<BasicNameValuePair> pairList = new ArrayList<BasicNameValuePair>();
            // The password key here is passwd, unlike the pwd key that modPasswd posts, so copying
            // fields between the two methods changes what the remote side receives.
            pairList.add(new BasicNameValuePair("passwd", passwd));
            pairList.add(new BasicNameValuePair("ticket", ticket));

            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(pairList, "utf-8");

            ret = HttpsUtils.doJsonPost(headers, url, formEntity,true);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return ret;
    }


    @Override
    public String userRegister(Map<String, Object> headers, String form) {
        String ret = "";
        try {
            String url = scHost + userRegistAPI;

            JSONObject paramJsonObj = new JSONObject();
            // The registration form string goes in whole under "form", just as for the two login
            // calls.
            paramJsonObj.put("form", form);

            ret = HttpsUtils.doJsonPost(headers, url, paramJsonObj,false);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return ret;
    }
}
