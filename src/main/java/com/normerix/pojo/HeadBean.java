/*
 * File size, name and path as one header; Lombok @Data supplies accessors.
 */
package com.normerix.pojo;

import java.io.Serializable;

import lombok.Data;

/**
 * 发给机器人的文件包头
 */
@Data
public class HeadBean implements Serializable {
    private long filesize;
    private String filename;
    private String filepath;
}
