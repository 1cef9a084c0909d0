/*
 * Classifies image pixels into named colors by HSV ranges and summarises regions of an OpenCV Mat.
 * The native library must be loaded with loadOpencvDll before any Mat is built; recogniseColor
 * does this itself, but the area methods expect it done. Those methods convert BGR to HSV unless
 * told the Mat is already HSV, and sample every pixInterval-th pixel. recogniseAreaColor and
 * recogniseNongyeColor label each sample with recogniseColorByHSV against the shared range table
 * and pick a winner. recogniseAreaHSVAvgValue averages the raw channels instead. Results come back
 * in an OpencvArea or a three-element array.
 */
package com.normerix.utils;

import com.normerix.pojo.OpencvArea;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpencvUtil {
    private static final Logger logger = LoggerFactory.getLogger(OpencvUtil.class);

    private static boolean loadOpencvDLLFlag = false;

    /**
     * Each range holds minH, maxH, minS, maxS, minV and maxV as inclusive OpenCV 8-bit bounds,
     * then the Chinese label and an English label.
     */
    private static Object[] hsv_range_black = new Object[]{0, 180, 0, 255, 0, 46, "黑", "black"};
    private static Object[] hsv_range_gray = new Object[]{0, 180, 0, 43, 46, 220, "灰", "gray"};
    private static Object[] hsv_range_white = new Object[]{0, 180, 0, 30, 221, 255, "白", "white"};
    /**
     * Red wraps around the hue circle, so it takes two ranges, H 0 to 10 and H 156 to 180, with
     * the same label.
     */
    private static Object[] hsv_range_red1 = new Object[]{0, 10, 43, 255, 46, 255, "红", "red"};
    private static Object[] hsv_range_red2 = new Object[]{156, 180, 43, 255, 46, 255, "红", "red"};
    private static Object[] hsv_range_orange = new Object[]{11, 25, 43, 255, 46, 255, "橙", "orange"};
    private static Object[] hsv_range_yellow = new Object[]{26, 34, 43, 255, 46, 255, "黄", "yellow"};
    private static Object[] hsv_range_green = new Object[]{35, 77, 43, 255, 46, 255, "绿", "green"};
    private static Object[] hsv_range_cyan = new Object[]{78, 99, 43, 255, 46, 255, "青", "cyan"};
    private static Object[] hsv_range_blue = new Object[]{100, 124, 43, 255, 46, 255, "蓝", "blue"};
    private static Object[] hsv_range_purple = new Object[]{125, 155, 43, 255, 46, 255, "紫", "purple"};

    /**
     * Order matters: recogniseColorByHSV returns the first range that matches. Black, gray and
     * white come before the hue colors, so any pixel with V at most 46 is black whatever its hue.
     */
    private static Object[] hsv_ranges = new Object[]{hsv_range_black, hsv_range_gray, hsv_range_white, hsv_range_red1, hsv_range_red2, hsv_range_orange, hsv_range_yellow, hsv_range_green, hsv_range_cyan, hsv_range_blue, hsv_range_purple};


    /**
     * Synchronized so that concurrent first calls load the library only once. The flag is set only
     * after the library has loaded, so a failed load is retried on every call.
     */
    public synchronized static void loadOpencvDll() {
        if (!loadOpencvDLLFlag) {
            //load opencv libs
            String projectPath = System.getProperty("projectPath");
            // Windows 7, 8 and 10 all load the same library file under the projectPath system
            // property. Any other OS name, including other Windows versions, uses the loader
            // bundled with the openpnp OpenCV package.
            if (OSUtil.isWindows8()) {
                System.load(projectPath + "\\WEB-INF\\dll\\opencv_java343.dll");//Win8加载DLL
                loadOpencvDLLFlag = true;
                logger.info("当前操作系统为win8,加载opencv成功!");
            } else if (OSUtil.isWindows7()) {
                System.load(projectPath + "\\WEB-INF\\dll\\opencv_java343.dll");//Win7加载DLL
                loadOpencvDLLFlag = true;
                logger.info("当前操作系统为win7,加载opencv成功!");
            } else if (OSUtil.isWindows10()) {
                System.load(projectPath + "\\WEB-INF\\dll\\opencv_java343.dll");//Win10加载DLL
                loadOpencvDLLFlag = true;
                logger.info("当前操作系统为win10,加载opencv成功!");
            } else {
                nu.pattern.OpenCV.loadLocally();//其他系统加载org.openpnp:opencv自带的本地库
                loadOpencvDLLFlag = true;
                logger.info("当前操作系统为{},加载opencv自带本地库成功!", System.getProperty("os.name"));
            }
        }
    }


    /**
     * Returns the Chinese label of the most frequent sampled color in the image file, or "" when
     * imread yields an empty Mat, for example for a missing or unreadable file.
     */
    public static String recogniseColor(String filePath) {
        String color = "";

        OpencvUtil.loadOpencvDll();
        Mat imageMat = Imgcodecs.imread(filePath);
        if (!imageMat.empty()) {
            // The end bounds are rows-1 and cols-1, and recogniseAreaColor samples strictly
            // between start and end. For a 10x10 image that means rows and columns 1 to 8, which
            // is 64 pixels with the outer border skipped.
            OpencvArea opencvArea = OpencvUtil.recogniseAreaColor(imageMat, 0, 0, imageMat.rows() - 1, imageMat.cols() - 1, false, 1);
            color = opencvArea.getColorMax();
        }

        return color;
    }


    /**
     * Returns the Chinese label of the first matching range, or "未知颜色" when none matches. For
     * example, H 5, S 100, V 200 gives "红", while S 35 and V 230 fit no range, because white needs
     * S at most 30, gray needs V at most 220 and the hue colors need S at least 43.
     */
    public static String recogniseColorByHSV(double h, double s, double v) {
        String color_cn = "未知颜色";

        for (Object obj : hsv_ranges) {
            Object[] hsv_range_x = (Object[]) obj;

            int minH = Integer.parseInt(hsv_range_x[0].toString());
            int maxH = Integer.parseInt(hsv_range_x[1].toString());
            int minS = Integer.parseInt(hsv_range_x[2].toString());
            int maxS = Integer.parseInt(hsv_range_x[3].toString());
            int minV = Integer.parseInt(hsv_range_x[4].toString());
            int maxV = Integer.parseInt(hsv_range_x[5].toString());

            if (h >= minH && h <= maxH && s >= minS && s <= maxS && v >= minV && v <= maxV) {
                color_cn = hsv_range_x[6].toString();
                break;
            }
        }

        return color_cn;
    }


    /**
     * Tallies sampled pixels per color label and stores the counts, the most frequent label, its
     * count, the total and the bounds in the returned OpencvArea. On any exception the error is
     * logged and the object is returned with only the fields set so far.
     */
    public static OpencvArea recogniseAreaColor(Mat mat, int startRow, int startCol, int endRow, int endCol, boolean matIsHSV, int pixInterval) {
        OpencvArea opencvArea = new OpencvArea();
        try {
            //把原图转换成HSV
            Mat hsvMat = new Mat(mat.rows(), mat.cols(), CvType.CV_8UC3);
            // When the input is already HSV it is used directly, and the preallocated Mat is
            // discarded.
            if (matIsHSV) {
                hsvMat = mat;
            } else {
                Imgproc.cvtColor(mat, hsvMat, Imgproc.COLOR_BGR2HSV);
            }

            Map<String, Integer> colorMap = new HashMap<String, Integer>();

            // Sampling starts one past the start bounds and stops before the end bounds. With
            // start 0, end 10 and interval 3, rows 1, 4 and 7 are read.
            for (int x = startRow + 1; x < endRow; x += pixInterval) {
                for (int y = startCol + 1; y < endCol; y += pixInterval) {
                    //像素点三个通道值
                    double[] hsvArray = hsvMat.get(x, y);

                    //识别像素点颜色
                    String color_cn = OpencvUtil.recogniseColorByHSV(hsvArray[0], hsvArray[1], hsvArray[2]);

                    //累加颜色像素数量
                    int color_cn_num = colorMap.get(color_cn) == null ? 0 : colorMap.get(color_cn);
                    color_cn_num++;
                    colorMap.put(color_cn, color_cn_num);
                }
            }

            int color_pix_sum = 0;
            String color_max = "";
            int color_max_num = 0;
            for (Map.Entry<String, Integer> map : colorMap.entrySet()) {
                int colorPixNum = map.getValue();
                // The strict comparison keeps the first label reached on a tie, and HashMap
                // iteration order decides which label that is. With no samples the label stays ""
                // and both counts stay 0.
                if (colorPixNum > color_max_num) {
                    color_max = map.getKey();
                    color_max_num = colorPixNum;
                }
                color_pix_sum += colorPixNum;
            }

            opencvArea.setColorPixMap(colorMap);
            opencvArea.setColorMax(color_max);
            opencvArea.setColorMaxPix(color_max_num);
            opencvArea.setColorPixSum(color_pix_sum);
            opencvArea.setStartRow(startRow);
            opencvArea.setStartCol(startCol);
            opencvArea.setEndRow(endRow);
            opencvArea.setEndCol(endCol);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return opencvArea;
    }

    /**
     * Returns the mean H in degrees and the mean S and V in percent, each rounded to two decimals.
     * Unlike the color methods, sampling starts at the start bounds themselves.
     */
    public static double[] recogniseAreaHSVAvgValue(Mat mat, int startRow, int startCol, int endRow, int endCol, boolean matIsHSV, int pixInterval) {
        double[] hsvAvg = new double[3];
        try {
            //把原图转换成HSV
            Mat hsvMat = new Mat(mat.rows(), mat.cols(), CvType.CV_8UC3);
            if (matIsHSV) {
                hsvMat = mat;
            } else {
                Imgproc.cvtColor(mat, hsvMat, Imgproc.COLOR_BGR2HSV);
            }

            double hSum = 0d;
            double sSum = 0d;
            double vSum = 0d;

            for (int x = startRow; x < endRow; x += pixInterval) {
                for (int y = startCol; y < endCol; y += pixInterval) {
                    //像素点三个通道值
                    double[] hsvArray = hsvMat.get(x, y);
                    hSum += hsvArray[0];
                    sSum += hsvArray[1];
                    vSum += hsvArray[2];
                }
            }

            //计算当前识别区域中取样的像素数量
            int rowCount = (endRow - startRow + pixInterval - 1) / pixInterval;
            int colCount = (endCol - startCol + pixInterval - 1) / pixInterval;
            int totalPixCount = rowCount * colCount;

            //计算HSV平均值
            double hAvg = hSum / totalPixCount;
            double sAvg = sSum / totalPixCount;
            double vAvg = vSum / totalPixCount;

            //转换HSV的范围，OpenCV中H的取值空间为[0,180],S的取值空间为[0,255],V的取值空间为[0,255]
            hAvg = hAvg * 1000d / 180d / 1000d * 360d;
            sAvg = sAvg * 1000d / 255d / 1000d * 100d;
            vAvg = vAvg * 1000d / 255d / 1000d * 100d;

            hAvg = new BigDecimal(hAvg).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            sAvg = new BigDecimal(sAvg).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            vAvg = new BigDecimal(vAvg).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

            hsvAvg[0] = hAvg;
            hsvAvg[1] = sAvg;
            hsvAvg[2] = vAvg;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return hsvAvg;
    }


    /**
     * Tallies colors like recogniseAreaColor but chooses the winner by different rules. Unlike
     * that method, a failure here logs only the exception message.
     */
    public static OpencvArea recogniseNongyeColor(Mat mat, int startRow, int startCol, int endRow, int endCol, boolean matIsHSV, int pixInterval) {
        OpencvArea opencvArea = new OpencvArea();
        try {
            //把原图转换成HSV
            Mat hsvMat = new Mat(mat.rows(), mat.cols(), CvType.CV_8UC3);
            if (matIsHSV) {
                hsvMat = mat;
            } else {
                Imgproc.cvtColor(mat, hsvMat, Imgproc.COLOR_BGR2HSV);
            }

            Map<String, Integer> colorMap = new HashMap<String, Integer>();

            for (int x = startRow + 1; x < endRow; x += pixInterval) {
                for (int y = startCol + 1; y < endCol; y += pixInterval) {
                    //像素点三个通道值
                    double[] hsvArray = hsvMat.get(x, y);

                    //识别像素点颜色
                    String color_cn = OpencvUtil.recogniseColorByHSV(hsvArray[0], hsvArray[1], hsvArray[2]);

                    //累加颜色像素数量
                    int color_cn_num = colorMap.get(color_cn) == null ? 0 : colorMap.get(color_cn);
                    color_cn_num++;
                    colorMap.put(color_cn, color_cn_num);
                }
            }

            int color_pix_sum = 0;
            String color_max = "";
            int color_max_num = 0;
            for (Map.Entry<String, Integer> map : colorMap.entrySet()) {
                // Red wins outright once its count exceeds 5. The loop then stops, so the maximum
                // count and the sum cover only the entries visited before red. A red count of 5 or
                // less competes like any other label.
                if ("红".equals(map.getKey()) && map.getValue() > 5) {
                    color_max = map.getKey();
                    break;
                } else if ("绿".equals(map.getKey())) {
                    // Green never wins and is left out of the sum. For example, counts of green
                    // 100, gray 20 and red 3 give "灰" with a sum of 23.
                    continue;
                } else {
                    int colorPixNum = map.getValue();
                    if (colorPixNum > color_max_num) {
                        color_max = map.getKey();
                        color_max_num = colorPixNum;
                    }
                    color_pix_sum += colorPixNum;
                }
            }

            opencvArea.setColorPixMap(colorMap);
            opencvArea.setColorMax(color_max);
            opencvArea.setColorMaxPix(color_max_num);
            opencvArea.setColorPixSum(color_pix_sum);
            opencvArea.setStartRow(startRow);
            opencvArea.setStartCol(startCol);
            opencvArea.setEndRow(endRow);
            opencvArea.setEndCol(endCol);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        return opencvArea;
    }


    /**
     * Loads the library from a fixed path and averages the 20x20 top-left corner of a test image.
     */
    public static void main(String[] args) {
        System.load("e:/test/opencv_java343.dll");

        String picFileName = "e:/test/test.png";
        Mat image = Imgcodecs.imread(picFileName);

        double color[] = OpencvUtil.recogniseAreaHSVAvgValue(image, 0, 0, 20, 20, false, 1);
        System.out.println(color);
    }
}
