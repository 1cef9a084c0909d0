/*
 * Reads the JVM's os.name property once when the class loads, lower-cased, and reports whether it
 * contains the Windows 7, 8 or 10 name; main prints the three answers.
 */
package com.normerix.utils;

public class OSUtil {
    //获得操作系统的名字
    private static String osName = "";

    static {
        // The checks use contains, so a name such as "windows 11" makes all three return false.
        osName = System.getProperty("os.name").toLowerCase();
    }

    public static Boolean isWindows7() {
        return osName.contains("windows 7");
    }

    public static Boolean isWindows8() {
        return osName.contains("windows 8");
    }

    public static Boolean isWindows10() {
        return osName.contains("windows 10");
    }

    public static void main(String[] args) {
        Boolean ret7 = OSUtil.isWindows7();
        System.out.println(ret7);

        Boolean ret8 = OSUtil.isWindows8();
        System.out.println(ret8);

        Boolean ret10 = OSUtil.isWindows10();
        System.out.println(ret10);
    }
}
