package com.melnoza.sdk.utils;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melnoza.sdk.ui.MyWindowManager;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The game's side in the tests: an Activity that has set up the SDK, and what its callback got. */
class Game implements MelnoZa.MelnoZaCallBack {
    final Activity activity;
    final MelnoZa sdk = MelnoZa.getInstance();
    final List<int[]> progress = new CopyOnWriteArrayList<>();
    final List<String> tips = new CopyOnWriteArrayList<>();
    final List<String> paths = new CopyOnWriteArrayList<>();
    final List<Long> sizes = new CopyOnWriteArrayList<>(); // each path's file size when it was given
    final List<String[]> successes = new CopyOnWriteArrayList<>();

    Game() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.setupActivity(Activity.class);
        sdk.init(activity, Activity.class);
        sdk.setCallBack(this);
    }

    @Override
    public void onProgress(int progress, int total, String tips) {
        this.progress.add(new int[]{progress, total});
        this.tips.add(tips);
    }

    @Override
    public void onGetFilePath(String filePath) {
        paths.add(filePath);
        sizes.add(new File(filePath).length());
    }

    @Override
    public void onSuccess(String tips, String url) {
        successes.add(new String[]{tips, url});
    }

    /** Runs the main looper, as Android would, until done holds (10 s at most). */
    void idleUntil(BooleanSupplier done) throws InterruptedException {
        boolean met = done.getAsBoolean();
        for (int i = 0; i < 500 && !met; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            met = done.getAsBoolean();
        }
        assertTrue(met);
    }

    /** The screen-capture consent answered as Android does: an Intent carrying an IMediaProjection. */
    static Intent consent() {
        Binder projection = new Binder();
        projection.attachInterface(new IMediaProjection.Default(), "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projection);
        return new Intent().putExtras(extras);
    }

    /** The floating window, the one TextView among the windows on screen; null when there is none. */
    static TextView floating() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        for (View view : windowManager.getViews()) {
            if (view instanceof TextView) {
                return (TextView) view;
            }
        }
        return null;
    }

    /** Takes the floating window away, as the next test expects none. */
    void close() {
        MyWindowManager.removeSmallWindow(activity);
    }
}
