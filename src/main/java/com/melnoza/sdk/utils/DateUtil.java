/*
 * Formats a millisecond timestamp in the default time zone; a new formatter per call avoids
 * sharing SimpleDateFormat, which is not thread-safe.
 */
package com.melnoza.sdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
    //"yyyy-MM-dd HH:mm:ss"，0 返回空串
    public static String formatDateTime2(long time) {
        if (0 == time) {
            return "";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }
}
