package com.normerix.utils;

/**
 * 指令相关的通用工具
 */
public class CommonUtil {

    /**
     * 计算Modbus CRC16校验码
     * @param hex 不带空格的16进制字符串
     * @return 4位16进制校验码，低字节在前
     */
    public static String getModBusCRC(String hex) {
        int crc = 0xFFFF;
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            crc ^= Integer.parseInt(hex.substring(i, i + 2), 16);
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return String.format("%02X%02X", crc & 0xFF, crc >> 8);
    }

    /**
     * 十进制数转为两个字节的16进制，低字节在前
     * @param value 十进制数
     * @param separator 两个字节间的分隔符
     * @return 例如 1500 转为 "dc 05"
     */
    public static String dec2Hex(int value, String separator) {
        return String.format("%02x", value & 0xFF) + separator + String.format("%02x", (value >> 8) & 0xFF);
    }
}
