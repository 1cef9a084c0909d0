/*
 * Static wrappers over the AI service's REST endpoints for a face library, text recognition and
 * speech recognition. Settings load once in the static block. Each public call first fetches a
 * fresh access token through PatternRecognitionServiceImpl, then posts JSON or form data through
 * HttpsUtils and returns the reply text or one field taken from it. The face calls share
 * faceRequest and faceBody, which put the API name into the v3 face path and fill the common body
 * fields.
 */
package com.normerix.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.normerix.pojo.BaiduToken;
import com.normerix.serviceImpl.PatternRecognitionServiceImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 百度AI开放平台的REST客户端：人脸库、文字识别、语音识别。
 * 地址与应用的key读取自 META-INF/spring/iot.properties
 */
public class BaiduUtil {

    private static final Logger logger = LoggerFactory.getLogger(BaiduUtil.class);

    private static final PropertiesUtil settings = new PropertiesUtil();

    static {
        try {
            // The file is found as a class path resource; a missing or unreadable file is logged
            // and not thrown, so the class still loads.
            settings.loadProperties(new File(BaiduUtil.class.getClassLoader().getResource("META-INF/spring/iot.properties").toURI()).getPath());
        } catch (Exception e) {
            logger.error("百度配置读取异常:{}", e.getMessage());
        }
    }

    public static String getAppKey() {
        return settings.getProperty("baidu.appKey");
    }

    public static String getAppSecretKey() {
        return settings.getProperty("baidu.secretKey");
    }

    /**
     * 百度AI接口的地址，例如 https://aip.baidubce.com
     */
    public static String getAiHost() {
        return settings.getProperty("baidu.ai.host");
    }

    /**
     * 获取accessToken，获取失败返回""
     */
    public static String getAccessToken(String apiKey, String secretKey) {
        // A null reply, or one without access_token such as a refusal carrying only error fields,
        // yields "".
        BaiduToken baiduToken = new PatternRecognitionServiceImpl().getBaiduAccessToken(apiKey, secretKey);
        if (baiduToken == null || baiduToken.getAccess_token() == null) {
            return "";
        }
        return baiduToken.getAccess_token();
    }

    /**
     * Called on every request, so each API call costs an extra token request.
     */
    private static String accessToken() {
        return getAccessToken(getAppKey(), getAppSecretKey());
    }

    private static String faceRequest(String api, JSONObject body) {
        // For api "detect" the URL is host + "/rest/2.0/face/v3/detect?access_token=" + token.
        String url = getAiHost() + "/rest/2.0/face/v3/" + api + "?access_token=" + accessToken();
        return HttpsUtils.doJsonPost(null, url, body, false);
    }

    private static JSONObject faceBody(String groupId, String userId, String image) {
        JSONObject body = new JSONObject();
        body.put("group_id", groupId);
        body.put("user_id", userId);
        // image_type is set only together with an image, so the delete, list and exists calls send
        // ids alone.
        if (image != null) {
            body.put("image", image);
            body.put("image_type", "BASE64");
        }
        return body;
    }

    /**
     * 人脸注册
     */
    public static String faceAdd(String groupId, String userId, String image) {
        return faceRequest("faceset/user/add", faceBody(groupId, userId, image));
    }

    /**
     * 人脸更新
     */
    public static String faceUpdate(String groupId, String userId, String image) {
        return faceRequest("faceset/user/update", faceBody(groupId, userId, image));
    }

    /**
     * 删除用户
     */
    public static String faceDeleteUser(String groupId, String userId) {
        return faceRequest("faceset/user/delete", faceBody(groupId, userId, null));
    }

    /**
     * 获取用户组的用户列表
     */
    public static String faceGetUserList(String groupId) {
        return faceRequest("faceset/group/getusers", faceBody(groupId, null, null));
    }

    /**
     * 用户是否在用户组中
     */
    public static Boolean faceUserExist(String groupId, String userId) {
        JSONObject ret = JSON.parseObject(faceRequest("faceset/user/get", faceBody(groupId, userId, null)));
        // True only for a parsable reply whose error_code is 0; a missing error_code also reads as
        // 0 through getIntValue.
        return ret != null && ret.getIntValue("error_code") == 0;
    }

    /**
     * 在用户组中搜索与图片最相似的用户
     */
    public static String faceSearch(String groupId, String image) {
        JSONObject body = faceBody(null, null, image);
        // Search takes the group under group_id_list instead of group_id, which faceBody leaves
        // null here.
        body.put("group_id_list", groupId);
        return faceRequest("search", body);
    }

    /**
     * 人脸检测
     */
    public static String getImgFaceData(String image) {
        JSONObject body = faceBody(null, null, image);
        // Asks for up to 10 faces per image.
        body.put("max_face_num", 10);
        return faceRequest("detect", body);
    }

    /**
     * 数字识别
     */
    public static String recognizeNum(String image) {
        return new PatternRecognitionServiceImpl().getNumberFromBaidu(image, accessToken());
    }

    /**
     * 通用文字识别
     */
    public static String recognizeGeneralBasic(String image) {
        return new PatternRecognitionServiceImpl().getGeneralBasicFromBaidu(image, accessToken());
    }

    /**
     * 手写文字识别
     */
    public static String recognizeHandwriting(String image) {
        return new PatternRecognitionServiceImpl().getHandwritingFromBaidu(image, accessToken());
    }

    /**
     * 车牌识别
     */
    public static String recognizeCarNumber(String image) {
        Map<String, Object> queryMap = new HashMap<String, Object>();
        queryMap.put("access_token", accessToken());
        Map<String, Object> formMap = new HashMap<String, Object>();
        formMap.put("image", image);
        // This endpoint takes the token in the query string and the image as an urlencoded form,
        // unlike the JSON face calls.
        JSONObject ret = JSON.parseObject(HttpsUtils.doPost2(getAiHost() + "/rest/2.0/ocr/v1/license_plate", null, queryMap, formMap));
        // A reply without words_result gives the fixed text "无法识别"; otherwise only the plate
        // number field is returned.
        if (ret == null || ret.getJSONObject("words_result") == null) {
            return "无法识别";
        }
        return ret.getJSONObject("words_result").getString("number");
    }

    /**
     * 语音识别
     * @param pcmFile 16k采样、单声道的pcm文件
     * @param delete 识别后是否删除pcm文件
     * @return 识别出的文字
     */
    public static String asr(String pcmFile, boolean delete) throws IOException {
        Path pcmPath = Paths.get(pcmFile);
        byte[] pcm = Files.readAllBytes(pcmPath);
        JSONObject body = new JSONObject();
        body.put("format", "pcm");
        // rate and channel describe the audio. len is the raw byte count before base64: 32000
        // bytes are sent as 42668 base64 characters, but len stays 32000.
        body.put("rate", 16000);
        body.put("channel", 1);
        body.put("cuid", "iot");
        body.put("token", accessToken());
        body.put("speech", Base64.getEncoder().encodeToString(pcm));
        body.put("len", pcm.length);
        JSONObject ret = JSON.parseObject(HttpsUtils.doJsonPost(null, settings.getProperty("baidu.speech.host") + "/server_api", body, false));
        // Deletion comes before the result check, so with delete true the file is removed whether
        // the service reports success or an error.
        if (delete) {
            Files.deleteIfExists(pcmPath);
        }
        if (ret == null || ret.getIntValue("err_no") != 0) {
            logger.info("语音识别失败:{}", ret);
            return "识别失败";
        }
        // On success the first entry of the result array is the recognized text.
        return ret.getJSONArray("result").getString(0);
    }
}
