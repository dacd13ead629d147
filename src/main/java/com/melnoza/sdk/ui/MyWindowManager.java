/*
 * Keeps one overlay TextView in static fields. It shows whether recording is running, and a tap
 * brings the app's main activity back. createSmallWindow adds it once, and removeSmallWindow
 * clears it so a later create adds a new one. Visibility follows RecordConfig's floating-bar
 * setting when the window is made, and showSmallWindow or hideSmallWindow write that setting back.
 */
package com.melnoza.sdk.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.melnoza.sdk.utils.RecordConfig;

/**
 * 悬浮窗：一个显示录制状态的小窗口，点击回到主界面。没有窗口时各方法什么也不做
 */
public class MyWindowManager {
    private static TextView smallWindow;
    private static WindowManager.LayoutParams smallWindowParams;
    private static WindowManager mWindowManager;

    public static void createSmallWindow(final Context context) {
        // A second call while a window exists is ignored, so the first context stays captured by
        // the click listener.
        if (smallWindow != null) {
            return;
        }
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The overlay type is TYPE_APPLICATION_OVERLAY from API 26 on and TYPE_PHONE before.
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath.
        smallWindowParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.RGBA_8888);
        smallWindowParams.gravity = Gravity.START | Gravity.TOP;
        smallWindow = new TextView(context);
        smallWindow.setTextColor(Color.WHITE);
        smallWindow.setPadding(24, 12, 24, 12);
        smallWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap does nothing until a main class has been set. NEW_TASK is required because
                // the captured context may not be an activity.
                if (RecordConfig.getMainClazz() != null) {
                    Intent intent = new Intent(context, RecordConfig.getMainClazz());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        });
        show("已停止", Color.DKGRAY);
        // When the setting is off, the window is added but hidden, so showSmallWindow can reveal
        // it later.
        smallWindow.setVisibility(RecordConfig.isShowFloatingBar() ? View.VISIBLE : View.GONE);
        mWindowManager.addView(smallWindow, smallWindowParams);
    }

    public static void setStart() {
        // Unlike setStop, this leaves RecordConfig.isRecording untouched.
        show("录制中", Color.RED);
    }

    public static void setStop() {
        if (smallWindow != null) {
            // The shared recording flag is cleared only when a window exists.
            RecordConfig.isRecording = false;
            show("已停止", Color.DKGRAY);
        }
    }

    private static void show(String text, int color) {
        if (smallWindow != null) {
            smallWindow.setText(text);
            smallWindow.setBackgroundColor(color);
        }
    }

    public static void showSmallWindow() {
        setVisible(true);
    }

    public static void hideSmallWindow() {
        setVisible(false);
    }

    private static void setVisible(boolean visible) {
        if (smallWindow != null) {
            // The setting is saved only when a window exists; otherwise it stays as it was.
            RecordConfig.setIsShowFloatingBar(visible);
            smallWindow.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public static void updateSmallWindow() {
        if (smallWindow != null) {
            mWindowManager.updateViewLayout(smallWindow, smallWindowParams);
        }
    }

    public static void removeSmallWindow(Context context) {
        if (smallWindow != null) {
            mWindowManager.removeView(smallWindow);
            // Clearing the field lets createSmallWindow build a fresh window next time.
            smallWindow = null;
        }
    }
}
