package com.normerix.service;

import java.util.Map;

/**
 * 用户信息管理
 */
public interface UserInfoService {

    /**
     * 验证修改密码的短信验证码
     * @param smsMap  短信池
     * @param smsCode 验证码
     * @return 处理结果
     */
    String checkModPwdSmsCode(Map<String, Object> smsMap, String smsCode);

    /**
     * 根据不同情况修改email
     * @param userTokenMap 本地用户池
     * @param userTokenLogin 用户登录凭证
     * @param emailCode  邮件验证码
     * @return 处理结果
     */
    String modUserEmail(Map<String, Object> userTokenMap, String userTokenLogin, String emailCode);

    /**
     * 获取邮箱验证码
     * @param userTokenMap  全局登录信息母体, 取自 InfoManageInterfaceImpl 里面 userInfoService
     * @param userTokenAuth 特种登录 用户凭证
     * @return 处理结果
     */
    String getUserEmailCode(Map<String, Object> userTokenMap, String userTokenAuth);

    /**
     * 修改用户头像信息
     * @param userTokenMap 全局登录信息母体，取自 InfoManageInterfaceImpl 里面 userInfoService
     * @param userTokenAuth  特种登录 用户凭证
     * @param headIcon  存放路径及名字 , 例如 a/b.png
     * @return  处理结果
     */
    String modUserHeaderImg(Map<String, Object> userTokenMap, String userTokenAuth, String headIcon);

    /**
     * 获取im账号
     * @param userTokenMap 全局登录信息母体，取自 InfoManageInterfaceImpl 里面 userInfoService
     * @return  im 账号信息
     */
    String getUserImAccountInfo(Map<String, Object> userTokenMap);

    /**
     * 获取用户登录相关信息
     * @param userTokenMap 全局登录信息母体，取自 InfoManageInterfaceImpl 里面 userInfoService
     * @return 查询结果
     */
    String getUserInfo(Map<String, Object> userTokenMap);

    /**
     * 修改用户呢称
     * @param userTokenMap 全局登录信息母体，取自 InfoManageInterfaceImpl 里面 userInfoService
     * @param userTokenAuth 用户特种凭证
     * @param userName 用户呢称
     * @return 处理结果
     */
    String modUserNickName(Map<String, Object> userTokenMap, String userTokenAuth, String userName);

    /**
     * 验证并修改用户电话
     * @param userTokenMap 全局登录信息母体，取自 InfoManageInterfaceImpl 里面 userInfoService
     * @param userTokenAuth 用户特种凭证
     * @param smsCode 短信验证码信息
     * @return 处理结果
     */
    String modUserPhone(Map<String, Object> userTokenMap, String userTokenAuth, String smsCode);

    /**
     * 修改用户电话号码，获取验证码
     * @param userTokenMap 母体池，取自 InfoManageInterfaceImpl 里面的 userInfoService
     * @param userTokenAuth  用户特种凭证
     * @return 处理结果
     */
    String getModUserPhoneSmsCode(Map<String, Object> userTokenMap, String userTokenAuth);

    /**
     * 修改用户登录密码
     * @param userTokenMap  母体池，取自 InfoManageInterfaceImpl 里面的 userInfoService
     * @param userTokenAuth  用户特种凭证
     * @param newPasswd  新密码
     * @return 处理结果
     */
    String modPasswd(Map<String, Object> userTokenMap, String userTokenAuth, String newPasswd);

    /**
     * 获取用户登录重置密码短信验证码
     * @param userTokenMap   母体池，取自 InfoManageInterfaceImpl 里面的 userInfoService
     * @return   处理结果
     */
    String modUserPasswdSmsCode(Map<String, Object> userTokenMap);

    /**
     * 用户实名认证
     * @param userTokenMap   母体池，取自 InfoManageInterfaceImpl 里面的 userInfoService
     * @param userName  用户真实名称
     * @return  处理结果
     */
    String modUserRealName(Map<String, Object> userTokenMap, String userName);

    /**
     * 修改用户性别
     * @param userTokenMap  母体池，取自 InfoManageInterfaceImpl 里面的 userInfoService
     * @param userSex       用户性别
     * @return 处理结果
     */
    String modUserSex(Map<String, Object> userTokenMap, Integer userSex);

}
