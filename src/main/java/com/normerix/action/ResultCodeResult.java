/*
 * Struts result that writes the String returned by the action method straight into the response as
 * UTF-8 JSON, so an action can return a body instead of a view name.
 */
package com.normerix.action;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.Result;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import org.apache.struts2.ServletActionContext;

/**
 * 把action返回的结果码（账户服务器返回的JSON文本）原样写入响应体
 */
public class ResultCodeResult implements Result {

	public void execute(ActionInvocation invocation) throws Exception {
		HttpServletResponse response = ServletActionContext.getResponse();
		response.setContentType("application/json;charset=UTF-8");
		PrintWriter writer = response.getWriter();
		writer.write(invocation.getResultCode());
		writer.flush();
	}
}
