/*
 * Starts and stops Windows executables kept in WEB-INF/classes/services, and stores Base64 images
 * beneath that directory. startService turns the request parameters into "--name value" arguments.
 * It checks that the executable resolves inside the services directory and asks tasklist whether
 * it already runs. It then launches the executable directly or through "cmd /c start" and waits up
 * to startTimeout for the output line "Debug mode". stopService force-kills by image name.
 * postFile decodes an image into services/modelName/className, and every path goes through
 * isInEnvPath before use.
 */
package com.normerix.action;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

@Controller("serviceAction")
@Scope("prototype")
public class ServiceAction extends BaseAction {

	private static final Logger logger = LoggerFactory.getLogger(ServiceAction.class);

	/**
	 * Relative to the web application root; getRealPath turns it into a file-system path.
	 */
	private String execEnvPath = "WEB-INF/classes/services";
	private String ext = ".exe";
	/**
	 * Collects the arguments as one string for the debug log only; argList is what gets executed.
	 */
	private String args = "";
	// 等待服务输出启动标志的最长时间(毫秒)
	private long startTimeout = 30000;
	/**
	 * SUCCESS and FAIL are the literal bodies the client receives.
	 */
	private String SUCCESS = "SUCCESS";
	private String FAIL = "FAIL";
	private String serviceName;
	/**
	 * Any non-empty value makes startService launch through "cmd /c start", which gives the
	 * service its own console window.
	 */
	private String newConsole;
	// 模型名字
	private String modelName;
	// 动作名字
	private String className;
	// base64图片
	private String image;
	private String fileName;

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getNewConsole() {
		return newConsole;
	}

	public void setNewConsole(String newConsole) {
		this.newConsole = newConsole;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}
	
	

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	private String getEnvPath() {
		WebApplicationContext webApplicationContext = ContextLoader.getCurrentWebApplicationContext();
		ServletContext servletContext = webApplicationContext.getServletContext();
		// getRealPath may return null when the application is not unpacked to disk, which
		// isInEnvPath treats as outside.
		String path = servletContext.getRealPath(execEnvPath);
		return path;
	}

	private String getServicePath() {
		String envPath = getEnvPath();
		// A serviceName of "detector" becomes <services>/detector.exe.
		String path = envPath + "/" + serviceName + ext;
		return path;
	}

	private String getProcessName() {
		return serviceName + ext;
	}

