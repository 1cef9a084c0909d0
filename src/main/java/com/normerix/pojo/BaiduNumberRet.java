/*
 * Result bean holding a log id, a count of word results and an array of WordResult entries, on top
 * of ErrorBean; toString renders the array element by element through Arrays.toString, which
 * prints "null" when the array is unset.
 */
package com.normerix.pojo;

import java.util.Arrays;

public class BaiduNumberRet extends ErrorBean {
    private String log_id;
    private Integer words_result_num;
    private WordResult[] words_result;

    public String getLog_id() {
        return log_id;
    }

    public void setLog_id(String log_id) {
        this.log_id = log_id;
    }

    public Integer getWords_result_num() {
        return words_result_num;
    }

    public void setWords_result_num(Integer words_result_num) {
        this.words_result_num = words_result_num;
    }

    public WordResult[] getWords_result() {
        return words_result;
    }

    public void setWords_result(WordResult[] words_result) {
        this.words_result = words_result;
    }

    @Override
    public String toString() {
        return "BaiduNumberRet{" +
                "log_id='" + log_id + '\'' +
                ", words_result_num=" + words_result_num +
                ", words_result=" + Arrays.toString(words_result) +
                '}';
    }
}
