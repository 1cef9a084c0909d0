package com.normerix.service;

import java.util.Map;

/**
 * 注册相关信息
 */
public interface loginRegistService {


    /**
     * 验证码注册，并返回注册结果
     * @param headers 请求头(t、Authorization)
     * @param code 验证码
     * @param phone   用户电话
     * @return 注册成功或者失败
     */
    String smsCodeRegister(Map<String, Object> headers, String code, String phone);

    /**
     * 获取手机短信验证码，并将验证信息返回给回调函数
     * @param headers 请求头(t、Authorization)
     * @param phone  用户电话
     * @return 是否成功，并且验证码已经发送到手机
     */
    String smsCodeReset(Map<String, Object> headers, String phone);

    /**
     * 检查用户是否已经注册过了，并获取验证码
     * @param headers 请求头(t、Authorization)
     * @param phone  用户电话
     * @return 结果及用户信息
     */
    String userPhonecheckExisted(Map<String, Object> headers, String phone);

    /**
     * 短信登录获取验证码
     * @param headers 请求头(t、Authorization)
     * @param phone  用户电话
     * @return 处理结果
     */
    String smsCodeSendOfLogin(Map<String, Object> headers, String phone);

    /**
     * 短信注册获取验证码
     * @param headers 请求头(t、Authorization)
     * @param phone  用户电话
     * @return 处理结果
     */
    String smsCodeSendOfRegist(Map<String, Object> headers, String phone);

    /**
     * 短信重置用户登录密码获取验证码
     * @param headers 请求头(t、Authorization)
     * @param phone  用户电话
     * @return 处理结果
     */
    String smsCodeSendOfResetPasswd(Map<String, Object> headers, String phone);

    /**
     * 登录验证并返回登录结果
     * @param headers 请求头(t、Authorization)
     * @param form 登录表单
     * @return 登录结果及用户参数
     */
    String userLogin(Map<String, Object> headers, String form);

    /**
     * 重置用户登录密码
     * @param headers 请求头(t、Authorization)
     * @param phone   用户电话
     * @param passwd  新密码
     * @param ticket 验证短信验证码后得到的凭证
     * @return 修改之后的结果
     */
    String userPasswordReset(Map<String, Object> headers, String phone, String passwd, String ticket);

    /**
     * 注册用户，检验用户账户以及注册时输入的短信验证码
     * @param headers 请求头(t、Authorization)
     * @param form 注册表单
     * @return 处理结果以及用户登录凭证
     */
    String userRegister(Map<String, Object> headers, String form);

    /**
     * 短信登录验证短信验证码，并返回登录成功信息
     * @param headers 请求头(t、Authorization)
     * @param form 短信登录表单
     * @return 登录结果以及用户参数
     */
    String userSmsLogin(Map<String, Object> headers, String form);

}
