/*
 * Drives the robot and service actions through the running web app and checks their effects
 * outside it. These are the program file written on the robot side, the helper processes found
 * through tasklist, and the training picture saved under the web root. helperProcesses joins the
 * command lines of the listed helper.exe processes with newlines, so an empty result means none is
 * running. One test swaps the projectPath system property and restores it in finally.
 */
package com.normerix.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.normerix.WebApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 4 to 6: robot programs, helper programs and training pictures, against the robot stand-in
 * and the command stand-ins of stubs/bin.
 */
public class RobotServiceActionTest {

    @BeforeClass
    public static void start() throws Exception {
        WebApp.start();
    }

    private static String helperProcesses() throws Exception {
        // waitFor lets the command finish before its whole output is read and split on newlines.
        Process tasklist = new ProcessBuilder("tasklist", "-fi", "imagename eq helper.exe").start();
        tasklist.waitFor();
        StringBuilder lines = new StringBuilder();
        for (String pid : new String(WebApp.read(tasklist.getInputStream()), StandardCharsets.UTF_8).split("\n")) {
            // Listing lines begin with the image name and a space; substring(11) drops "helper.exe
            // " and leaves the pid.
            if (pid.startsWith("helper.exe ")) {
                // cmdline separates arguments with NUL bytes, turned into spaces so that options
                // match as text such as "--model cat".
                lines.append(new String(Files.readAllBytes(new File("/proc/" + pid.substring(11).trim() + "/cmdline").toPath()),
                        StandardCharsets.UTF_8).replace('\0', ' ')).append('\n');
            }
        }
        return lines.toString();
    }

    @Test
    public void robotReceivesTheProgram() throws Exception {
        // nanoTime makes each program distinct, so the file read back proves this request wrote
        // it; the Chinese text checks that UTF-8 survives.
        String program = "import time\nprint('机器人 " + System.nanoTime() + "')\n";
        assertEquals("ok", WebApp.post("robotAction_getRobot", "content", program));
        // The 300 ms pause gives the receiving side time to write the file before it is read.
        Thread.sleep(300);
        assertEquals(program, new String(Files.readAllBytes(new File("target/stubs/robot/xiaofei.py").toPath()), StandardCharsets.UTF_8));

        // the header's length counts its UTF-8 bytes, so a project folder with a Chinese name goes through
        String projectPath = System.getProperty("projectPath");
        System.setProperty("projectPath", new File("target/机器人课堂").getAbsolutePath() + File.separator);
        try {
            String other = "print('" + System.nanoTime() + "')\n";
            assertEquals("ok", WebApp.post("robotAction_getRobot", "content", other));
            Thread.sleep(300);
            assertEquals(other, new String(Files.readAllBytes(new File("target/stubs/robot/xiaofei.py").toPath()), StandardCharsets.UTF_8));
        } finally {
            // projectPath must already be set before this test, since setProperty rejects a null
            // value.
            System.setProperty("projectPath", projectPath);
        }
    }

    @Test(timeout = 90000)
    public void helperProgramStartsAndStops() throws Exception {
        // This stop's reply is ignored; it only clears a helper left running so that the start
        // below can return SUCCESS.
        WebApp.post("serviceAction_stopService", "serviceName", "helper");
        // Empty values and the serviceName field itself must not reach the command line, as the
        // next two assertions check.
        assertEquals("SUCCESS", WebApp.post("serviceAction_startService", "serviceName", "helper", "model", "cat", "rate", "5", "newConsole", "", "empty", ""));
        String running = helperProcesses();
        assertTrue(running, running.contains("--model cat") && running.contains("--rate 5"));
        assertFalse(running, running.contains("serviceName") || running.contains("newConsole") || running.contains("empty"));
        // A second start while the helper runs is refused with this message.
        assertEquals("serviceName already started", WebApp.post("serviceAction_startService", "serviceName", "helper"));
        assertEquals("SUCCESS", WebApp.post("serviceAction_stopService", "serviceName", "helper"));
        // After stop, no helper process is listed, so the joined text is empty.
        assertEquals("", helperProcesses());

        // The value with a space must reach the helper as the single text "--say hi there"; the
        // listing is read only after a 500 ms pause.
        assertEquals("SUCCESS", WebApp.post("serviceAction_startService", "serviceName", "helper", "newConsole", "1", "say", "hi there"));
        Thread.sleep(500);
        assertTrue(helperProcesses().contains("--say hi there"));
        assertEquals("SUCCESS", WebApp.post("serviceAction_stopService", "serviceName", "helper"));

        // a program that never prints "Debug mode" is waited for only so long
        assertEquals("SUCCESS", WebApp.post("serviceAction_startService", "serviceName", "helper", "quiet", "1"));
        // The 90-second test timeout bounds all three starts, including the wait for this quiet
        // one.
        assertTrue(helperProcesses().contains("--quiet 1"));
        assertEquals("SUCCESS", WebApp.post("serviceAction_stopService", "serviceName", "helper"));
    }

    @Test
    public void serviceNameRules() throws Exception {
        // Without a serviceName field the reply names the missing parameter.
        assertEquals("serviceName is NULL", WebApp.post("serviceAction_startService", "other", "1"));
        // Names containing ../ are refused with FAIL, both on start and on stop.
        assertEquals("FAIL", WebApp.post("serviceAction_startService", "serviceName", "../../helper"));
        assertEquals("FAIL", WebApp.post("serviceAction_stopService", "serviceName", "../x"));
        // a quote cannot be passed on to the console
        assertEquals("FAIL", WebApp.post("serviceAction_startService", "serviceName", "helper", "newConsole", "1", "say", "a\"b"));
    }

    @Test
    public void trainingPictureIsSaved() throws Exception {
        // The bytes include 0xff and 0 so the saved file must match the decoded bytes exactly.
        byte[] picture = {(byte) 0x89, 'P', 'N', 'G', 1, 2, (byte) 0xff, 0};
        File folder = new File(WebApp.ROOT, "WEB-INF/classes/services/model/class");
        // The image goes as a data URL; the saved file must hold the decoded bytes without the
        // prefix.
        assertEquals("SUCCESS", WebApp.post("serviceAction_postFile", "modelName", "model", "className", "class",
                "fileName", "a.png", "image", "data:image/png;base64," + Base64.getEncoder().encodeToString(picture)));
        // Saved files are matched by suffix, since something may come before a.png, and the last
        // one in the listing is compared.
        File[] saved = folder.listFiles((dir, name) -> name.endsWith("a.png"));
        assertTrue(saved.length > 0);
        assertArrayEquals(picture, Files.readAllBytes(saved[saved.length - 1].toPath()));
    }
}
