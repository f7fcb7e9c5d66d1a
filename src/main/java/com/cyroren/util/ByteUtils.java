/*
 * Converts between int values and four-byte arrays in either byte order, formats bytes as
 * uppercase hex, and reads a little-endian float at a buffer offset. Every method is static, and
 * each byte is masked with 0xFF so negative bytes count as 128-255.
 */
package com.cyroren.util;

import java.util.Locale;

/**
 * 字节处理工具类
 *
 */

public class ByteUtils {

    /**
     * byte[]数组转整型
     * 大端模式
     *
     * @param bytes 字节数组
     * @return 整型数值
     */
    public static int bytesToIntBigEndian(byte[] bytes) {
        // Each byte is shifted in below the earlier ones, so {0x01, 0x02} gives 258. With more
        // than four bytes the earliest ones are shifted out, and an empty array gives 0.
        int ret = 0;
        for (int i = 0; i < bytes.length; i++) {
            int t = (bytes[i] & 0xFF);
            ret = ret << 8 | t;
        }
        return ret;
    }


    /**
     * byte[]数组转整型
     * 小端模式
     *
     * @param bytes 字节数组
     * @return 整型数值
     */
    public static int bytesToIntLittleEndian(byte[] bytes) {
        // Walking from the last byte makes the first byte least significant: {0x01, 0x02} gives
        // 513.
        int ret = 0;
        for (int i = bytes.length - 1; i > -1; i--) {
            int t = (bytes[i] & 0xFF);
            ret = ret << 8 | t;
        }
        return ret;
    }

    /**
     * 整型转字节数组
     * 大端模式
     *
     * @param value int数值
     * @return byte[]字节数组(四字节)
     */
    public static byte[] intToBytesBigEndian(int value) {
        byte[] bt = new byte[4];
        //由高位到低位
        bt[0] = (byte) ((value >> 24) & 0xff); //最高位
        bt[1] = (byte) ((value >> 16) & 0xff); //次高位
        bt[2] = (byte) ((value >> 8) & 0xff); //次低位
        bt[3] = (byte) (value & 0xff); //最低位
        return bt;
    }

    /**
     * 整型转字节数组
     * 小端模式
     *
     * @param value int数值
     * @return byte[]字节数组(四字节)
     */
    public static byte[] intToBytesLittleEndian(int value) {
        // Index 0 gets the lowest byte, so 258 becomes {0x02, 0x01, 0x00, 0x00}.
        byte[] bt = new byte[4];
        //由低位到高位
        bt[3] = (byte) ((value >> 24) & 0xff); //最高位
        bt[2] = (byte) ((value >> 16) & 0xff); //次高位
        bt[1] = (byte) ((value >> 8) & 0xff); //次低位
        bt[0] = (byte) (value & 0xff); //最低位
        return bt;
    }


    /**
     * byte[]转Hex字符串
     *
     * @param bytes 字节数组
     * @return 大写Hex字符串，null时返回空字符串
     */
    public static String bytesToHex(byte[] bytes) {
        String result = "";
        if (null == bytes) {
            return result;
        }
        for (int i = 0; i < bytes.length; i++) {
            // toHexString drops leading zeros, so single digits are padded: 0x0A becomes 0A.
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            result += hex.toUpperCase(Locale.getDefault());
        }

        return result;
    }

    private static String HEX_CHARS = "0123456789ABCDEF";
    private static String[] BINARY_TABLE = {"0000", "0001", "0010", "0011", "0100", "0101", "0110", "0111", "1000", "1001", "1010", "1011", "1100", "1101", "1110", "1111",};

    /**
     * byte[]转Hex字符串，每个字节后跟一个空格
     */
    public static String bytesToHexWithSpaces(byte[] buf) {
        String result = "";
        for (int i = 0; i < buf.length; i++) {
            // The high and low nibbles index HEX_CHARS, so 0xAB gives "AB " with a trailing space;
            // a null buf throws.
            result += String.valueOf(HEX_CHARS.charAt((buf[i] & 0xF0) >> 4)) + String.valueOf(HEX_CHARS.charAt(buf[i] & 0x0F)) + " ";
        }
        return result;
    }

    static public float readFloatLittleEndian(byte[] buffer, int ndx) {
        // Reads bytes ndx to ndx+3, lowest first, and reinterprets the 32 bits as an IEEE 754
        // float: 00 00 80 3F gives 1.0f. The buffer must hold four bytes from ndx.
        long value = ((long) buffer[ndx + 0] & 0xff)
                | (((long) buffer[ndx + 1] & 0xff) << 8)
                | (((long) buffer[ndx + 2] & 0xff) << 16)
                | (((long) buffer[ndx + 3] & 0xff) << 24);
        return Float.intBitsToFloat((int) value);
    }
}
