/*
 * Tests the camera actions of the running web app. Each call posts the shared login fields, then
 * extra name/value pairs, to a patternRecognition_ action. The tests check the pan and tilt
 * replies, the refusal of a wrong password, and the snapshots as Base64 text and as a raw JPEG
 * body. They also poll for the file that the scheduled capture writes, and call the background
 * task directly with its interval forced to zero.
 */
package com.normerix.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.normerix.WebApp;
import com.normerix.service.BackgroundTaskService;
import com.normerix.utils.PropertiesUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 7 to 9: moving the camera, its snapshots and the scheduled capture, against the camera stand-in.
 */
public class CameraTest {

    /**
     * Alternating field names and values; the camera helper appends more pairs after these, so the
     * array keeps an even length.
     */
    private static final String[] CAMERA = {"ip", "127.0.0.1", "port", "8081", "username", "admin", "password", "admin"};

    @BeforeClass
    public static void start() throws Exception {
        WebApp.start();
    }

    private static String camera(String action, String... more) throws Exception {
        // copyOf pads with nulls up to the combined length and arraycopy fills that tail, e.g. the
        // 8 base entries plus "cameraCmd","25" give 10.
        String[] params = java.util.Arrays.copyOf(CAMERA, CAMERA.length + more.length);
        System.arraycopy(more, 0, params, CAMERA.length, more.length);
        return WebApp.post("patternRecognition_" + action, params);
    }

    @Test
    public void cameraMoves() throws Exception {
        // The reply to this first command is ignored; only the state reported after the next
        // commands is asserted.
        camera("controlCameraMove", "cameraCmd", "25");
        assertEquals("ok.\npan=10;tilt=0\n", camera("controlCameraMove", "cameraCmd", "6"));
        assertEquals("ok.\npan=10;tilt=1\n", camera("operateCamera", "cameraCmd", "2"));
        // The fields are spelled out so that only the password differs from CAMERA.
        String refused = WebApp.post("patternRecognition_operateCamera", "ip", "127.0.0.1", "port", "8081",
                "username", "admin", "password", "wrong", "cameraCmd", "2");
        // Passing refused as the message shows the whole reply if the assertion fails.
        assertTrue(refused, refused.startsWith("401"));
    }

    @Test
    public void snapshots() throws Exception {
        String before = camera("getCaptureImgBase64");
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(before)));
        assertEquals(160, picture.getWidth());
        // The snapshots are compared as Base64 text, so any change in the image bytes after
        // command 4 passes.
        camera("operateCamera", "cameraCmd", "4");
        assertNotEquals(before, camera("getCaptureImgBase64"));

        // A raw connection is used so the content type header can be checked as well as the binary
        // body.
        HttpURLConnection connection = WebApp.open("patternRecognition_getCaptureImg");
        connection.setDoOutput(true);
        // The form body is written by hand with the same login values as CAMERA.
        connection.getOutputStream().write("ip=127.0.0.1&port=8081&username=admin&password=admin".getBytes("UTF-8"));
        assertEquals("image/jpeg", connection.getContentType());
        assertEquals(120, ImageIO.read(new ByteArrayInputStream(WebApp.body(connection))).getHeight());
    }

    @Test
    public void scheduledCaptureWritesTheSnapshot() throws Exception {
        PropertiesUtil settings = new PropertiesUtil();
        settings.loadProperties("src/main/resources/META-INF/spring/iot.properties");
        // The name puts the address between the save path and the format, with dots turned into
        // underscores: 127_0_0_1_8081 plus the extension.
        File saved = new File(settings.getProperty("camera1.savePath") + "127_0_0_1_8081." + settings.getProperty("camera1.saveFormat"));
        long start = System.currentTimeMillis();
        // Polls every 200 ms for up to 15 s until the file exists with a modification time no more
        // than a second before the wait began.
        while (!(saved.exists() && saved.lastModified() >= start - 1000) && System.currentTimeMillis() - start < 15000) {
            Thread.sleep(200);
        }
        // A missing file has lastModified 0, so a wait that ran out fails here.
        assertTrue(saved.lastModified() >= start - 1000);
        assertEquals(160, ImageIO.read(saved).getWidth());
    }

    @Test(timeout = 20000)
    public void slowCaptureIsRepeatedOnlyOnce() throws Exception {
        BackgroundTaskService task = WebApp.bean("backgroundTaskService", BackgroundTaskService.class);
        // saveInterval is private, so it is read and written by reflection on the bean that WebApp
        // returns.
        Field interval = BackgroundTaskService.class.getDeclaredField("saveInterval");
        interval.setAccessible(true);
        int saveInterval = interval.getInt(task);
        // every capture now takes longer than half the interval
        interval.setInt(task, 0);
        try {
            // The 20-second test timeout fails the test if this call keeps capturing instead of
            // returning.
            task.reportCurrentTime();
        } finally {
            // Restoring in finally keeps the original interval for the scheduled capture even when
            // the call throws.
            interval.setInt(task, saveInterval);
        }
    }
}
