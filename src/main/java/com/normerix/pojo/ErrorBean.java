/*
 * Error code and message from a reply; Lombok @Data generates the accessors.
 */
package com.normerix.pojo;

import java.io.Serializable;

import lombok.Data;

/**
 * 百度接口返回的错误信息，没有error_code的返回即为成功(0)
 */
@Data
public class ErrorBean implements Serializable {
    private Integer error_code = 0;
    private String error_msg;
}
