/*
 * Speech-to-text action that takes an uploaded file from the video request parameter and converts
 * it to a PCM audio file with FfmpegUtil. It passes that file to BaiduUtil.asr and writes the
 * recognized text, or a failure message, with responseWrite.
 */
package com.normerix.action;

import com.normerix.utils.BaiduUtil;
import com.normerix.utils.FfmpegUtil;
import com.opensymphony.xwork2.ActionContext;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

/**
 * 视频相关action
 *
 */
@Controller("videoAction")
@Scope("prototype")
public class VideoAction extends BaseAction {

	private static final Logger logger = LoggerFactory.getLogger(VideoAction.class);
	private String userId;

	/**
	 * 
	 * 语音转文字
	 * 
	 */
	public void analysisSound() {
		logger.debug("识别开始");
		// Default reply, written when no upload is found, when conversion does not report success,
		// or when any step throws.
		String asrRet = "识别失败";
		try{
			if (request != null) {
				// 上传的视频路径
				String uploadFilePath = "";
				ActionContext context = ActionContext.getContext();
				Map<String, Object> parameters = context.getParameters();
				Set<String> keys = parameters.keySet();
				for (String key : keys) {
					// 只接受上传的文件，不接受普通参数给出的路径
					if ("video".equals(key) && parameters.get(key) instanceof File[]) {
						Object[] obj = (Object[])parameters.get(key);
						logger.debug("obj is " + obj);
						uploadFilePath = obj[0].toString();
						break;
					}
				}
				if (!"".equals(uploadFilePath)) {
					// 转换为pcm类型音频
					String[] audioArray = FfmpegUtil.audioTransfer(uploadFilePath, System.currentTimeMillis() + ".pcm", true);
					if ("success".equals(audioArray[0])) {
						// pcm音频文件路径
						String pcmAudioFile = audioArray[1];
						asrRet = BaiduUtil.asr(pcmAudioFile, true);
					}
				}
			}
		}catch(Exception e) {
			logger.error(e.getMessage());
		}
		responseWrite(asrRet);
	}
	
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
