/*
 * Recognises video files by the text after the last dot, checked against a fixed set of container
 * extensions.
 */
package com.melnoza.sdk.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class MediaFile {
    private static final Set<String> VIDEO_TYPES = new HashSet<>(Arrays.asList(
            "mp4", "m4v", "3gp", "3gpp", "3g2", "mkv", "webm", "avi", "mov", "wmv", "asf", "flv", "ts", "mpg", "mpeg"));

    //按扩展名判断是否为视频文件，不分大小写
    public static boolean isVideoFileType(String path) {
        // A path with no dot is never a video; clip.MP4 matches as mp4.
        int dot = path.lastIndexOf('.');
        return dot >= 0 && VIDEO_TYPES.contains(path.substring(dot + 1).toLowerCase(Locale.ROOT));
    }
}
