/*
 * Checks the picture endpoints and the colour helpers behind them. picture and svg build Base64
 * images: a 40x20 raster split into two colours, or an SVG holding one green rectangle whose svg
 * attributes vary. The endpoint tests post these with their format. The later tests call
 * OpencvUtil on HSV matrices built directly, and SVGUtil on a temporary file. OpenCV is loaded
 * with loadOpencvDll before those tests create any Mat.
 */
package com.normerix.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.normerix.WebApp;
import com.normerix.pojo.OpencvArea;
import com.normerix.utils.OpencvUtil;
import com.normerix.utils.SVGUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

/**
 * Jobs 10 and 11: picture size and colours, and the colour rules they rest on.
 */
public class PictureTest {

    @BeforeClass
    public static void start() throws Exception {
        WebApp.start();
    }

    /**
     * A 40x20 picture: left half the first colour, right half the second.
     */
    static String picture(String format, Color left, Color right) throws Exception {
        // TYPE_INT_RGB has no alpha channel, so the same image can be written as jpg as well as
        // png.
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(left);
        g.fillRect(0, 0, 20, 20);
        g.setColor(right);
        g.fillRect(20, 0, 20, 20);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO.write writes nothing and returns false for a format it has no writer for, which
        // would leave an empty string; callers pass png or jpg.
        ImageIO.write(image, format, out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static String svg(String attributes) {
        // The fill #00c800 is green; only the attributes on the svg element change between cases.
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" " + attributes + "><rect width=\"40\" height=\"20\" fill=\"#00c800\"/></svg>";
        return Base64.getEncoder().encodeToString(svg.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void pictureSize() throws Exception {
        assertEquals("40,20", WebApp.post("patternRecognition_getBase64PicSize", "imgData", picture("png", Color.RED, Color.RED), "imgFormat", "png"));
        // a format that the reader does not know has no size
        assertEquals("", WebApp.post("patternRecognition_getBase64PicSize", "imgData", svg("width=\"40\" height=\"20\""), "imgFormat", "svg"));
    }

    @Test
    public void mainColour() throws Exception {
        assertEquals("红", WebApp.post("patternRecognition_getColorFromBase64", "imgData", picture("png", Color.RED, Color.RED), "imgFormat", "png"));
        // JPEG is lossy, so the blue pixels shift slightly and must still be named blue.
        assertEquals("蓝", WebApp.post("patternRecognition_getColorFromBase64", "imgData", picture("jpg", Color.BLUE, Color.BLUE), "imgFormat", "jpg"));
        assertEquals("绿", WebApp.post("patternRecognition_getColorFromBase64", "imgData", svg("width=\"40\" height=\"20\""), "imgFormat", "svg"));
        // Dropping the width attribute changes the answer from green to white.
        assertEquals("白", WebApp.post("patternRecognition_getColorFromBase64", "imgData", svg("height=\"20\""), "imgFormat", "svg"));
    }

    @Test
    public void areaColourAndAverages() throws Exception {
        String image = picture("png", Color.RED, Color.BLUE);
        // Rows 0 to 20 and columns 0 to 20 cover the left half, which is red.
        assertEquals("红", WebApp.post("patternRecognition_getAreaColorFromBase64", "imgData", image, "imgFormat", "png",
                "startRow", "0", "endRow", "20", "startCol", "0", "endCol", "20"));
        // Bounds such as -5 and 99 reach past the 40x20 picture, and the call still names the
        // right half's colour.
        assertEquals("蓝", WebApp.post("patternRecognition_getAreaColorFromBase64", "imgData", image, "imgFormat", "png",
                "startRow", "-5", "endRow", "99", "startCol", "20", "endCol", "99"));
        // The first three values follow the scale seen in areaAverageOfSampledPixels: hue 0, with
        // saturation and value at 100, for pure red.
        assertEquals("[0.0,100.0,100.0,255.0,0.0,0.0]", WebApp.post("patternRecognition_getAreaHSVAvgValue", "imgData", image,
                "imgFormat", "png", "startRow", "0", "endRow", "20", "startCol", "0", "endCol", "20"));
    }

    @Test
    public void colourRules() {
        // first match wins: dark is black whatever the hue, and low saturation is gray before red
        assertEquals("黑", OpencvUtil.recogniseColorByHSV(0, 200, 46));
        // At hue 0 and value 100, saturation 43 gives gray and 44 gives red, so 44 is the lowest
        // saturation that counts as a colour here.
        assertEquals("灰", OpencvUtil.recogniseColorByHSV(0, 43, 100));
        assertEquals("红", OpencvUtil.recogniseColorByHSV(0, 44, 100));
        // Hue 170 is red as well, so red covers both ends of the hue range.
        assertEquals("红", OpencvUtil.recogniseColorByHSV(170, 200, 200));
        // Saturation 35 at value 230 matches no rule and yields the unknown-colour text.
        assertEquals("未知颜色", OpencvUtil.recogniseColorByHSV(0, 35, 230));
    }

    @Test
    public void areaScanLeavesOutItsBorder() {
        OpencvUtil.loadOpencvDll();
        // HSV picture: a red ring around a 2x2 green centre
        Mat hsv = new Mat(4, 4, CvType.CV_8UC3, new Scalar(0, 255, 255));
        hsv.submat(1, 3, 1, 3).setTo(new Scalar(60, 255, 255));
        // Bounds 0 to 3 with step 1 count four pixels, all green; the red ring never enters the
        // tally, so the proportion is 1.0.
        OpencvArea area = OpencvUtil.recogniseAreaColor(hsv, 0, 0, 3, 3, true, 1);
        assertEquals("绿", area.getColorMax());
        assertEquals(4, area.getColorPixSum());
        assertEquals(1.0, area.getColorMaxProportion(), 0);
    }

    @Test
    public void areaAverageOfSampledPixels() {
        OpencvUtil.loadOpencvDll();
        Mat hsv = new Mat(5, 5, CvType.CV_8UC3, new Scalar(90, 255, 255));
        // Every pixel has hue 90, yet the averages come back as 180, 100, 100: hue doubled, and
        // saturation and value of 255 shown as 100.
        assertArrayEquals(new double[]{180, 100, 100}, OpencvUtil.recogniseAreaHSVAvgValue(hsv, 0, 0, 5, 5, true, 2), 0);
    }

    @Test
    public void svgWidth() throws Exception {
        File file = File.createTempFile("width", ".svg");
        // Each case pairs svg attributes with the expected width. A viewBox width wins over the
        // width attribute and is cut to an integer (120.5 gives 120), and commas separate viewBox
        // numbers as spaces do. A px unit, or a viewBox with only two numbers, gives 0.
        String[][] cases = {{"viewBox=\"0,0,120.5,80\" width=\"9\"", "120"}, {"viewBox=\"0 0 64 48\"", "64"},
                {"width=\"33\"", "33"}, {"width=\"100px\"", "0"}, {"viewBox=\"0 0\"", "0"}};
        for (String[] c : cases) {
            Files.write(file.toPath(), Base64.getDecoder().decode(svg(c[0])));
            // c[0] is the failure message, so a failing case names its attributes.
            assertEquals(c[0], Integer.valueOf(c[1]), SVGUtil.getSvgWidth(file.getPath()));
        }
        // The temporary file is deleted only when every case passes, since a failed assertion
        // skips this line.
        file.delete();
    }
}
