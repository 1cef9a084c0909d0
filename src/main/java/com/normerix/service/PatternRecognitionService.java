package com.normerix.service;

import com.normerix.pojo.BaiduToken;
import com.normerix.pojo.OpencvArea;

/**
 * Text recognition goes through Baidu using a token from getBaiduAccessToken. Colour analysis
 * decodes a base64 picture of the given format and uses the rows and columns from the start to
 * the end index. getAreaHSVAvgValueFromPic returns the averages in H, S, V, R, G, B order.
 */
public interface PatternRecognitionService {


    /**
     * 获取百度识别的 accessToken
     * @param apiKey 应用的 API Key
     * @param secretKey 应用的 Secret Key
     * @return 识别的 accessToken
     */
    BaiduToken getBaiduAccessToken(String apiKey, String secretKey);

    /**
     * 通过百度识别得到数字
     * @param imageBase64 需要识别的图片base64格式
     * @param accessToken 识别需要的 accessToken
     * @return 识别得到的数字结果转化成的字符串
     */
    String getNumberFromBaidu(String imageBase64, String accessToken);

    /**
     * 通过百度通用文字识别得到文字
     * @param imageBase64 需要识别的图片base64格式
     * @param accessToken 识别需要的 accessToken
     * @return 识别结果转化成的字符串
     */
    String getGeneralBasicFromBaidu(String imageBase64, String accessToken);

    /**
     * 通过百度识别得到手写的
     * @param imageBase64 需要识别的图片base64格式
     * @param accessToken 识别需要的 accessToken
     * @return 识别结果转化成的字符串
     */
    String getHandwritingFromBaidu(String imageBase64, String accessToken);

    /**
     * 从图片中读取区域获取颜色
     * @param picBase64 需要识别图片的base64格式
     * @param cameraSaveFormat 图片格式，例如 png、svg
     * @param startRow 开始的行下标
     * @param endRow 结束的行下标
     * @param startCol 开始的列下标
     * @param endCol 结束的列下标
     * @return 分析的数据
     */
    OpencvArea getAreaColorFromPic(String picBase64, String cameraSaveFormat, Integer startRow, Integer endRow, Integer startCol, Integer endCol);

    /**
     * 从图片中读区域获取HSV的平均数
     * @param picBase64 需要识别图片的base64格式
     * @param cameraSaveFormat 图片格式，例如 png、svg
     * @param startRow 开始的行下标
     * @param endRow 结束的行下标
     * @param startCol 开始的列下标
     * @param endCol 结束的列下标
     * @return 一个数组，包括 avgH, avgS, avgV, avgR, avgG, avgB
     */
    double[] getAreaHSVAvgValueFromPic(String picBase64, String cameraSaveFormat, Integer startRow, Integer endRow, Integer startCol, Integer endCol);

    /**
     * 获取base64格式的图片大小
     * @param picBase64 图片的base64格式
     * @param imgType 图片格式，例如 png
     * @return 图片宽高,例如: 640,480
     */
    String getBase64PicSize(String picBase64, String imgType);

}
