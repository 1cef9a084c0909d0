/*
 * Serves camera, image-analysis and face/OCR requests for a prototype-scoped controller whose
 * fields are filled through the setters before an action method runs. Camera methods build query
 * URLs to the camera's CGI endpoints from ip, port, username and password, then relay the reply.
 * Image methods pass imgData and imgFormat either to PatternRecognitionService or to OpencvUtil
 * through a temporary file under projectPath/pic. Face and OCR methods hand imgData or userId to
 * BaiduUtil. Most methods answer through responseWrite, but getCaptureImg returns a result name
 * and leaves the picture in picInputStream.
 */
package com.normerix.action;

import com.alibaba.fastjson.JSON;
import com.normerix.pojo.OpencvArea;
import com.normerix.service.PatternRecognitionService;
import com.normerix.utils.BaiduUtil;
import com.normerix.utils.HttpUtil;
import com.normerix.utils.OpencvUtil;
import com.normerix.utils.PicUtil;
import com.normerix.utils.SVGUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.util.UUID;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

/**
 * Prototype scope gives each lookup of this bean a new instance, so the per-request fields below
 * belong to one request.
 */
@Controller("patternRecognition")
@Scope("prototype")
public class PatternRecognition extends BaseAction {

	private static final Logger logger = LoggerFactory.getLogger(PatternRecognition.class);

	@Resource
	private PatternRecognitionService patternRecognitionService;

	// 用户id
	private String userId;
	
	// base64图片数据
	private String imgData;

	// 图片格式
	private String imgFormat;

	// 远程服务器ip
	private String ip;

	// 访问远程服务器端口号
	private String port;

	// 远程服务器需要验证的用户名
	private String username;

	// 远程服务器需要验证的密码
	private String password;

	// 控制摄像头指令
	private String cameraCmd;

	// 获取图片区域开始行下标
	private Integer startRow;

	// 获取图片区域开始列下标
	private Integer startCol;

	// 获取图片区域结束行下标
	private Integer endRow;

	// 获取图片区域结束列下标
	private Integer endCol;

	// 摄像头图片数据流
	private ByteArrayInputStream picInputStream;

	/**
	 * @description 控制摄像头连续运动
	 */
	public void controlCameraMove(){
		// Starts empty so that a failed camera request still writes an empty body instead of
		// nothing.
		String ret = "";
		try {
			// Every value is appended exactly as given, and onestep=0 selects continuous movement,
			// which is the only difference from operateCamera.
			String cameraUrl = new StringBuilder("http://").append(ip).append(":").append(port).append("/decoder_control.cgi?")
			.append("user=").append(username)
			.append("&pwd=").append(password)
			.append("&onestep=0").append("&command=").append(cameraCmd)
			.toString();
			ret = HttpUtil.doGet(cameraUrl);
		} catch (Exception e) {
			// Only the message is logged, and the response still goes out below with whatever ret
			// holds.
			logger.error(e.getMessage());
		}
		super.responseWrite(ret);
	}

