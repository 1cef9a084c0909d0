package com.normerix.service;

import com.normerix.pojo.BaiduToken;
import com.normerix.pojo.OpencvArea;

/**
 * Text recognition goes through Baidu using a token from getBaiduAccessToken. Colour analysis
 * reads a picture file given by path and name and uses the rectangle from the start to the end
 * coordinates. getAreaHSVAvgValueFromPic returns the averages in H, S, V order.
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
     * @param picPath 需要识别图片的路径
     * @param picName 需要识别图片的名称
     * @param startX 开始的x轴坐标
     * @param startY 开始的y轴坐标
     * @param endX 结束的x轴坐标
     * @param endY 结束的y轴坐标
     * @return 分析的数据
     */
    OpencvArea getAreaColorFromPic(String picPath, String picName, Integer startX, Integer startY, Integer endX, Integer endY);

    /**
     * 从图片中读区域获取HSV的平均数
     * @param picPath 需要识别图片的路径
     * @param picName 需要识别图片的名称
     * @param startX 开始的x轴坐标
     * @param startY 开始的y轴坐标
     * @param endX 结束的x轴坐标
     * @param endY 结束的y轴坐标
     * @return 一个数组，包括 avgH, avgS, avgV
     */
    double[] getAreaHSVAvgValueFromPic(String picPath, String picName, Integer startX, Integer startY, Integer endX, Integer endY);

    /**
     * 获取base64格式的图片大小
     * @param picPath 图片的存放路径
     * @param picName 图片的名称
     * @return 图片大小,例如: 17K ,  5M
     */
    String getBase64PicSize(String picPath, String picName);

}
