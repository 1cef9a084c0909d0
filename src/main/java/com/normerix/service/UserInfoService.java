package com.normerix.service;

import java.util.Map;

/**
 * 用户信息管理
 */
public interface UserInfoService {

    /**
     * 验证修改密码的短信验证码
     * @param headers 请求头(t、Authorization)
     * @param phone 用户电话
     * @return 处理结果
     */
    String checkModPwdSmsCode(Map<String, Object> headers, String phone);

    /**
     * 根据不同情况修改email
     * @param headers 请求头(t、Authorization)
     * @param code 邮件验证码
     * @param email 新邮箱
     * @return 处理结果
     */
    String modUserEmail(Map<String, Object> headers, String code, String email);

    /**
     * 获取邮箱验证码
     * @param headers 请求头(t、Authorization)
     * @param email 邮箱
     * @return 处理结果
     */
    String getUserEmailCode(Map<String, Object> headers, String email);

    /**
     * 修改用户头像信息
     * @param headers 请求头(t、Authorization)
     * @param name 用户名
     * @param imageUrl  头像存放路径及名字 , 例如 a/b.png
     * @return  处理结果
     */
    String modUserHeaderImg(Map<String, Object> headers, String name, String imageUrl);

    /**
     * 获取im账号
     * @param headers 请求头(t、Authorization)
     * @return  im 账号信息
     */
    String getUserImAccountInfo(Map<String, Object> headers);

    /**
     * 获取用户登录相关信息
     * @param headers 请求头(t、Authorization)
     * @return 查询结果
     */
    String getUserInfo(Map<String, Object> headers);

    /**
     * 修改用户呢称
     * @param headers 请求头(t、Authorization)
     * @param name 用户名
     * @param nickName 用户呢称
     * @return 处理结果
     */
    String modUserNickName(Map<String, Object> headers, String name, String nickName);

    /**
     * 验证并修改用户电话
     * @param headers 请求头(t、Authorization)
     * @param code 短信验证码信息
     * @param phone 新电话号码
     * @return 处理结果
     */
    String modUserPhone(Map<String, Object> headers, String code, String phone);

    /**
     * 修改用户电话号码，获取验证码
     * @param headers 请求头(t、Authorization)
     * @param phone 用户电话
     * @return 处理结果
     */
    String getModUserPhoneSmsCode(Map<String, Object> headers, String phone);

    /**
     * 修改用户登录密码
     * @param headers 请求头(t、Authorization)
     * @param pwd  新密码
     * @param ticket  验证短信验证码后得到的凭证
     * @return 处理结果
     */
    String modPasswd(Map<String, Object> headers, String pwd, String ticket);

    /**
     * 获取用户登录重置密码短信验证码
     * @param headers 请求头(t、Authorization)
     * @return   处理结果
     */
    String modUserPasswdSmsCode(Map<String, Object> headers);

    /**
     * 用户实名认证
     * @param headers 请求头(t、Authorization)
     * @param realName  用户真实名称
     * @return  处理结果
     */
    String modUserRealName(Map<String, Object> headers, String realName);

    /**
     * 修改用户性别
     * @param headers 请求头(t、Authorization)
     * @param sex       用户性别
     * @return 处理结果
     */
    String modUserSex(Map<String, Object> headers, Integer sex);

}
