package com.melnoza.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;

import com.melnoza.sdk.task.NotifyService;
import com.melnoza.sdk.task.RecordService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    @Test
    public void recordServiceRecordsShowsTheWindowAndRemovesItWhenDestroyed() {
        new Game();
        ServiceController<RecordService> controller = Robolectric.buildService(RecordService.class).create();
        RecordService service = ((RecordService.RecordBinder) controller.get().onBind(null)).getRecordService();
        MediaProjectionManager projectionManager = (MediaProjectionManager) service.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        service.setMediaProject(projectionManager.getMediaProjection(Activity.RESULT_OK, Game.consent()));
        service.setConfig(1280, 720, 1);

        assertTrue(service.startRecord());
        MediaRecorder recorder = ReflectionHelpers.getField(service, "mediaRecorder");
        String path = shadowOf(recorder).getOutputPath();
        assertTrue(path, path.matches(RecordConfig.getDefaultDirectory() + "SSL_\\d{8}_\\d{6}\\.mp4"));
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorder).getAudioSource());
        assertNotNull(Game.floating());
        assertEquals(2, ((DisplayManager) service.getSystemService(Context.DISPLAY_SERVICE)).getDisplays().length);
        service.stopRecord();
        assertEquals("录制完成 保存地址:" + path, ShadowToast.getTextOfLatestToast());

        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Game.floating());
    }

    @Test
    public void notifyServiceRunsInTheForegroundAndItsBinderGivesIt() {
        NotifyService service = Robolectric.buildService(NotifyService.class).create().get();
        assertEquals(200, shadowOf(service).getLastForegroundNotificationId());
        assertSame(service, ((NotifyService.RecordBinder) service.onBind(null)).getRecordService());
    }
}
