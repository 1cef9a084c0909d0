/*
 * Starts the web application once per JVM on a free local port, and gives tests HTTP access to its
 * actions and to its Spring beans. start must run before open, post or bean. It prepares the
 * exploded folder, copies a helper executable into the class path services folder, and deploys
 * web.xml from the source tree.
 */
package com.normerix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Test helper: runs the web application once for all tests, from src/main/webapp/WEB-INF/web.xml
 * on target/test-webapp, against the stand-ins that stubs/start.sh started.
 */
public final class WebApp {

    /**
     * Exploded web app folder that start fills and Jetty serves.
     */
    public static final File ROOT = new File("target/test-webapp");

    private static WebAppContext context;
    private static int port;

    public static synchronized void start() throws Exception {
        // Later calls, e.g. from another test class, reuse the running server.
        if (context != null) {
            return;
        }
        File services = new File(ROOT, "WEB-INF/classes/services");
        services.mkdirs();
        Files.copy(Paths.get("stubs/services/helper.exe"), services.toPath().resolve("helper.exe"),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        // FfmpegUtil writes under the first class path folder, which is test-classes here
        new File("target/test-classes/audioSample").mkdirs();
        // Port 0 lets the system choose a free port, which is read back after start.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        context = new WebAppContext(ROOT.getAbsolutePath(), "/");
        context.setDescriptor("src/main/webapp/WEB-INF/web.xml");
        // Parent-first loading makes the app use classes from the test class path, so beans
        // returned by bean match the test's own types.
        context.setParentLoaderPriority(true);
        // A failed deployment makes server.start throw, so tests stop at once instead of meeting
        // error pages.
        context.setThrowUnavailableOnStartupException(true);
        server.setHandler(context);
        server.start();
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public static <T> T bean(String name, Class<T> type) {
        // Throws if the root Spring context is absent, and getBean fails if the name or type does
        // not match.
        return WebApplicationContextUtils.getRequiredWebApplicationContext(context.getServletContext()).getBean(name, type);
    }

    public static HttpURLConnection open(String action) throws IOException {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + action + ".action").openConnection();
    }

    /**
     * Posts a form of name, value pairs to the action and answers the response body.
     */
    public static String post(String action, String... params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            // params alternate name and value, and only values are URL encoded: post("a", "phone",
            // "1 2") sends "phone=1+2".
            form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = open(action);
        // Enabling output makes HttpURLConnection send a POST.
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        return new String(body(connection), StandardCharsets.UTF_8);
    }

    public static byte[] body(HttpURLConnection connection) throws IOException {
        // Codes of 400 and above read the error stream, so the body of an error reply is still
        // returned.
        return read(connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream());
    }

    public static byte[] read(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
