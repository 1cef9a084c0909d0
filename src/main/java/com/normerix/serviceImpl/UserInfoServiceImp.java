/*
 * Forwards user-profile operations to a remote service over HTTP and returns its reply text
 * unchanged. Each method joins the injected host with one configured path. The profile and IM
 * account lookups then call HttpsUtils.doGet, and every other method posts a UTF-8 url-encoded
 * form through HttpsUtils.doJsonPost with its flag set to true. The caller's header map goes to
 * HttpsUtils as given, so whatever identifies the user must already be in it. The methods share
 * only the injected URL fields, which are read and never written, so calls need no particular
 * order.
 */
package com.normerix.serviceImpl;

import com.normerix.service.UserInfoService;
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
 * Registered under the bean name userInfoService, so injection by name has to use that exact
 * spelling.
 */
@Service("userInfoService")
public class UserInfoServiceImp implements UserInfoService {
    private static final Logger logger = LoggerFactory.getLogger(UserInfoServiceImp.class);

    /**
     * The host is prefixed to every path below by plain string concatenation with no separator
     * added: host "H" with path "/p" gives "H/p", but "H/" with "/p" gives "H//p", so exactly one
     * side should carry the slash.
     */
    @Value("${sc.host}")
    private String scHost;

    /**
     * Spring fills each path field from its sc.* property when the bean is created; with default
     * placeholder handling an unresolvable key makes bean creation fail rather than leaving the
     * field null.
     */
    @Value("${sc.user.info}")
    private String scUserInfoAPI;

    @Value("${sc.user.pwd}")
    private String scUserPasswdAPI;

    @Value("${sc.user.nickname}")
    private String scUserNickNameAPI;

    @Value("${sc.user.phone}")
    private String scUserPhoneAPI;

    @Value("${sc.user.phone.code}")
    private String scUserPhoneCodeAPI;

    @Value("${sc.user.email}")
    private String scUserEmailAPI;

    @Value("${sc.user.email.code}")
    private String scUserEmailCodeAPI;

    @Value("${sc.user.sex}")
    private String scModUserSexAPI;

    @Value("${sc.user.realname}")
    private String scModUserRealNameAPI;

    @Value("${sc.user.pwd.code}")
    private String scModUserPasswdSmsCodeAPI;

    @Value("${sc.user.head}")
    private String scUserHeadImgAPI;

    @Value("${sc.user.im}")
    private String scUserImAPI;

    @Value("${sc.check.sms.code.pwd}")
    private String scCheckSmsCodePwdAPI;


