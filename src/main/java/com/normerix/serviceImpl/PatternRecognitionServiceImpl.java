/*
 * Wraps a remote OCR service and local OpenCV colour analysis behind one Spring service. The OCR
 * methods build form parameters, post a base64 image with an access token from
 * getBaiduAccessToken, and flatten the JSON word results into a string, falling back to the "无法识别"
 * message on any failure. The image methods decode the base64 picture to a temporary file under
 * the projectPath pic folder, convert SVG to PNG when needed, read it with OpenCV and analyse a
 * clamped rectangle. Each image method deletes its temporary files in a finally block.
 */
package com.normerix.serviceImpl;

import com.alibaba.fastjson.JSON;
import com.normerix.pojo.BaiduNumberRet;
import com.normerix.pojo.BaiduToken;
import com.normerix.pojo.OpencvArea;
import com.normerix.pojo.WordResult;
import com.normerix.service.PatternRecognitionService;
import com.normerix.utils.BaiduUtil;
import com.normerix.utils.HttpsUtils;
import com.normerix.utils.OpencvUtil;
import com.normerix.utils.PicUtil;
import com.normerix.utils.SVGUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Registered under the bean name patternRecognitionService; it keeps no per-call state, so
 * concurrent calls only share the pic folder, where UUID file names keep them apart.
 */
@Service("patternRecognitionService")
public class PatternRecognitionServiceImpl implements PatternRecognitionService {
	
	private static final Logger logger = LoggerFactory.getLogger(PatternRecognitionServiceImpl.class);
	
