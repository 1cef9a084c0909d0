/*
 * Delegates registration, login, SMS-code, phone-check and password-reset requests to
 * loginRegistService. Each public action method first collects the t and Authorization request
 * headers with getCommonsHeadersAndPutIntoMap. It then passes them, with the relevant fields
 * (phone, code, passwd, form, ticket), to the service and returns the service's string unchanged.
 * The request, response and session arrive through the Struts2 Aware callbacks, and the other
 * fields through their setters. The prototype scope gives every request its own instance, so these
 * fields are not shared between requests.
 */
package com.normerix.action;

import com.normerix.service.loginRegistService;
import com.opensymphony.xwork2.ActionSupport;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.interceptor.ServletRequestAware;
import org.apache.struts2.interceptor.ServletResponseAware;
import org.apache.struts2.interceptor.SessionAware;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

/**
 * Registered under the bean name AuthAction, which differs from the class name and is the name
 * that configuration must reference.
 */
@Controller("AuthAction")
@Scope("prototype")
public class loginRegistAction extends ActionSupport implements SessionAware, ServletResponseAware,ServletRequestAware {
    protected Map<String, Object> session;
    protected HttpServletResponse response;
    protected HttpServletRequest request;
    @Resource
    private loginRegistService authService;
    private String phone;
    private String code;
    private String passwd;
    private String form;
    private String ticket;

    /**
     * Sends code and phone together; the service's JSON string becomes the return value, which
     * Struts2 treats as the result name.
     */
    public String smsCodeRegister() {
        Map<String, Object> headerMap = getCommonsHeadersAndPutIntoMap();
        String jsonStr = authService.smsCodeRegister(headerMap, code, phone);
        return jsonStr;
    }

    /**
     * Only phone is sent here; code is not used by this reset call.
     */
    public String smsCodeReset() {
        Map<String, Object> headerMap = getCommonsHeadersAndPutIntoMap();
        String jsonStr = authService.smsCodeReset(headerMap, phone);
        return jsonStr;
    }

    public String userPhonecheckExisted() {
        Map<String, Object> headerMap = getCommonsHeadersAndPutIntoMap();
        String jsonStr = authService.userPhonecheckExisted(headerMap, phone);
        return jsonStr;
    }

    public String smsCodeSendOfLogin() {
        Map<String, Object> headerMap = getCommonsHeadersAndPutIntoMap();
        String jsonStr = authService.smsCodeSendOfLogin(headerMap, phone);
        return jsonStr;
    }

    public String smsCodeSendOfRegist() {
        Map<String, Object> headerMap = getCommonsHeadersAndPutIntoMap();
        String jsonStr = authService.smsCodeSendOfRegist(headerMap, phone);
        return jsonStr;
    }

    public String smsCodeSendOfResetPasswd() {
        Map<String, Object> headerMap = getCommonsHeadersAndPutIntoMap();
        String jsonStr = authService.smsCodeSendOfResetPasswd(headerMap, phone);
        return jsonStr;
    }

    /**
     * Login, registration and SMS login send the whole form string rather than separate fields.
     */
    public String userLogin() {
        Map<String, Object> headerMap = getCommonsHeadersAndPutIntoMap();
        String jsonStr = authService.userLogin(headerMap, form);
        return jsonStr;
    }

    public String userPasswordReset() {
        Map<String, Object> headerMap = getCommonsHeadersAndPutIntoMap();
        // Reset needs phone, the new passwd and the ticket; any of them the request did not set is
        // passed as null.
        String jsonStr = authService.userPasswordReset(headerMap, phone, passwd, ticket);
        return jsonStr;

    }

    public String userRegister() {
        Map<String, Object> headerMap = getCommonsHeadersAndPutIntoMap();
        String jsonStr = authService.userRegister(headerMap, form);
        return jsonStr;
    }

    public String userSmsLogin() {
        Map<String, Object> headerMap = getCommonsHeadersAndPutIntoMap();
        String jsonStr = authService.userSmsLogin(headerMap, form);
        return jsonStr;
    }


    public void setServletRequest(HttpServletRequest request) {
        this.request=request;
    }

    public void setServletResponse(HttpServletResponse response) {
        this.response=response;
    }

    public void setSession(Map<String, Object> session) {
        this.session=session;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    public Map<String, Object> getSession() {
        return session;
    }

    public loginRegistService getAuthService() {
        return authService;
    }

    public void setAuthService(loginRegistService authService) {
        this.authService = authService;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getPasswd() {
        return passwd;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    public String getForm() {
        return form;
    }

    public void setForm(String form) {
        this.form = form;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    /**
     * Builds a new map on each call holding only the headers that are present and not blank; with
     * neither header present the map is empty.
     */
    public Map<String, Object> getCommonsHeadersAndPutIntoMap() {
        Map<String, Object> httpHeadersMap = new HashMap<String, Object>();

        // getRequest() must be non-null here, otherwise this line throws NullPointerException.
        String t = getRequest().getHeader("t");
        // With one argument isNoneBlank works like isNotBlank, so a missing header (null) or a
        // whitespace-only value is left out.
        if (StringUtils.isNoneBlank(t)) {
            httpHeadersMap.put("t", t);
        }

        String authorization = getRequest().getHeader("Authorization");

        if (StringUtils.isNoneBlank(authorization)) {
            httpHeadersMap.put("Authorization", authorization);
        }

        return httpHeadersMap;
    }
}
