/*
 * Field names match the reply's JSON keys so it maps directly; Lombok generates accessors such as
 * getAccess_token.
 */
package com.normerix.pojo;

import java.io.Serializable;

import lombok.Data;

/**
 * 百度 accessToken 接口的返回
 */
@Data
public class BaiduToken implements Serializable {
    private String access_token;
    private Long expires_in;
    private String refresh_token;
    private String scope;
    private String error;
    private String error_description;
}