	/**
	 * Requests a token with the client_credentials grant; any exception, including a failed parse,
	 * is logged and null is returned, so callers must check for null before using the token.
	 */
	@Override
	public BaiduToken getBaiduAccessToken(String client_id, String client_secret) {
		BaiduToken baiduToken = null;
		try {
			String url = BaiduUtil.getAiHost() + "/oauth/2.0/token";
			Map<String, Object> paramHashMap = new HashMap<String, Object>();
			paramHashMap.put("grant_type", "client_credentials");
			paramHashMap.put("client_id", client_id);
			paramHashMap.put("client_secret", client_secret);
			Object jsonObject = HttpsUtils.doPost(url, null, paramHashMap);
			baiduToken = JSON.parseObject(jsonObject.toString(), BaiduToken.class);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return baiduToken;
	}

	/**
	 * Returns every recognised number joined by commas, for example results "12" and "34" give
	 * "12,34"; with zero results the fallback message is kept.
	 */
	@Override
	public String getNumberFromBaidu(String picbase64, String accessToken) {
		String ret = "无法识别";
		try {
			String url = BaiduUtil.getAiHost() + "/rest/2.0/ocr/v1/numbers";
			Map<String, Object> paramHashMap1 = new HashMap<String, Object>();
			paramHashMap1.put("access_token", accessToken);
			paramHashMap1.put("recognize_granularity", "big");
			paramHashMap1.put("words_type", "number");
			Map<String, Object> paramHashMap2 = new HashMap<String, Object>();
			paramHashMap2.put("image", picbase64);
			Object jsonObject = HttpsUtils.doPost2(url, null, paramHashMap1, paramHashMap2);
			BaiduNumberRet baiduNumberRet = JSON.parseObject(jsonObject.toString(), BaiduNumberRet.class);
			// Error code 18 is reported with its own message, so callers can tell it apart from an
			// unreadable picture.
			if (baiduNumberRet.getError_code() == 18) {
				return "无法识别,QPS超限额";
			}
			// The first result replaces the fallback text and later ones are prefixed with a
			// comma, so no leading separator appears.
			for (int i = 0; i < baiduNumberRet.getWords_result_num(); i++) {
				if (i == 0) {
					ret = "";
				} else {
					ret += ",";
				}
				WordResult wordResult = baiduNumberRet.getWords_result()[i];
				ret += wordResult.getWords();
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return ret;
	}

	/**
	 * Same request and joining as getNumberFromBaidu but for general text, mixed Chinese and
	 * English with direction detection, and without the error-code check.
	 */
	@Override
	public String getGeneralBasicFromBaidu(String picbase64, String accessToken) {
		String ret = "无法识别";
		try {			
			String url = BaiduUtil.getAiHost() + "/rest/2.0/ocr/v1/general_basic";
			Map<String, Object> paramHashMap1 = new HashMap<String, Object>();
			paramHashMap1.put("access_token", accessToken);
			paramHashMap1.put("language_type", "CHN_ENG");
			paramHashMap1.put("detect_direction", "true");
			Map<String, Object> paramHashMap2 = new HashMap<String, Object>();
			paramHashMap2.put("image", picbase64);
			Object jsonObject = HttpsUtils.doPost2(url, null, paramHashMap1, paramHashMap2);
			BaiduNumberRet baiduNumberRet = JSON.parseObject(jsonObject.toString(), BaiduNumberRet.class);
			for (int i = 0; i < baiduNumberRet.getWords_result_num(); i++) {
				if (i == 0) {
					ret = "";
				} else {
					ret += ",";
				}
				ret += baiduNumberRet.getWords_result()[i].getWords();
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return ret;
	}

	/**
	 * Unlike the other OCR methods, only the first word result is returned; further lines are
	 * dropped.
	 */
	@Override
	public String getHandwritingFromBaidu(String picbase64, String accessToken) {
		String ret = "无法识别";
		try {
			String url = BaiduUtil.getAiHost() + "/rest/2.0/ocr/v1/handwriting";
			Map<String, Object> paramHashMap1 = new HashMap<String, Object>();
			paramHashMap1.put("access_token", accessToken);
			paramHashMap1.put("recognize_granularity", "big");
			paramHashMap1.put("detect_direction", "true");
			Map<String, Object> paramHashMap2 = new HashMap<String, Object>();
			paramHashMap2.put("image", picbase64);
			Object jsonObject = HttpsUtils.doPost2(url, null, paramHashMap1, paramHashMap2);
			BaiduNumberRet baiduNumberRet = JSON.parseObject(jsonObject.toString(), BaiduNumberRet.class);
			if (baiduNumberRet.getWords_result_num()  > 0) {
				WordResult wordResult = baiduNumberRet.getWords_result()[0];
				ret = wordResult.getWords();
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return ret;
	}
	
	/**
	 * Returns null when the image cannot be read or an exception occurs, so callers must handle a
	 * missing area.
	 */
	@Override
	public OpencvArea getAreaColorFromPic(String picBase64, String cameraSaveFormat, 
			Integer startRow, Integer endRow, Integer startCol, Integer endCol){
		OpencvArea opencvArea = null;

		String saveFile = "";
		String opencvSrcFile = "";
		try {
    		String projectPath = System.getProperty("projectPath");
			// The folder path uses a Windows backslash separator and assumes projectPath ends with
			// one.
			String cameraSavePath = projectPath + "pic\\";
			File savePath = new File(cameraSavePath);
			if(!savePath.exists()) {   
		        if(savePath.mkdirs()) {
		        	logger.info("颜色识别图片保存路径不存在，创建成功!");
		        }
			} 
			// getName keeps only the last path segment of the format, so the temporary file always
			// stays inside the pic folder.
			saveFile = cameraSavePath + "pr" + UUID.randomUUID() + "." + new File(String.valueOf(cameraSaveFormat)).getName();
			PicUtil.generateImage(picBase64, saveFile);
			if("svg".equalsIgnoreCase(cameraSaveFormat)) {
				Integer svgWidth = SVGUtil.getSvgWidth(saveFile);
				if(svgWidth>0) {
    	        	opencvSrcFile = cameraSavePath + UUID.randomUUID() + ".png";
    	        	PicUtil.convertSvg2Png(new File(saveFile), new File(opencvSrcFile));
				}else {
    	        	// An SVG whose width is not positive is reported as white, and opencvSrcFile
    	        	// stays empty, so no OpenCV image is loaded below.
    	        	opencvArea = new OpencvArea();
    	        	opencvArea.setColorMax("白");
				}
			}else {
				opencvSrcFile = saveFile;
			}
   			// The native library must be loaded before any Imgcodecs or Imgproc call.
   			OpencvUtil.loadOpencvDll();
   			Mat imageMat = Imgcodecs.imread(opencvSrcFile);
   	        if(!imageMat.empty()) {
   	        	// OpenCV reads images as BGR, hence COLOR_BGR2HSV rather than an RGB conversion.
   	        	Mat imageHSVMat = new Mat(imageMat.rows(), imageMat.cols(), CvType.CV_8UC3);
   	        	Imgproc.cvtColor(imageMat, imageHSVMat, Imgproc.COLOR_BGR2HSV);
				// Start indices are raised to zero and end indices lowered to the image size, so a
				// request of rows -5 to 2000 on a 480-row image scans rows 0 to 480.
				if(startRow<0)  startRow = 0;
				if(startCol<0)  startCol = 0;
				//防止传入的区域越界
				if(endRow>imageHSVMat.rows()) {
            		endRow = imageHSVMat.rows();
            	}
				if(endCol>imageHSVMat.cols()) {
            		endCol = imageHSVMat.cols();
				}
				opencvArea = OpencvUtil.recogniseAreaColor(imageHSVMat, startRow, startCol, endRow, endCol, true, 1);
   	        }
	    } catch (Exception e) {
	    	logger.error(e.getMessage());
	    }finally{
	    	// Both temporary files are removed; for non-SVG input they are the same path, and the
	    	// second exists check then finds nothing.
	    	File file = new File(saveFile);
	    	if(file.exists()&&file.isFile()) {
	    		file.delete();
	    	}
	    	File pngFile = new File(opencvSrcFile);
	    	if(pngFile.exists()&&pngFile.isFile()) {
	    		pngFile.delete();
	    	}
	    }
		return opencvArea;
	}
	
	//HSV代表索引是0-2
	//RGB代表索引是3-5
	@Override
	public double[] getAreaHSVAvgValueFromPic(String picBase64, String cameraSaveFormat, 
			Integer startRow, Integer endRow, Integer startCol, Integer endCol){
		// Slots 0 to 2 hold H in degrees and S and V in percent; slots 3 to 5 hold R, G and B
		// averages on the 0 to 255 scale. Any failure returns zeros.
		double[] hsvAvg = new double[6];
		
		String saveFile = "";
		String opencvSrcFile = "";
		try {
    		String projectPath = System.getProperty("projectPath");
			String cameraSavePath = projectPath + "pic\\";
			File savePath = new File(cameraSavePath);
			if(!savePath.exists()) {   
		        if(savePath.mkdirs()) {
		        	logger.info("颜色识别图片保存路径不存在，创建成功!");
		        }
			} 
			saveFile = cameraSavePath + "pr" + UUID.randomUUID() + "." + new File(String.valueOf(cameraSaveFormat)).getName();
			PicUtil.generateImage(picBase64, saveFile);
			if("svg".equalsIgnoreCase(cameraSaveFormat)) {
				Integer svgWidth = SVGUtil.getSvgWidth(saveFile);
				if(svgWidth>0) {
    	        	opencvSrcFile = cameraSavePath + UUID.randomUUID() + ".png";
    	        	PicUtil.convertSvg2Png(new File(saveFile), new File(opencvSrcFile));
				}
			}else {
				opencvSrcFile = saveFile;
			}
   			OpencvUtil.loadOpencvDll();
   			Mat imageMat = Imgcodecs.imread(opencvSrcFile);
   	        if(!imageMat.empty()) {
   	        	Mat imageHSVMat = new Mat(imageMat.rows(), imageMat.cols(), CvType.CV_8UC3);
   	        	Imgproc.cvtColor(imageMat, imageHSVMat, Imgproc.COLOR_BGR2HSV);
				if(startRow<0)  startRow = 0;
				if(startCol<0)  startCol = 0;
				//防止传入的区域越界
				if(endRow>imageHSVMat.rows()) {
            		endRow = imageHSVMat.rows();
            	}
				if(endCol>imageHSVMat.cols()) {
            		endCol = imageHSVMat.cols();
				}
				
				// A step of 1 visits every pixel, which matches the row times column count used as
				// the divisor below.
				int pixInterval = 1;
				double hSum = 0.0, sSum = 0.0, vSum = 0.0;
				double rSum = 0.0, gSum = 0.0, bSum = 0.0;
				int i, j;
				
				for (i = startRow; i < endRow; i+=pixInterval) {  
	                for (j = startCol; j < endCol; j+=pixInterval) {  
	                    double[] hsvArray  = imageHSVMat.get(i,j);  
	                    double[] rgbArray  = imageMat.get(i,j);  
	                    // OpenCV stores channels as B, G, R, so index 2 is red and index 0 is
	                    // blue.
	                    rSum += rgbArray[2];    
	                    gSum += rgbArray[1];    
	                    bSum += rgbArray[0];    
	                    hSum += hsvArray[0];    
	                    sSum += hsvArray[1];  
	                    vSum += hsvArray[2];    
	                }  
				}
				
                // The divisor comes from the clamped bounds, so it counts exactly the pixels
                // summed above.
                int rowCount = endRow-startRow;
                int colCount = endCol-startCol;
                int totalPixCount = rowCount*colCount;
				double rAvg = rSum / totalPixCount;
				double gAvg = gSum / totalPixCount;
				double bAvg = bSum / totalPixCount;
				
				double hAvg = hSum / totalPixCount;  
			    double sAvg = sSum / totalPixCount;  
			    double vAvg = vSum / totalPixCount; 
			    
			    //换算成真实的值
			    hAvg = (hAvg*1000)/180/1000*360;
			    sAvg = (sAvg*1000)/255/1000*100;
			    vAvg = (vAvg*1000)/255/1000*100;
			    
			    //最后处理精确度
			    hAvg = new BigDecimal(hAvg).setScale(2, RoundingMode.HALF_UP).doubleValue();
			    sAvg = new BigDecimal(sAvg).setScale(2, RoundingMode.HALF_UP).doubleValue();
			    vAvg = new BigDecimal(vAvg).setScale(2, RoundingMode.HALF_UP).doubleValue();
			    
			    hsvAvg[0] = hAvg;
			    hsvAvg[1] = sAvg;
			    hsvAvg[2] = vAvg;
			    hsvAvg[3] = rAvg;
			    hsvAvg[4] = gAvg;
			    hsvAvg[5] = bAvg;
			    
				// Returning inside the try still runs the finally block, so the temporary files
				// are deleted on this path too.
				return hsvAvg;
   	        }
	    } catch (Exception e) {
	    	logger.error(e.getMessage());
	    }finally{
	    	File file = new File(saveFile);
	    	if(file.exists()&&file.isFile()) {
	    		file.delete();
	    	}
	    	File pngFile = new File(opencvSrcFile);
	    	if(pngFile.exists()&&pngFile.isFile()) {
	    		pngFile.delete();
	    	}
	    }
		return hsvAvg;
	}
	
	/**
	 * Returns the size as "width,height", for example "640,480"; on any failure the empty string
	 * is returned.
	 */
	@Override
	public String getBase64PicSize(String picBase64, String imgType){
		String saveFile = "";
		String picSize = "";
		try {
    		String projectPath = System.getProperty("projectPath");
			String cameraSavePath = projectPath + "pic\\";
			File savePath = new File(cameraSavePath);
			if(!savePath.exists()) {   
		        if(savePath.mkdirs()) {
		        	logger.info("颜色识别图片保存路径不存在，创建成功!");
		        }
			} 
			// The image type is reduced to its last path segment in the same way as the colour
			// methods.
			saveFile = cameraSavePath + "pr" + UUID.randomUUID() + "." + new File(String.valueOf(imgType)).getName();
			logger.debug("base 64 is " + picBase64);
			PicUtil.generateImage(picBase64, saveFile);
			
			//获取图片宽度
	        try (FileInputStream imageInput = new FileInputStream(saveFile)) {
	        	BufferedImage sourceImg =ImageIO.read(imageInput);
	        	// ImageIO decodes the file with its registered readers, so the reported size is
	        	// the decoded pixel size, not the size of the base64 text.
	        	picSize = sourceImg.getWidth() + "," + sourceImg.getHeight();
	        }
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			// The temporary file is removed even when decoding fails; with an empty saveFile the
			// delete simply does nothing.
			new File(saveFile).delete();
		}
		return picSize;
	}
	
}
