/*
 * Spring-managed action that forwards a command to a socket endpoint through SocketService and
 * writes the service's reply to the response writer. The request fields, such as socketIp,
 * socketPort, nodeId and timeout, are filled through the setters before one of four action methods
 * runs. Each method passes those fields to socketService.sendSocketCmd while holding its own
 * static lock. The arm methods also require a non-empty armId, and armInit builds its own
 * operateParam from the configured initial position. The prototype scope gives every request fresh
 * fields, while the static locks are shared by every instance.
 */
package com.normerix.action;

import com.normerix.serviceImpl.SocketService;
import com.normerix.utils.CommonUtil;

import java.io.PrintWriter;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

/**
 * 套接字相关action
 *
 */
@Controller("socketAction")
@Scope("prototype")
@PropertySource("classpath:META-INF/spring/iot.properties")
public class SocketAction extends BaseAction {

	private String socketIp = "";
	private String socketPort = "";
	private String nodeId = "";
	private String cmdType = "";
	private String nodeType = "";
	private String operateParam = "";
	private String crcType = "";
	private String targetData = "";
	/**
	 * Sent to the service as a string; 3000 is used when the request does not set timeout.
	 */
	private String timeout = "3000";
	private static final Logger logger = LoggerFactory.getLogger(SocketAction.class);

	/**
	 * The four locks are static, so each one serializes its own method across every prototype
	 * instance and thread, but different methods do not block each other.
	 */
	private static Lock sendSocketCmdLock = new ReentrantLock();
	private static Lock sendArmCmdLock = new ReentrantLock();
	private static Lock sendArmCmdReceiveLock = new ReentrantLock();
	private static Lock armInitLock = new ReentrantLock();
	
	// 前台制定的当前操作的机械手
	private String armId = "";
	// 机械手初始位置
	@Value("${arm.init.position}")
	private String armInitPosition = "";
	
	@Autowired
	private SocketService socketService;
	
	/**
	 * 
	 * 项目中通用的向socket端口发送数据的方法
	 * 
	 */
	public void sendSocketCmd() {
		// Stays empty when the service throws, so the client then receives an empty body.
		String receiveMsg = "";
		try{
			// 加锁
			sendSocketCmdLock.lock();
			receiveMsg = socketService.sendSocketCmd(socketIp, socketPort, nodeId, cmdType, nodeType, operateParam, crcType, targetData, timeout);
		}catch(Exception e) {
			logger.error(e.getMessage());
		}finally{
			// Released in finally so that a failing send cannot leave later requests waiting on
			// the lock.
			sendSocketCmdLock.unlock();
		}
		PrintWriter writer = getWriter();
		writer.write(receiveMsg);
		writer.flush();
	}
	
	/**
	 * 
	 * 机械手专用
	 * 
	 */
	public void sendArmCmd() {
		PrintWriter writer = getWriter();
		// Only emptiness is checked, and armId is never sent to the service; a null armId passes
		// this test because "".equals(null) is false.
		if (!"".equals(armId)) {
			// The arm target comes from the same socketIp and socketPort request fields as the
			// generic send.
			String armIp = this.socketIp;
			String armPort = this.socketPort;
			String receiveMsg = "";
			try{
				// 加锁
				sendArmCmdLock.lock();
				receiveMsg = socketService.sendSocketCmd(armIp, armPort, nodeId, cmdType, nodeType, operateParam, crcType, targetData, timeout);
			}catch(Exception e) {
				logger.error(e.getMessage());
			}finally{
				sendArmCmdLock.unlock();
			}
			writer.write(receiveMsg);
			writer.flush();
		} else {
			writer.write("后台无法获取机械手臂节点号(armId)!");
			writer.flush();
		}
 	}
	
