/*
 * Every public method builds a RequestBuilder and hands it to execute. execute adds headers and
 * query parameters, attaches the body, sends the request on a new client and returns the body as
 * UTF-8 text. Failures are logged and return "", while any HTTP status, errors included, still
 * returns its body.
 */
package com.normerix.utils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * http/https请求工具：带上请求头发送请求，返回响应体文本，失败时返回""
 */
public class HttpsUtils {

    private static final Logger logger = LoggerFactory.getLogger(HttpsUtils.class);

    /**
     * GET请求，params拼到地址的查询串上
     */
    public static String doGet(String url, Map<String, Object> headers, Map<String, Object> params) {
        return execute(RequestBuilder.get(url), headers, params, null);
    }

    /**
     * POST请求，isForm为true时param是已编码好的表单，否则把param作为JSON请求体
     */
    public static String doJsonPost(Map<String, Object> headers, String url, Object param, boolean isForm) {
        // With isForm true, param must already be an HttpEntity; the cast runs outside execute's
        // try block, so another type throws ClassCastException instead of returning "".
        HttpEntity entity = isForm ? (HttpEntity) param : new StringEntity(JSON.toJSONString(param), ContentType.APPLICATION_JSON);
        return execute(RequestBuilder.post(url), headers, null, entity);
    }

    /**
     * POST表单请求
     */
    public static String doPost(String url, Map<String, Object> headers, Map<String, Object> params) {
        return execute(RequestBuilder.post(url), headers, null, formEntity(params));
    }

    /**
     * POST请求，queryParams拼到地址上，formParams作为表单请求体
     */
    public static String doPost2(String url, Map<String, Object> headers, Map<String, Object> queryParams, Map<String, Object> formParams) {
        return execute(RequestBuilder.post(url), headers, queryParams, formEntity(formParams));
    }

    private static HttpEntity formEntity(Map<String, Object> params) {
        List<NameValuePair> pairList = new ArrayList<NameValuePair>();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Values go through String.valueOf, so a null value is sent as the text "null".
                pairList.add(new BasicNameValuePair(entry.getKey(), String.valueOf(entry.getValue())));
            }
        }
        // A null map still gives an empty form body.
        return new UrlEncodedFormEntity(pairList, Consts.UTF_8);
    }

    private static String execute(RequestBuilder builder, Map<String, Object> headers, Map<String, Object> queryParams, HttpEntity entity) {
        if (headers != null) {
            for (Map.Entry<String, Object> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        if (queryParams != null) {
            for (Map.Entry<String, Object> entry : queryParams.entrySet()) {
                // Each entry is queued as a parameter; e.g. {a=1} ends up as ?a=1 on the URI.
                builder.addParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        // The entity must be set before build. RequestBuilder appends parameters to the URI only
        // when an entity is present or the method is not POST or PUT; otherwise it turns them into
        // a form body. doPost2 depends on this, since its form entity is always set.
        builder.setEntity(entity);
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(builder.build())) {
            // UTF-8 is the fallback when the response declares no charset; the status code is not
            // checked.
            return EntityUtils.toString(response.getEntity(), Consts.UTF_8);
        } catch (Exception e) {
            logger.error("{}请求失败:{}", builder.getUri(), e.getMessage());
            return "";
        }
    }
}
