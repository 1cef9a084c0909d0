/*
 * Sends posted text to a robot: the text is saved as projectPath/code/xiaofei.py and then streamed
 * over TCP to robot.ip and robot.port. The send is a 4-byte little-endian length, a JSON header
 * (HeadBean) giving the size, name and path, then the file bytes. Fixed 200 ms pauses separate the
 * parts. A write or network failure returns HTTP 500; otherwise the reply is "ok".
 */
package com.normerix.action;

import com.normerix.pojo.HeadBean;
import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.apache.james.mime4j.util.CharsetUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

@Controller("robotAction")
@Scope("prototype")
public class RobotAction extends BaseAction {

	private static final Logger logger = LoggerFactory.getLogger(RobotAction.class);

	// 机器人地址
	@Value("${robot.ip}")
	private String robotIp;
	@Value("${robot.port}")
	private int robotPort;

	private String filetype;
	/**
	 * The text that getRobot writes into the script file before sending it.
	 */
	private String content;

	public String getFiletype() {
		return filetype;
	}

	public void setFiletype(String filetype) {
		this.filetype = filetype;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@SneakyThrows
	public void getRobot() {
		// 创建目录
		String dirPath = System.getProperty("projectPath") + "code";
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// 创建文件
		String path = System.getProperty("projectPath") + "code\\xiaofei.py";
		// The name is fixed, so each call overwrites the previous script.
		File file = new File(path);
		// Writes UTF-8, the same charset used to measure and send the header.
		try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
			// 将内容写到文件里面
			writer.write(content);
		} catch (IOException e) {
			super.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,e.toString());
			e.printStackTrace();
			return;
		}
		// 将文件通过socket发送出去
		try (Socket socket = new Socket(); FileInputStream fileInput = new FileInputStream(file.getPath())) {
			InetSocketAddress address = new InetSocketAddress(robotIp, robotPort);
			// Connection attempts give up after 5000 ms, and the failure becomes an HTTP 500
			// through the catch below.
			socket.connect(address, 5000);

			OutputStream outputStream = socket.getOutputStream();
			long filesize = file.length();

			logger.info("文件长度为：" + filesize);

			// 先发包头
			Gson gson = new Gson();
			HeadBean fileHeadBean = new HeadBean();
			fileHeadBean.setFilesize(filesize);
			fileHeadBean.setFilename(file.getName());
			fileHeadBean.setFilepath(file.getPath());

			// 传包头长度
			String tuple = gson.toJson(fileHeadBean);

			// The length is counted in UTF-8 bytes, not characters, because the receiver reads
			// that many bytes.
			int tupleLenth = tuple.getBytes(CharsetUtil.UTF_8).length;

			logger.info("包头长度" + tupleLenth);
			logger.info("包头内容" + tuple);
			// 包头长度按小端序写成4个字节
			byte[] arr = new byte[4];
			// Least significant byte first; a header of 300 bytes (0x012C) becomes 0x2C, 0x01,
			// 0x00, 0x00.
			arr[0] = (byte) (tupleLenth & 0xFF);
			arr[1] = (byte) ((tupleLenth >> 8) & 0xFF);
			arr[2] = (byte) ((tupleLenth >> 16) & 0xFF);
			arr[3] = (byte) ((tupleLenth >> 24) & 0xFF);

			outputStream.write(arr);
			outputStream.flush();

			// 停顿200毫秒
			Thread.sleep(200);

			// 传送包头
			outputStream.write(tuple.getBytes(CharsetUtil.UTF_8));
			outputStream.flush();

			// 停顿200毫秒
			Thread.sleep(200);

			// 传文件内容
			int bufferSize = 1024;
			byte[] buff = new byte[bufferSize];
			int size = -1;
			// Each read returns up to 1024 bytes, and only the first size bytes are written, so a
			// shorter final chunk is sent at its true length.
			while ((size = fileInput.read(buff, 0, bufferSize)) != -1) {
				logger.info("write buff: " + new String(buff, "UTF-8"));
				outputStream.write(buff, 0, size);
				outputStream.flush();
			}
			// 停顿200毫秒
			Thread.sleep(200);

			// Closing a socket's output stream also closes the socket, and the try-with-resources
			// close afterwards has no further effect.
			outputStream.close();
			super.responseWrite("ok");
		} catch (Exception e) {
			super.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,e.toString());
			e.printStackTrace();
		}
	}
}
