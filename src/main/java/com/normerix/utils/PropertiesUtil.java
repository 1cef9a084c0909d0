/*
 * Loads a properties file as UTF-8 into an instance Properties object and returns trimmed values
 * by trimmed key. loadProperties must run before either getter. getProjectPath gives the classpath
 * root as a file path, and main uses it to read one camera setting.
 */
package com.normerix.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesUtil {
    private static final Logger logger = LoggerFactory.getLogger(PropertiesUtil.class);

    private Properties props;

    public void loadProperties(String filePath) {
        // The new Properties replaces the old one before reading, so a failed read leaves an empty
        // set and earlier values are gone.
        props = new Properties();
        try (InputStream is = new FileInputStream(filePath)) {
            props.load(new InputStreamReader(is, StandardCharsets.UTF_8));
        } catch (IOException e) {
            logger.error("配置文件读取异常", e);
        }
    }

    public String getProperty(String key) {
        // A missing key throws NullPointerException, because the null result is trimmed.
        return props.getProperty(key.trim()).trim();
    }

    public String getProperty(String key, String defaultValue) {
        String value = props.getProperty(key.trim());
        // The empty check runs before trimming, so a value of only spaces is kept and comes back
        // as "".
        if (value == null || "".equals(value)) {
            value = defaultValue;
        }
        return value.trim();
    }

    public static String getProjectPath() {
        // The empty resource name resolves to the classpath root. The path keeps URL encoding, so
        // a space stays %20.
        URL url = PropertiesUtil.class.getClassLoader().getResource("");
        // The slash before a drive letter is dropped, so "/e:/app/classes/" becomes
        // "e:/app/classes/"; a path without a drive letter stays absolute.
        return url == null ? "" : url.getPath().replaceFirst("^/(?=[A-Za-z]:)", "");
    }


    public static void main(String[] args) {
        PropertiesUtil propertiesUtil = new PropertiesUtil();
        String filePath = getProjectPath() + "META-INF/spring/iot.properties";
        propertiesUtil.loadProperties(filePath);
        String ip = propertiesUtil.getProperty("camera1.ip");
        System.out.println(ip);

    }
}
