/*
 * Records what a MediaProjection shows into an H.264 MP4 at the given path, with no sound. start
 * sets up a MediaRecorder with a surface source, mirrors the projection onto that surface through
 * a virtual display, and begins recording. quit stops and releases both and ends the projection. A
 * failure in start is only logged, and whatever was already created is left for quit to release.
 */
package com.melnoza.sdk.task;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.util.Log;

import java.io.IOException;

/**
 * 把 MediaProjection 录成 H.264 的 MP4（只有画面，声音另录后合成）
 */
public class ScreenRecorder {
    private static final String TAG = "ScreenRecorder";
    private Context context;
    private int width;
    private int height;
    private int bitrate;
    private int fps;
    private int dpi;
    private MediaProjection mediaProjection;
    private String path;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;

    public ScreenRecorder(Context context, int width, int height, int bitrate, int fps, int dpi, MediaProjection mediaProjection, String path) {
        this.context = context;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.fps = fps;
        this.dpi = dpi;
        this.mediaProjection = mediaProjection;
        this.path = path;
    }

    public void start() {
        // Order matters to MediaRecorder: the source comes before the output format, and the
        // format before the file, size, encoder and rates, all before prepare.
        mediaRecorder = new MediaRecorder(context);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(path);
        mediaRecorder.setVideoSize(width, height);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setVideoEncodingBitRate(bitrate);
        mediaRecorder.setVideoFrameRate(fps);
        try {
            // The recorder's input surface exists only after prepare, so the virtual display
            // cannot be made earlier.
            mediaRecorder.prepare();
            // Android 14 起，没有注册回调就不能创建虚拟屏幕
            mediaProjection.registerCallback(new MediaProjection.Callback() {}, null);
            // The display matches the recording size and draws straight into the recorder's
            // surface.
            virtualDisplay = mediaProjection.createVirtualDisplay(TAG, width, height, dpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, mediaRecorder.getSurface(), null, null);
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "start failed", e);
        }
    }

    //停止录制，写完文件，释放虚拟屏幕并停止投屏
    public void quit() {
        if (mediaRecorder != null) {
            try {
                // stop throws when recording never started or got no valid data. It is logged, so
                // release and the cleanup below still run.
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        // The projection stops last, after the display it feeds has been released.
        mediaProjection.stop();
    }
}
