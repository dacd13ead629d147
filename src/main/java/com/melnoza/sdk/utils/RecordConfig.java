/*
 * Holds screen-recording settings. Persistent options (video type, audio, orientation, floating
 * bar) are stored through SpUtils under string keys. Process-only state (server-test flag, current
 * path, recording flag, main class) lives in static fields and is lost when the process restarts.
 * The directory getters build folders under external storage on demand.
 */
package com.melnoza.sdk.utils;

import android.os.Environment;

import java.io.File;

/**
 * 录屏设置
 *
 */
public class RecordConfig {
    //视频码率
    public static final int VIDEO_BIRATE_SD_TYPE = 1;//标清
    /**
     * FD (2) is also the value getVideoType returns when no type has been saved.
     */
    public static final int VIDEO_BIRATE_FD_TYPE = 2;//高清
    public static final int VIDEO_BIRATE_FHD_TYPE = 3;//超清

    //true为测试环境 false为线上环境
    private static boolean isTestServer = false;

    //录屏路径
    public static String currentPath;
    /**
     * Kept only in memory, so it is false again after a process restart.
     */
    public static boolean isRecording = false;//屏幕是否正在录制中

    //传入的主界面
    public static Class mainClazz;

    public static String getCurrentPath() {
        return currentPath;
    }


    public static void setCurrentPath(String currentPath) {
        RecordConfig.currentPath = currentPath;
    }

    //设置视频码率
    public static void setVideoType(int type) {
        SpUtils.saveInt("videoType", type);
    }

    //获取视频码率
    public static int getVideoType() {
        return SpUtils.getInt("videoType", VIDEO_BIRATE_FD_TYPE);
    }

    public static String getAudioDirectory() {
        return getPath("recordersdk/audio");
    }

    public static String getEditedDirectory() {
        return getPath("recordersdk/edit");
    }

    public static String getImageDirectory() {
        return getPath("recordersdk/img");
    }

    public static String getCacheDirectory() {
        return getPath("recordersdk/cache");
    }

    public static String getDefaultDirectory() {
        return getPath("recordersdk/default");
    }

    /**
     * 悬浮窗显示状态
     */
    public static boolean isShowFloatingBar() {
        // The floating bar and audio options default to true when nothing has been saved; portrait
        // defaults to false.
        return SpUtils.getBoolean("isShowFloatingBar", true);
    }

    public static boolean isAddAudio() {
        return SpUtils.getBoolean("isAddAudio", true);
    }

    public static void setAddAudio(boolean b) {
        SpUtils.saveBoolean("isAddAudio", b);
    }

    public static boolean isPortrait() {
        return SpUtils.getBoolean("isPortrait", false);
    }

    public static void setPortrait(boolean b) {
        SpUtils.saveBoolean("isPortrait", b);
    }

    /**
     * Not persisted, so it must be set again each process start. It affects only upload URLs
     * chosen after the call, because UpFileToServer reads it on every upToServer call.
     */
    public static void setServerTest(boolean isTest){
        isTestServer = isTest;
    }

    public static boolean getServerTest(){
        return isTestServer;
    }

    public static void setIsShowFloatingBar(boolean b) {
        SpUtils.saveBoolean("isShowFloatingBar", b);
    }


    public static Class getMainClazz() {
        return mainClazz;
    }

    public static void setMainClazz(Class mainClazz) {
        RecordConfig.mainClazz = mainClazz;
    }

    /**
     * Returns null when external storage isn't mounted or the folder can't be created, so callers
     * must handle null. For example, "recordersdk/audio" yields the external storage root plus
     * "/recordersdk/audio/", with a trailing slash.
     */
    private static String getPath(String str) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + str + "/";
            File file = new File(path);
            // exists() is checked first, so an existing folder returns without calling mkdirs().
            // mkdirs() also creates the parent "recordersdk" folder when it is missing.
            if (file.exists() || file.mkdirs()) {
                return path;
            } else {
                return null;
            }
        }
        return null;
    }

}