	/**
	 * @description 控制摄像头单步运动
	 */
	public void operateCamera(){
		String ret = "";
		try {
			// Same URL as controlCameraMove except onestep=1, which selects a single step.
			String cameraUrl = new StringBuilder("http://").append(ip).append(":").append(port).append("/decoder_control.cgi?")
			.append("user=").append(username)
			.append("&pwd=").append(password)
			.append("&onestep=1").append("&command=").append(cameraCmd)
			.toString();
			ret = HttpUtil.doGet(cameraUrl);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		super.responseWrite(ret);
	}

	/**
	 * @description 获取摄像头截图的base64字符串
	 */
	public void getCaptureImgBase64() {
		// The snapshot endpoint takes only the credentials; cameraCmd is not used here.
		String cameraUrl = new StringBuilder("http://").append(ip).append(":").append(port).append("/snapshot.cgi?")
				.append("user=").append(username)
				.append("&pwd=").append(password)
				.toString();
		// The reply body is treated as a Base64 picture by the steps below.
		String picBase64 = HttpUtil.httpRequest(cameraUrl,"GET");
		// projectPath is concatenated directly, so it must end with a path separator for the
		// directory to land where intended.
		String dic = System.getProperty("projectPath") + "pic";
		File file = new File(dic);
		if (!file.exists()) {
			file.mkdirs();
		}
		// A random UUID name keeps concurrent requests from sharing a temporary file, and the
		// backslash makes this a Windows-style path.
		String filePath = System.getProperty("projectPath") + "pic\\" + UUID.randomUUID() + ".png";
		PicUtil.generateImage(picBase64, filePath);
		// Decodes to a PNG on disk and then re-encodes it with PicUtil, so the client receives
		// PicUtil's Base64 form instead of the raw camera reply.
		picBase64 = PicUtil.getPicBase64(filePath);
		File pngFile = new File(filePath);
		// The temporary file is removed once its Base64 form is held in memory.
		if(pngFile.exists() && pngFile.isFile()){
			pngFile.delete();  
		}
		super.responseWrite(picBase64);
	}

	/**
	 * @description 获取摄像头截图数据流
	 */
	public String getCaptureImg() {
		try {
			String cameraUrl = new StringBuilder("http://").append(ip).append(":").append(port).append("/snapshot.cgi?")
					.append("user=").append(username)
					.append("&pwd=").append(password)
					.toString();
			String picBase64 = HttpUtil.httpRequest(cameraUrl, "GET");
			// Decodes the camera reply, which is taken to be Base64, into raw image bytes.
			byte[] picByte = PicUtil.BASE64DECODER.decodeBuffer(picBase64);
			// If decoding yields null, picInputStream keeps its earlier value, which is null on a
			// fresh prototype instance.
			if(picByte != null){
				picInputStream = new ByteArrayInputStream(picByte);
			}

		} catch (Exception e) {
			logger.error(e.getMessage());
			// A decode or request failure becomes an HTTP 500, and NONE tells the caller that no
			// further result is rendered.
			super.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
			return NONE;
		}
		// This result name lets the caller's configuration stream picInputStream to the client.
		return "GetImgSuccess";
	}

	/**
	 * @description 通过base64字符串获得图片尺寸
	 */
	public void getBase64PicSize() {
		String base64PicSize = patternRecognitionService.getBase64PicSize(imgData, imgFormat);
		super.responseWrite(base64PicSize);
	}

	/**
	 * @description 通过base64字符串获得区域主颜色
	 */
	public void getAreaColorFromBase64() {
		String mainColor = "";
		try {
			// The arguments go in start row, end row, start column, end column order, which is not
			// the order the fields are declared in.
			OpencvArea opencvArea = patternRecognitionService.getAreaColorFromPic(imgData, imgFormat, startRow, endRow, startCol, endCol);
			// Only the dominant colour is sent back, and any failure leaves the empty string in
			// mainColor.
			mainColor = opencvArea.getColorMax();
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		super.responseWrite(mainColor);
	}
	
	/**
	 * @description 通过base64字符串获得区域HSV平均值
	 */
	public void getAreaHSVAvgValue(){
		try {
			logger.debug("this is a call : getAreaHSVAvgValue");
			logger.debug("imgData is : " + imgData);
			// The debug lines above log the whole Base64 payload.
			double[] hsvAvg = patternRecognitionService.getAreaHSVAvgValueFromPic(imgData, imgFormat, startRow, endRow, startCol, endCol);
			// fastjson writes the double array as a JSON array of numbers; on an exception nothing
			// is written at all.
			String hsvAvgJSON = JSON.toJSONString(hsvAvg);
			logger.debug("hsvAvgJSON is : " + hsvAvgJSON);
			super.responseWrite(hsvAvgJSON);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * @description 将base64字符串转为图片并识别颜色
	 */
	public void getColorFromBase64() {
		try {
			// Stays empty when an SVG has no positive width, and the cleanup below then skips it.
			String opencvSrcFile = "";
			String picColor = "";

			String dic = System.getProperty("projectPath") + "pic";
			File file = new File(dic);
			if (!file.exists()) {
				file.mkdirs();
			}
			// Taking getName() of imgFormat keeps only its last path segment as the extension, and
			// a null format yields the text "null".
			String filePath = System.getProperty("projectPath") + "pic\\" + UUID.randomUUID() + "." + new File(String.valueOf(imgFormat)).getName();
			PicUtil.generateImage(imgData, filePath);
			if ("svg".equalsIgnoreCase(imgFormat)) {
				Integer svgWidth = SVGUtil.getSvgWidth(filePath);
				// A width of zero or less skips OpenCV and answers with the white colour name
				// directly.
				if (svgWidth > 0) {
					// The SVG is rendered to a separate PNG, and recogniseColor reads that PNG.
					opencvSrcFile = System.getProperty("projectPath") + "pic\\" + UUID.randomUUID() + ".png";
					PicUtil.convertSvg2Png(new File(filePath), new File(opencvSrcFile));
					picColor = OpencvUtil.recogniseColor(opencvSrcFile);
				} else {
					picColor = "白";
				}
			} else {
				// For raster formats the written file is read directly, so the second delete below
				// finds it already removed.
				opencvSrcFile = filePath;
				picColor = OpencvUtil.recogniseColor(opencvSrcFile);
			}
			File svgfile = new File(filePath);
			if(svgfile.exists() && svgfile.isFile()){
				svgfile.delete();  
			}

			// For the white-answer case this path is empty, and exists() is false for it, so
			// nothing is deleted.
			File pngFile = new File(opencvSrcFile);
			if(pngFile.exists() && pngFile.isFile()){
				pngFile.delete();  
			}
			// The colour goes out through the writer directly instead of through responseWrite.
			PrintWriter writer = super.getWriter();
			writer.write(picColor);
			writer.flush();
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

	
	/**
	 * @description 百度认读——用户是否存在
	 */
	public void faceUserExist() {
		// Every face call in this class uses the fixed group "scratch", so users live in a single
		// group.
		Boolean ret = BaiduUtil.faceUserExist("scratch",userId);
		super.responseWrite(ret.toString());
	}

	/**
	 * @description 百度认读——获取AccessToken
	 */
	public void getAccessToken() {
		String ret = "";
		try {
			// The token request is built from the key pair that BaiduUtil itself supplies.
			ret = BaiduUtil.getAccessToken(BaiduUtil.getAppKey(), BaiduUtil.getAppSecretKey());
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		super.responseWrite(ret);
	}

	/**
	 * @description 百度认读——人脸添加
	 */
	public void faceAdd() {
		String ret = "";
		try {
			// Registers imgData as a face for userId; on failure the client receives an empty
			// string.
			ret = BaiduUtil.faceAdd("scratch",userId,imgData);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		super.responseWrite(ret);
	}

	/**
	 * @description 百度认读——人脸更新
	 */
	public void faceUpdate() {
		String ret = "";
		try {
			// Replaces the stored face for userId with imgData, with the same empty-string result
			// on failure.
			ret = BaiduUtil.faceUpdate("scratch",userId,imgData);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		super.responseWrite(ret);
	}

	/**
	 * @description 百度认读——人脸删除
	 */
	public void faceDeleteUser() {
		// Unlike faceAdd and faceUpdate, this and the following BaiduUtil calls have no catch, so
		// their exceptions leave the method.
		String ret = BaiduUtil.faceDeleteUser("scratch",userId);
		super.responseWrite(ret);
	}

	/**
	 * @description 百度认读——获取用户列表
	 */
	public void faceGetUserList() {
		String ret = BaiduUtil.faceGetUserList("scratch");
		super.responseWrite(ret);
	}

	/**
	 * @description 百度认读——人脸查找
	 */
	public void faceSearch() {
		// Searches the "scratch" group for the face in imgData.
		String ret = BaiduUtil.faceSearch("scratch",imgData);
		super.responseWrite(ret);
	}

	/**
	 * @description 百度认读——数字识别
	 */
	public void recognizeNum() {
		String ret = BaiduUtil.recognizeNum(imgData);
		super.responseWrite(ret);
	}

	/**
	 * @description 百度认读——通用ocr识别
	 */
	public void recognizeGeneralBasic() {
		String ret = BaiduUtil.recognizeGeneralBasic(imgData);
		super.responseWrite(ret);
	}

	/**
	 * @description 百度认读——手写识别
	 */
	public void recognizeHandwriting() {
		String ret = BaiduUtil.recognizeHandwriting(imgData);
		super.responseWrite(ret);
	}
	
	/**
	 * @description 百度认读——车牌识别
	 */
	public void recognizeCarNumber() {
		String ret = BaiduUtil.recognizeCarNumber(imgData);
		super.responseWrite(ret);
	}
	
	/**
	 * @description 百度认读——人脸识别
	 */
	public void getFaceData() {
		String ret = BaiduUtil.getImgFaceData(imgData);
		super.responseWrite(ret);
	}
	
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getImgData() {
		return imgData;
	}

	public void setImgData(String imgData) {
		this.imgData = imgData;
	}

	public String getImgFormat() {
		return imgFormat;
	}

	public void setImgFormat(String imgFormat) {
		this.imgFormat = imgFormat;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCameraCmd() {
		return cameraCmd;
	}

	public void setCameraCmd(String cameraCmd) {
		this.cameraCmd = cameraCmd;
	}

	public Integer getStartRow() {
		return startRow;
	}

	public void setStartRow(Integer startRow) {
		this.startRow = startRow;
	}

	public Integer getStartCol() {
		return startCol;
	}

	public void setStartCol(Integer startCol) {
		this.startCol = startCol;
	}

	public Integer getEndRow() {
		return endRow;
	}

	public void setEndRow(Integer endRow) {
		this.endRow = endRow;
	}

	public Integer getEndCol() {
		return endCol;
	}

	public void setEndCol(Integer endCol) {
		this.endCol = endCol;
	}

	/**
	 * Holds the snapshot bytes set by getCaptureImg for the caller to stream.
	 */
	public ByteArrayInputStream getPicInputStream() {
		return picInputStream;
	}

	public void setPicInputStream(ByteArrayInputStream picInputStream) {
		this.picInputStream = picInputStream;
	}
	

	
	
}
