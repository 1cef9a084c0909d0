/*
 * Converts an audio file into raw 16-bit little-endian mono 16 kHz PCM by running ffmpeg as a
 * child process. The output goes into an audioSample folder under the classpath root.
 * audioTransfer builds the target path and rejects names that resolve outside that folder via
 * isInsideFolder. It then starts ffmpeg, drains its output on two threads while waiting for exit,
 * and optionally deletes the source. Exceptions are logged rather than thrown, and main runs one
 * sample conversion.
 */
package com.normerix.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FfmpegUtil {
	private static final Logger logger = LoggerFactory.getLogger(FfmpegUtil.class);

	public static void main(String[] args) {
		String audioSrc = "C:\\tmp\\upload_7bfb9a2b_d732_4046_812d_8a4625cb88db_00000001.tmp";
		audioTransfer(audioSrc, "sample.pcm",false);
	}

	/**
	 * Returns {status, targetPath}; targetPath stays "" if decoding fails before it is built, and
	 * status stays "fail" on a nonzero exit or a caught exception.
	 */
	public static String[] audioTransfer(String audioSrcFile, final String audioTargetName, boolean delete) {
		String ret = "fail";
		FfmpegUtil ffmpegUtil = new FfmpegUtil();
		// The resource path is a URL path such as "/C:/..."; the slash before a drive letter is
		// dropped, so it leaves a Windows drive path there and an absolute path elsewhere.
		String classPath = ffmpegUtil.getClass().getResource("/").getPath().replaceFirst("^/(?=[A-Za-z]:)", "");
		String audioTargetFile="";
		try {
			// Decoding turns escapes such as %20 back into characters so the path names the real
			// folder.
			classPath = URLDecoder.decode(classPath, "utf-8");
			audioTargetFile =classPath + "audioSample/" + audioTargetName;
			// Canonical paths resolve "..", so a name like "../x.pcm" lands outside audioSample
			// and is rejected before ffmpeg starts.
			if (!isInsideFolder(new File(classPath + "audioSample/"), new File(audioTargetFile))) {
				throw new IOException("音频目标文件路径无效: " + audioTargetName);
			}
			// The argument array keeps spaces in paths intact; the quoted cmd string is built only
			// for logging.
			String[] cmdArray = new String[] { "ffmpeg.exe", "-y", "-i", audioSrcFile, "-acodec", "pcm_s16le",
					"-f", "s16le", "-ac", "1", "-ar", "16000", audioTargetFile };
			String cmd = "ffmpeg.exe -y -i \"" + audioSrcFile + "\" -acodec pcm_s16le -f s16le -ac 1 -ar 16000 \""
					+ audioTargetFile + "\"";
			logger.debug(cmd);
			logger.info("语音识别音频转码原文件:{}\r\n转码后文件:{}",audioSrcFile, audioTargetFile);
			Runtime runtime = Runtime.getRuntime();
			final Process process = runtime.exec(cmdArray);
			new Thread(){// 启动一个线程 来读取info流， 防止ffmpeg转码时阻塞
				@Override
				public void run() {
					BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
					try {
						String line="";
						while ((line = in.readLine()) != null) {
							logger.info("音频转码信息: "+line);
						}
					} catch (IOException e) {
						logger.error(e.getMessage());
					} finally {
						try {
							in.close();
						} catch (IOException e) {
							logger.error(e.getMessage());
						}
					}
				}
			}.start();
			new Thread(){// 启动一个线程 来读取error流， 防止ffmpeg转码时阻塞
				@Override
				public void run() {
					BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream()));		
					try {
						String line="";
						while ((line = err.readLine()) != null) {
							logger.info("音频转码错误信息: "+line);
						}
					} catch (IOException e) {
						logger.error(e.getMessage());
					} finally {
						try {
							err.close();
						} catch (IOException e) {
							logger.error(e.getMessage());
						}
					}
				}
			}.start();
			// waitFor does not join the reader threads, so their output lines may still be logged
			// after this returns.
			int result = process.waitFor();
			if (result ==0) {
				ret = "success";
				logger.info("音频转码成功!音频转码命令:\r\n{}!", cmd);
			}else {
				logger.info("音频转码失败!音频转码命令:\r\n{}!",cmd);
			}
			process.destroy();
			// The source is deleted whether or not the conversion succeeded.
			if (delete) {
				boolean delRet = new File(audioSrcFile).delete();
				logger.info("{}删除结果:{}", audioSrcFile, delRet);
			}
		} catch (Exception e) {
			logger.error("音频转码执行异常：{}", e.getMessage());
		}
		return new String[]{ret, audioTargetFile};
	}

	private static boolean isInsideFolder(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The appended separator stops a sibling such as "audioSample2" from passing the prefix
		// test; the base folder itself also fails.
		return targetPath.startsWith(basePath + File.separator);
	}

}
