/*
 * Blocking HTTP helpers that return the response body as UTF-8 text. get sends a plain GET; post
 * sends its content as a UTF-8 form body. Both use 10-second connect and read timeouts and
 * disconnect after reading. Any IOException, including an error status seen when the body is read,
 * is logged and turned into null.
 */
package com.melnoza.sdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetUtils {
    private static final int TIMEOUT = 10000;

    //请求失败返回 null
    public static String get(String url) {
        try {
            return read(open(url));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String post(String url, String content) {
        try {
            HttpURLConnection conn = open(url);
            conn.setRequestMethod("POST");
            // setDoOutput must come before getOutputStream, and the body is written and closed
            // before the response is read.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(content.getBytes("UTF-8"));
            }
            return read(conn);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        return conn;
    }

    private static String read(HttpURLConnection conn) throws IOException {
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int len = in.read(buffer); len != -1; len = in.read(buffer)) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } finally {
            // Disconnect runs even when reading fails, so the connection is released either way.
            conn.disconnect();
        }
    }
}
