/*
 * Checks token retrieval, the face library, face detection, text recognition, QPS handling and
 * speech recognition. Most checks post to patternRecognition actions; some call the
 * PatternRecognitionService bean with a token fetched the same way. Images are drawn in memory as
 * PNG text and sent as base64. The speech check synthesizes audio with espeak-ng and uploads it as
 * multipart form data.
 */
package com.normerix.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.normerix.WebApp;
import com.normerix.service.PatternRecognitionService;
import com.normerix.utils.BaiduUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 12 to 17: Baidu's token, face library, text and speech recognition, against the Baidu stand-in.
 */
public class BaiduTest {

    /**
     * Service bean fetched once from the running app after start.
     */
    private static PatternRecognitionService service;

    @BeforeClass
    public static void start() throws Exception {
        WebApp.start();
        service = WebApp.bean("patternRecognitionService", PatternRecognitionService.class);
    }

    /**
     * Black lines of text on white, as base64 png.
     */
    private static String text(String... lines) throws Exception {
        // Height grows by 70 pixels per line, so two lines give 420 by 180, with baselines at 75
        // and 145.
        BufferedImage image = new BufferedImage(420, 40 + 70 * lines.length, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font("DejaVu Sans", Font.PLAIN, 48));
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 20, 75 + 70 * i);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static String token() {
        // Fetches a token with the configured key pair for direct service calls.
        return service.getBaiduAccessToken(BaiduUtil.getAppKey(), BaiduUtil.getAppSecretKey()).getAccess_token();
    }

    @Test
    public void accessToken() throws Exception {
        // The action replies with the bare token text, whose prefix is checked.
        assertTrue(WebApp.post("patternRecognition_getAccessToken").startsWith("24."));
        // A wrong key gets no access_token, which BaiduUtil turns into "".
        assertEquals("", BaiduUtil.getAccessToken("wrong", BaiduUtil.getAppSecretKey()));
    }

    @Test
    public void faceLibrary() throws Exception {
        // nanoTime suffixes keep user ids unique across runs.
        String one = "u" + System.nanoTime(), two = "v" + System.nanoTime();
        String red = PictureTest.picture("png", Color.RED, Color.WHITE), blue = PictureTest.picture("png", Color.BLUE, Color.BLUE);
        assertEquals(0, JSON.parseObject(WebApp.post("patternRecognition_faceAdd", "userId", one, "imgData", red)).getIntValue("error_code"));
        assertEquals(0, JSON.parseObject(WebApp.post("patternRecognition_faceAdd", "userId", two, "imgData", blue)).getIntValue("error_code"));
        String users = WebApp.post("patternRecognition_faceGetUserList");
        assertTrue(users, users.contains(one) && users.contains(two));
        // faceUserExist replies with the text true or false.
        assertEquals("true", WebApp.post("patternRecognition_faceUserExist", "userId", one));
        JSONObject found = JSON.parseObject(WebApp.post("patternRecognition_faceSearch", "imgData", blue));
        // Searching with the blue image must rank user two first.
        assertEquals(two, found.getJSONObject("result").getJSONArray("user_list").getJSONObject(0).getString("user_id"));
        assertEquals(0, JSON.parseObject(WebApp.post("patternRecognition_faceDeleteUser", "userId", one)).getIntValue("error_code"));
        assertEquals("false", WebApp.post("patternRecognition_faceUserExist", "userId", one));
        // Updating the deleted user must fail with error code 223103.
        assertEquals(223103, JSON.parseObject(WebApp.post("patternRecognition_faceUpdate", "userId", one, "imgData", red)).getIntValue("error_code"));
    }

    @Test
    public void faceDetection() throws Exception {
        JSONObject detected = JSON.parseObject(WebApp.post("patternRecognition_getFaceData", "imgData", text("12")));
        // A text-only image must contain no faces.
        assertEquals(0, detected.getJSONObject("result").getIntValue("face_num"));
    }

    @Test
    public void textRecognition() throws Exception {
        assertEquals("2468", WebApp.post("patternRecognition_recognizeNum", "imgData", text("2468")));
        assertEquals("HELLO WORLD", WebApp.post("patternRecognition_recognizeGeneralBasic", "imgData", text("HELLO WORLD")));
        assertEquals("ROBOT", WebApp.post("patternRecognition_recognizeHandwriting", "imgData", text("ROBOT")));
        assertEquals("A12345", WebApp.post("patternRecognition_recognizeCarNumber", "imgData", text("A12345")));
    }

    @Test
    public void serviceCalls() throws Exception {
        // Multi-line number and general results come back joined with commas, while handwriting
        // keeps only the first line.
        assertEquals("123,456", service.getNumberFromBaidu(text("123", "456"), token()));
        assertEquals("HELLO,ROBOT", service.getGeneralBasicFromBaidu(text("HELLO", "ROBOT"), token()));
        assertEquals("ROBOT", service.getHandwritingFromBaidu(text("ROBOT", "HELLO"), token()));
    }

    @Test
    public void qpsLimitAndRefusedToken() throws Exception {
        String token = token(), image = text("7");
        String last = "";
        // Up to four quick calls, stopping once a reply mentions QPS; the last reply must be the
        // exact limit text.
        for (int i = 0; i < 4 && !last.contains("QPS"); i++) {
            last = service.getNumberFromBaidu(image, token);
        }
        assertEquals("无法识别,QPS超限额", last);
        // A refused token gives the plain failure text.
        assertEquals("无法识别", service.getNumberFromBaidu(image, "refused"));
    }

    @Test
    public void speechToText() throws Exception {
        File wav = new File("target/hello.wav");
        // espeak-ng must be installed; exit code 0 means the WAV file was written.
        assertEquals(0, new ProcessBuilder("espeak-ng", "-v", "en-us", "-s", "130", "-w", wav.getPath(), "hello world").start().waitFor());
        String boundary = "----iot" + System.nanoTime();
        HttpURLConnection connection = WebApp.open("videoAction_analysisSound");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = connection.getOutputStream()) {
            // The multipart body is written by hand: one part named video carrying the WAV, then
            // the closing boundary with two trailing dashes.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"video\"; filename=\"hello.wav\"\r\n"
                    + "Content-Type: audio/wav\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(Files.readAllBytes(wav.toPath()));
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        String words = new String(WebApp.body(connection), StandardCharsets.UTF_8);
        // Only the word world is required in the transcript.
        assertTrue(words, words.contains("world"));
    }
}