    @Override
    public String getUserInfo(Map<String, Object> headers) {
        String ret = "";
        // Any exception is logged and swallowed. Callers then get "", so they cannot tell a failed
        // call from an empty reply.
        try {
            String url = scHost + scUserInfoAPI;

            // The reply string is returned as is; this method neither parses it nor checks it, so
            // an error reply from the remote side reaches the caller as ordinary text.
            ret = HttpsUtils.doGet(url, headers, null);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return ret;

    }

    @Override
    public String modPasswd(Map<String, Object> headers, String pwd, String ticket) {
        String ret = "";
        try {

            String url = scHost + scUserPasswdAPI;

            // Pairs are encoded in list order, so the body is always pwd first and then ticket.
            List<BasicNameValuePair> pairList = new ArrayList<BasicNameValuePair>();
            pairList.add(new BasicNameValuePair("pwd", pwd));
            pairList.add(new BasicNameValuePair("ticket", ticket));

            // UrlEncodedFormEntity percent-encodes each pair, e.g. pwd "a b&c" with ticket "t1"
            // gives the body pwd=a+b%26c&ticket=t1; a null value is written as a bare name with no
            // equals sign.
            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(pairList, "utf-8");

            // The true flag goes with every form-entity post in this class, while the two lookups
            // use doGet instead.
            ret = HttpsUtils.doJsonPost(headers, url, formEntity, true);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return ret;
    }


    @Override
    public String modUserPasswdSmsCode(Map<String, Object> headers) {
        String ret = "";
        try {

            String url = scHost + scModUserPasswdSmsCodeAPI;

            // The list stays empty, so the posted form body is empty and only the headers carry
            // anything about the request.
            List<BasicNameValuePair> pairList = new ArrayList<BasicNameValuePair>();

            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(pairList, "utf-8");

            ret = HttpsUtils.doJsonPost(headers, url, formEntity, true);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return ret;
    }

    @Override
    public String modUserNickName(Map<String, Object> headers, String name, String nickName) {
        String ret = "";
        try {

            String url = scHost + scUserNickNameAPI;

            List<BasicNameValuePair> pairList = new ArrayList<BasicNameValuePair>();
            // Example: name "Ann Lee" with nickName "A&L" is posted as
            // name=Ann+Lee&nickName=A%26L.
            pairList.add(new BasicNameValuePair("name", name));
            pairList.add(new BasicNameValuePair("nickName", nickName));

            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(pairList, "utf-8");

            ret = HttpsUtils.doJsonPost(headers, url, formEntity, true);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return ret;
    }

    @Override
    public String modUserRealName(Map<String, Object> headers, String realName) {
        String ret = "";
        try {

            String url = scHost + scModUserRealNameAPI;

            List<BasicNameValuePair> pairList = new ArrayList<BasicNameValuePair>();

            // Only realName is sent; the user it applies to comes from the headers.
            pairList.add(new BasicNameValuePair("realName", realName));

            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(pairList, "utf-8");

            ret = HttpsUtils.doJsonPost(headers, url, formEntity, true);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return ret;
    }

    @Override
    public String modUserSex(Map<String, Object> headers, Integer sex) {
        String ret = "";
        try {

            String url = scHost + scModUserSexAPI;

            List<BasicNameValuePair> pairList = new ArrayList<BasicNameValuePair>();

            // String.valueOf sends sex 1 as "1", and a null sex as the text "null" rather than
            // leaving the field out.
            pairList.add(new BasicNameValuePair("sex", String.valueOf(sex)));

            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(pairList, "utf-8");

            ret = HttpsUtils.doJsonPost(headers, url, formEntity, true);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return ret;
    }

    @Override
    public String getModUserPhoneSmsCode(Map<String, Object> headers, String phone) {
        String ret = "";
        try {

            String url = scHost + scUserPhoneCodeAPI;

            List<BasicNameValuePair> pairList = new ArrayList<BasicNameValuePair>();
            // Only the phone is posted here; modUserPhone later posts a code together with a
            // phone, and this class does not check that the two phones match.
            pairList.add(new BasicNameValuePair("phone", phone));

            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(pairList, "utf-8");

            ret = HttpsUtils.doJsonPost(headers, url, formEntity, true);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return ret;
    }

    @Override
    public String modUserPhone(Map<String, Object> headers, String code, String phone) {
        String ret = "";
        try {

            String url = scHost + scUserPhoneAPI;

            List<BasicNameValuePair> pairList = new ArrayList<BasicNameValuePair>();
            // The code and phone are sent together in one form, code first.
            pairList.add(new BasicNameValuePair("code", code));
            pairList.add(new BasicNameValuePair("phone", phone));

            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(pairList, "utf-8");

            ret = HttpsUtils.doJsonPost(headers, url, formEntity, true);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return ret;
    }

    @Override
    public String getUserEmailCode(Map<String, Object> headers, String email) {
        String ret = "";
        try {

            String url = scHost + scUserEmailCodeAPI;

            List<BasicNameValuePair> pairList = new ArrayList<BasicNameValuePair>();
            // Mirrors the phone flow: this posts just the email, and modUserEmail afterwards posts
            // the code with an email.
            pairList.add(new BasicNameValuePair("email", email));

            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(pairList, "utf-8");

            ret = HttpsUtils.doJsonPost(headers, url, formEntity, true);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return ret;
    }

    @Override
    public String modUserEmail(Map<String, Object> headers, String code, String email) {
        String ret = "";
        try {

            String url = scHost + scUserEmailAPI;

            List<BasicNameValuePair> pairList = new ArrayList<BasicNameValuePair>();
            pairList.add(new BasicNameValuePair("code", code));
            pairList.add(new BasicNameValuePair("email", email));

            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(pairList, "utf-8");

            ret = HttpsUtils.doJsonPost(headers, url, formEntity, true);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return ret;

    }

    @Override
    public String modUserHeaderImg(Map<String, Object> headers, String name, String imageUrl) {
        String ret = "";
        try {

            String url = scHost + scUserHeadImgAPI;

            List<BasicNameValuePair> pairList = new ArrayList<BasicNameValuePair>();
            pairList.add(new BasicNameValuePair("name", name));
            // Only the image URL string is sent; this method uploads no image bytes.
            pairList.add(new BasicNameValuePair("imageUrl", imageUrl));

            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(pairList, "utf-8");

            ret = HttpsUtils.doJsonPost(headers, url, formEntity, true);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return ret;
    }

    @Override
    public String getUserImAccountInfo(Map<String, Object> headers) {
        String ret = "";
        try {
            String url = scHost + scUserImAPI;

            // Same shape as getUserInfo, differing only in the configured path.
            ret = HttpsUtils.doGet(url, headers, null);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return ret;
    }

    @Override
    public String checkModPwdSmsCode(Map<String, Object> headers, String phone) {
        String ret = "";
        try {

            String url = scHost + scCheckSmsCodePwdAPI;

            List<BasicNameValuePair> pairList = new ArrayList<BasicNameValuePair>();
            // Posts the phone alone to the sc.check.sms.code.pwd path; the form includes no code
            // value.
            pairList.add(new BasicNameValuePair("phone", phone));

            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(pairList, "utf-8");

            ret = HttpsUtils.doJsonPost(headers, url, formEntity, true);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return ret;
    }
}
