/*
 * Thin HTTP helpers for devices: a text GET that delegates to HttpsUtils, and a request whose raw
 * body comes back base64 encoded.
 */
package com.normerix.utils;

import java.util.Base64;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 访问摄像头等设备的http工具
 */
public class HttpUtil {

    private static final Logger logger = LoggerFactory.getLogger(HttpUtil.class);

    /**
     * GET请求，返回响应体文本
     */
    public static String doGet(String url) {
        return HttpsUtils.doGet(url, null, null);
    }

    /**
     * 请求地址，返回响应体字节的base64字符串（例如摄像头截图）
     */
    public static String httpRequest(String url, String method) {
        // A new client is made per call and closed together with the response by
        // try-with-resources; method is any verb name, e.g. "GET".
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(RequestBuilder.create(method).setUri(url).build())) {
            // Bytes are encoded as received, so an empty body also yields "", the same as a
            // failure, and callers cannot tell the two apart.
            return Base64.getEncoder().encodeToString(EntityUtils.toByteArray(response.getEntity()));
        } catch (Exception e) {
            logger.error("{}请求失败:{}", url, e.getMessage());
            return "";
        }
    }
}
