/*
 * Runs each main class in its own JVM with the application's compiled classes first on the class
 * path, then checks its exit code and UTF-8 standard output against fixed text.
 */
package com.normerix.utils;

import static org.junit.Assert.assertEquals;

import com.normerix.WebApp;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Job 21: the developer mains, run as a developer runs them, with the application's classes first.
 */
public class MainsTest {

    private static String run(Class<?> main) throws Exception {
        // Placing target/classes before the test class path lets application classes win over
        // same-named ones later on it.
        String classPath = new File("target/classes").getAbsolutePath() + File.pathSeparator + System.getProperty("java.class.path");
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classPath, main.getName())
                .redirectErrorStream(false).start();
        // Standard output is read before waiting for exit; standard error stays separate and
        // unread.
        String out = new String(WebApp.read(process.getInputStream()), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor());
        return out;
    }

    @Test
    public void mainsPrint() throws Exception {
        assertEquals("127.0.0.1\n", run(PropertiesUtil.class));
        assertEquals("false\nfalse\nfalse\n", run(OSUtil.class));
    }
}
