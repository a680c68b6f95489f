/*
 * Gzip-compresses a string into a byte array.
 */
package com.lordavia.ad.adtuia;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 字符串的压缩
 */

public class GzipUtils {

    /**
     * 对字符串进行Gzip压缩
     * UTF-8编码
     */
    public static byte[] gzip(String data) {
         // Encodes the string as UTF-8 before compressing.
         return gzip(data, "UTF-8");
    }

    /**
     * 对字符串进行Gzip压缩
     * @param encoding 编码格式
     */
    public static byte[] gzip(String data, String encoding) {

        // Null or empty input returns null instead of an empty array.
        if (data == null || data.length() == 0) {
            return null;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(data.getBytes(encoding));
            // close writes the gzip trailer, so it must run before the bytes are read. If an
            // exception occurs, whatever bytes were written so far are returned.
            gzip.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return out.toByteArray();
    }

}
