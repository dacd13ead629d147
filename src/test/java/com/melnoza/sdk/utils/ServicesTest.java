/*
 * Builds RecordService and NotifyService with Robolectric and checks what they do on their own.
 * Both must run in the foreground with a notification on an existing channel. RecordService
 * records once a MediaProjection has been handed to it, shows the floating window and removes it
 * on destroy. It also refuses a failed or repeated start and stops itself when storage runs short.
 */
package com.melnoza.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;

import com.melnoza.sdk.task.NotifyService;
import com.melnoza.sdk.task.RecordService;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /** A created RecordService that holds the screen-capture consent. */
    private static ServiceController<RecordService> recordService() {
        ServiceController<RecordService> controller = Robolectric.buildService(RecordService.class).create();
        MediaProjectionManager projectionManager = (MediaProjectionManager) controller.get().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The projection comes from the system manager with the same consent intent the SDK tests
        // use, so the service holds consent before any start.
        controller.get().setMediaProject(projectionManager.getMediaProjection(Activity.RESULT_OK, Game.consent()));
        return controller;
    }

    private static void assertInTheForeground(Service service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Both services are expected to use foreground notification id 200. Android 8 and later
        // require a small icon and an existing notification channel for a foreground notification.
        assertEquals(200, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(notification.getSmallIcon());
        assertNotNull(service.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
    }

    @Test
    public void recordServiceRecordsShowsTheWindowAndRemovesItWhenDestroyed() {
        // A Game is created but not kept; the floating window is read later through Game's static
        // floating().
        new Game();
        ServiceController<RecordService> controller = recordService();
        RecordService service = ((RecordService.RecordBinder) controller.get().onBind(null)).getRecordService();
        assertInTheForeground(service);
        service.setConfig(1280, 720, 1);

        assertTrue(service.startRecord());
        MediaRecorder recorder = ReflectionHelpers.getField(service, "mediaRecorder");
        // A second start while recording must fail and leave the first MediaRecorder in place.
        assertFalse("already recording", service.startRecord());
        assertSame(recorder, ReflectionHelpers.getField(service, "mediaRecorder"));
        String path = shadowOf(recorder).getOutputPath();
        assertTrue(path, path.matches(RecordConfig.getDefaultDirectory() + "SSL_\\d{8}_\\d{6}\\.mp4"));
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorder).getAudioSource());
        assertNotNull(Game.floating());
        assertEquals(2, ((DisplayManager) service.getSystemService(Context.DISPLAY_SERVICE)).getDisplays().length);
        service.stopRecord();
        assertEquals("录制完成 保存地址:" + path, ShadowToast.getTextOfLatestToast());

        controller.destroy();
        // Idling the main looper after destroy lets queued work run before the window is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Game.floating());
    }

    @Test
    public void recordServiceRefusesAStartThatFailsAndStopsWhenStorageRunsLow() throws Exception {
        Game game = new Game();
        RecordService service = recordService().get();
        service.setConfig(1280, 720, 0);
        // At 1280x720 with a last argument of 0, startRecord returns false and the service doesn't
        // run. With 1, the same size starts.
        assertFalse(service.startRecord());
        assertFalse(service.isRunning());

        service.setConfig(1280, 720, 1);
        assertTrue(service.startRecord());
        // Pointing external storage at a path that doesn't exist must make the running recording
        // stop by itself. The test waits until isRunning turns false, then checks the low-storage
        // toast.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/no/such/storage"));
        game.idleUntil(() -> !service.isRunning());
        assertEquals("存储空间不足5M,已自动保存视频", ShadowToast.getTextOfLatestToast());
        game.close();
    }

    @Test
    public void notifyServiceRunsInTheForegroundAndItsBinderGivesIt() {
        NotifyService service = Robolectric.buildService(NotifyService.class).create().get();
        assertInTheForeground(service);
        // The binder hands back the very service instance it came from.
        assertSame(service, ((NotifyService.RecordBinder) service.onBind(null)).getRecordService());
    }
}
