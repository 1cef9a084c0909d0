/*
 * One recognized text line, read from the words field of a reply.
 */
package com.normerix.pojo;

import java.io.Serializable;

import lombok.Data;

/**
 * 百度文字识别的一行结果
 */
@Data
public class WordResult implements Serializable {
    private String words;
}
