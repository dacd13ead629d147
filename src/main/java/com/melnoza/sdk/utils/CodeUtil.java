/*
 * Helpers for upload requests: a streaming MD5 of a file, and form-style encoding of ordered
 * parameters.
 */
package com.melnoza.sdk.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class CodeUtil {
    //文件的 MD5（小写十六进制），读不了返回 null
    public static String getFileMD5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            // Reads 8 KB at a time, so the whole file is never held in memory.
            for (int len = in.read(buffer); len != -1; len = in.read(buffer)) {
                digest.update(buffer, 0, len);
            }
            // Signum 1 reads the 16 digest bytes as a positive number, and %032x pads it to 32
            // digits, so a digest starting with zero bytes keeps its leading zeros.
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    //key=value&key=value，按添加顺序，value 按 UTF-8 编码
    public static String encodeUrl(SsjjParameters parameters) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                if (sb.length() > 0) {
                    sb.append("&");
                }
                // Only values are encoded; keys go out as given, and URLEncoder writes spaces as
                // +.
                sb.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
