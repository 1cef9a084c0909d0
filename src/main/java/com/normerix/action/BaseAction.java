/*
 * Base for Struts actions: the framework injects the current request, response and session through
 * the three setters, and subclasses then reply through responseWrite or sendError instead of a
 * view. Both reply helpers need response to have been injected first.
 */
package com.normerix.action;

import com.opensymphony.xwork2.ActionSupport;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts2.interceptor.ServletRequestAware;
import org.apache.struts2.interceptor.ServletResponseAware;
import org.apache.struts2.interceptor.SessionAware;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * action基类：持有请求、响应和会话，并以UTF-8文本回写结果
 */
public class BaseAction extends ActionSupport implements SessionAware, ServletResponseAware, ServletRequestAware {

	private static final Logger logger = LoggerFactory.getLogger(BaseAction.class);

	protected Map<String, Object> session;
	protected HttpServletResponse response;
	protected HttpServletRequest request;

	public void setServletRequest(HttpServletRequest request) {
		this.request = request;
	}

	public void setServletResponse(HttpServletResponse response) {
		this.response = response;
	}

	public void setSession(Map<String, Object> session) {
		this.session = session;
	}

	/**
	 * 获取UTF-8编码的响应输出流
	 */
	protected PrintWriter getWriter() {
		// The content type must be set before getWriter is called, because the servlet API ignores
		// a charset set after the writer is obtained, and the text would then not be sent as
		// UTF-8.
		response.setContentType("text/plain;charset=UTF-8");
		try {
			return response.getWriter();
		} catch (IOException e) {
			// IOException is rethrown unchecked so callers need no try block.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 向前台回写文本
	 */
	protected void responseWrite(String text) {
		PrintWriter writer = getWriter();
		writer.write(text);
		writer.flush();
	}

	/**
	 * 向前台返回错误状态码
	 */
	protected void sendError(int status, String message) {
		try {
			response.sendError(status, message);
		} catch (IOException e) {
			logger.error(e.getMessage());
		}
	}
}