	/**
	 * Canonical paths resolve ".." and links before comparing; the trailing separator keeps a
	 * sibling such as "services2" from matching the "services" prefix.
	 */
	private boolean isInEnvPath(String path) {
		String envPath = getEnvPath();
		if (envPath == null) {
			return false;
		}
		try {
			String base = new File(envPath).getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Wraps each argument in double quotes for cmd; an argument that already contains a quote
	 * raises IOException, and startService then answers FAIL.
	 */
	private static String quoteForConsole(String arg) throws IOException {
		if (arg.indexOf('"') >= 0) {
			throw new IOException("Unsupported character in argument: " + arg);
		}
		return "\"" + arg + "\"";
	}

	private Map<String, String> getAllRequestParam() {
		Map<String, String> params = new HashMap<String, String>();
		Enumeration<?> temp = request.getParameterNames();
		if (temp != null) {
			while (temp.hasMoreElements()) {
				String paramName = (String) temp.nextElement();
				String paramValue = request.getParameter(paramName);
				// 跳过serviceName、newConsole以及值为空的字段
				if (!paramName.equals("serviceName") && !paramName.equals("newConsole") && paramValue != null && !"".equals(paramValue)) {
					params.put(paramName, paramValue);
				}
			}
		}
		return params;
	}

	/**
	 * Runs the command as one string split by Runtime.exec, and reads its output on the calling
	 * thread until "Debug mode" appears or the output ends.
	 */
	private void executeCmd(String cmd) throws IOException {
		logger.debug("execute cmd: {}", cmd);
		// Runtime.exec中第二个参数的env用来设置子进程的环境变量，如果null则继承主线程的变量
		Runtime rt = Runtime.getRuntime();
		String envPath = getEnvPath();
		Process proc = rt.exec(cmd, null, new File(envPath));
		BufferedReader bufferedReader = null;
		bufferedReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
		String line = null;
		while ((line = bufferedReader.readLine()) != null) {
			logger.debug("cmd output:{}", line);
			if (line.contains("Debug mode")) {
				break;
			}
		}
	}

	/**
	 * Each list element reaches the process as its own argument, with the services directory as
	 * the working directory.
	 */
	private void executeCmd(List<String> command) throws IOException {
		logger.debug("execute cmd: {}", command);
		String envPath = getEnvPath();
		// 错误输出并入标准输出，一起在后台读取
		Process proc = new ProcessBuilder(command).directory(new File(envPath)).redirectErrorStream(true).start();
		// Closing stdin gives the child end-of-input at once instead of leaving it waiting for
		// input.
		proc.getOutputStream().close();
		final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
		final CountDownLatch started = new CountDownLatch(1);
		// The thread drains output for the whole life of the process, not just until the marker,
		// so a full pipe never blocks the child.
		Thread reader = new Thread() {// 启动一个线程读取输出直到进程结束，防止输出缓冲区写满后子进程阻塞
			@Override
			public void run() {
				try {
					String line = null;
					while ((line = bufferedReader.readLine()) != null) {
						logger.debug("cmd output:{}", line);
						if (line.contains("Debug mode")) {
							// Later matches call countDown again, which is harmless once the count
							// is zero.
							started.countDown();
						}
					}
				} catch (IOException e) {
					logger.error(e.getMessage());
				} finally {
					// Also releases the waiter when the output ends or reading fails without the
					// marker ever appearing.
					started.countDown();
					try {
						bufferedReader.close();
					} catch (IOException e) {
						logger.error(e.getMessage());
					}
				}
			}
		};
		// Daemon status keeps this reader from holding the JVM open.
		reader.setDaemon(true);
		reader.start();
		// 等到输出"Debug mode"或输出结束，最多等待startTimeout毫秒
		try {
			// The await result is ignored, so a timeout still counts as a successful start.
			started.await(startTimeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so that callers further up can still see it.
			Thread.currentThread().interrupt();
		}
	}

	private boolean findProcess() {
		Process proc;
		String processName = getProcessName();
		BufferedReader bufferedReader = null;
		try {
			// tasklist filters by image name, and any output line that contains that name counts
			// as the process running.
			proc = Runtime.getRuntime().exec(new String[] { "tasklist", "-fi", "imagename eq " + processName });
			bufferedReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String line = null;
			while ((line = bufferedReader.readLine()) != null) {
				if (line.contains(processName)) {
					return true;
				}
			}
		} catch (Exception ex) {
			// If tasklist cannot run, the method reports "not running" and startService goes on to
			// launch.
			ex.printStackTrace();
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (Exception ex) {
				}
			}
		}
		return false;
	}

	public void startService() {

		Map<String, String> params = getAllRequestParam();
		List<String> argList = new ArrayList<String>();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// HashMap order decides argument order, so the order is not tied to the request's
				// parameter order.
				args += " --" + entry.getKey() + " " + entry.getValue();
				argList.add("--" + entry.getKey());
				argList.add(entry.getValue());
			}
		}

		logger.debug("args:{}", args);
		// The null check comes after argument collection, and getServicePath would otherwise
		// produce "null.exe".
		if (serviceName == null) {
			super.responseWrite("serviceName is NULL");
			return;
		}

		// A serviceName with ".." or separators that escapes the services directory is rejected
		// here.
		if (!isInEnvPath(getServicePath())) {
			super.responseWrite(FAIL);
			return;
		}

		if (findProcess()) {
			super.responseWrite("serviceName already started");
			return;
		}

		String path = getServicePath();
		logger.debug("start service {}", path);
		String result = SUCCESS;
		try {
			List<String> command = new ArrayList<String>();
			if (newConsole != null && !"".equals(newConsole)) {
				command.add("cmd");
				command.add("/c");
				command.add("start");
				// cmd's start takes the first quoted argument as the window title, so the process
				// name goes before the quoted path.
				command.add(quoteForConsole(getProcessName()));
				command.add(quoteForConsole(path));
				for (String arg : argList) {
					command.add(quoteForConsole(arg));
				}
			} else {
				// The executable is run directly with the arguments as separate elements, so no
				// quoting is needed.
				command.add(path);
				command.addAll(argList);
			}
			// The method returns after the marker, end of output or startTimeout, and result stays
			// SUCCESS in all three cases.
			executeCmd(command);
		} catch (IOException e) {
			e.printStackTrace();
			result = FAIL;
		}
		super.responseWrite(result);
	}