	/**
	 * 
	 * 机械手专用
	 * 
	 */
	public void sendArmCmdReceive() {
		PrintWriter writer = getWriter();
		// Same flow as sendArmCmd but guarded by its own lock, so a call here can run at the same
		// time as a sendArmCmd call.
		if (!"".equals(armId)) {
			String armIp = this.socketIp;
			String armPort = this.socketPort;
			String receiveMsg = "";
			try{
				// 加锁
				sendArmCmdReceiveLock.lock();
				receiveMsg = socketService.sendSocketCmd(armIp, armPort, nodeId, cmdType, nodeType, operateParam, crcType, targetData, timeout);
			}catch(Exception e) {
				logger.error(e.getMessage());
			}finally{
				sendArmCmdReceiveLock.unlock();
			}
			writer.write(receiveMsg);
			writer.flush();
		} else {
			writer.write("未设置机械手臂节点号(armId)!");
			writer.flush();
		}
	}
	
	/**
	 * 
	 * 机械手初始化动作
	 * 
	 */
	public void armInit() {
		PrintWriter writer = getWriter();
		if (!"".equals(armId)) {
			String armIp = this.socketIp;
			String armPort = this.socketPort;
			// A blank or whitespace-only configured value skips the send and reports that the
			// initial position could not be read.
			if (StringUtils.isNotBlank(armInitPosition)) {
				// Expects at least six colon-separated decimal integers. For example,
				// 90:90:90:90:90:90 splits into six parts, and each is converted by
				// CommonUtil.dec2Hex and placed after the fixed prefix or one of the separators 02
				// to 06. Fewer parts throw ArrayIndexOutOfBoundsException and non-numeric parts
				// throw NumberFormatException; both happen outside the try below and are not
				// caught here.
				String[] initPositionArray = armInitPosition.split(":");
				StringBuilder initCmdSB = new StringBuilder();
				initCmdSB.append("55 55 17 03 06 20 03 01 ");
				initCmdSB.append(CommonUtil.dec2Hex(Integer.parseInt(initPositionArray[0]), " "));
				initCmdSB.append(" 02 ");
				initCmdSB.append(CommonUtil.dec2Hex(Integer.parseInt(initPositionArray[1]), " "));
				initCmdSB.append(" 03 ");
				initCmdSB.append(CommonUtil.dec2Hex(Integer.parseInt(initPositionArray[2]), " "));
				initCmdSB.append(" 04 ");
				initCmdSB.append(CommonUtil.dec2Hex(Integer.parseInt(initPositionArray[3]), " "));
				initCmdSB.append(" 05 ");
				initCmdSB.append(CommonUtil.dec2Hex(Integer.parseInt(initPositionArray[4]), " "));
				initCmdSB.append(" 06 ");
				initCmdSB.append(CommonUtil.dec2Hex(Integer.parseInt(initPositionArray[5]), " "));
				String receiveMsg = "";
				try{
					// 加锁
					armInitLock.lock();
					// The built string takes the place of the operateParam field; all other fields
					// pass through unchanged from the request.
					receiveMsg = socketService.sendSocketCmd(armIp, armPort, nodeId, cmdType, nodeType, initCmdSB.toString(),
							crcType, targetData, timeout);
				}catch(Exception e) {
					logger.error(e.getMessage());
				}finally{
					armInitLock.unlock();
				}
				writer.write(receiveMsg);
				writer.flush();
			}else {
				writer.write("无法读取初始位置坐标!");
				writer.flush();
			}
		} else {
			writer.write("未设置机械手臂节点号(armId)!");
			writer.flush();
		}
	}
	
	public String getCmdType() {
		return cmdType;
	}

	public void setCmdType(String cmdType) {
		this.cmdType = cmdType;
	}

	public String getSocketIp() {
		return socketIp;
	}

	public void setSocketIp(String socketIp) {
		this.socketIp = socketIp;
	}

	public String getSocketPort() {
		return socketPort;
	}

	public void setSocketPort(String socketPort) {
		this.socketPort = socketPort;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public String getOperateParam() {
		return operateParam;
	}

	public void setOperateParam(String operateParam) {
		this.operateParam = operateParam;
	}

	public String getCrcType() {
		return crcType;
	}

	public void setCrcType(String crcType) {
		this.crcType = crcType;
	}

	public String getTargetData() {
		return targetData;
	}

	public void setTargetData(String targetData) {
		this.targetData = targetData;
	}

	public String getArmId() {
		return armId;
	}

	public void setArmId(String armId) {
		this.armId = armId;
	}

	public String getTimeout() {
		return timeout;
	}

	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}

}