	public void stopService() {
		String processName = getProcessName();
		logger.debug("stop service {}", processName);
		String result = SUCCESS;
		// Only names that resolve to an executable inside the services directory may be killed.
		if (!isInEnvPath(getServicePath())) {
			super.responseWrite(FAIL);
			return;
		}
		if (StringUtils.isNotBlank(processName)) {
			try {
				List<String> command = new ArrayList<String>();
				command.add("taskkill");
				command.add("/F");
				command.add("/IM");
				command.add(processName);
				// /F forces termination, and /IM matches by image name, so every running instance
				// of that executable is ended.
				executeCmd(command);
			} catch (IOException e) {
				e.printStackTrace();
				result = FAIL;
			}
		}
		super.responseWrite(result);
	}

	public void postFile() {
		String envPath = getEnvPath();
		// modelName and className become two nested folders, and a null value becomes the folder
		// name "null".
		String dirPath = envPath + "/" + modelName + "/" + className;
		File dir = new File(dirPath);
		String result = SUCCESS;
		// 模型和动作目录须在services目录之内
		if (!isInEnvPath(dirPath)) {
			super.responseWrite(FAIL);
			return;
		}
		if (!dir.exists()) {
			dir.mkdirs();
			logger.debug("create folder: {}", dir.getPath());
		}
		if (fileName == null || "".equals(fileName)) {
			fileName = "default.jpg";
		}
		// The millisecond prefix separates uploads; two uploads with the same name in the same
		// millisecond would overwrite each other.
		File saveFile = new File(dir,System.currentTimeMillis() + fileName);
		// The second path check covers a fileName that contains separators or "..", which could
		// leave the target directory.
		if (!isInEnvPath(saveFile.getPath()) || !uploadImgBase64(image, saveFile)) {
			result = FAIL;
		}
		super.responseWrite(result);
	}

	private boolean uploadImgBase64(String img, File file) {
		if (!isEmptyString(img)) {
			// For "data:image/png;base64,iVBOR…", index + 7 skips "base64," and leaves "iVBOR…";
			// without "base64" the index is -1 and the first six characters are cut.
			int index = img.indexOf("base64");
			String imgbytes = img.substring(index + 7);
			byte[] bytes = Base64.decodeBase64(imgbytes);
			// The compound assignment narrows back to byte, so -1 + 256 = 255 casts back to -1 and
			// the decoded bytes are written unchanged.
			for (int i = 0; i < bytes.length; i++) {
				if (bytes[i] < 0) {
					bytes[i] += 256;
				}
			}
			// Concatenating the array logs its identity, not its contents.
			logger.debug("bytes:" + bytes);
			FileOutputStream fos = null;
			BufferedOutputStream bos = null;
			try {
				fos = new FileOutputStream(file);
				bos = new BufferedOutputStream(fos);
				bos.write(bytes);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				// Closing the buffered stream flushes it and also closes fos, so the later close
				// of fos has no further effect.
				if (bos != null) {
					try {
						bos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return true;
		}
		return false;
	}

	private boolean isEmptyString(String string) {
		if (string == null || "".equals(string)) {
			return true;
		}
		return false;
	}

}
