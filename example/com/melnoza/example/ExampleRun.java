/*
 * Runs a whole record-then-upload session against a local UploadServer inside Robolectric, doing
 * the system's part wherever the SDK waits on Android. It answers the screen-capture consent and
 * the file picker through the activity's shadow, and starts the upload service by hand from the
 * Intent the SDK queued. The run only prints what happens. It ends once the activity's callback
 * has stored a video URL, or once idleUntil gives up.
 */
package com.melnoza.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Looper;

import com.melnoza.sdk.task.UploadService;
import com.melnoza.sdk.utils.MelnoZa;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import uploadserver.UploadServer;

/** Runs GameActivity under Robolectric, doing Android's part: record, choose a video, upload it. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        // The temporary directory is handed to the upload server and also holds the generated
        // video.
        File work = Files.createTempDirectory("example").toFile();
        UploadServer server = new UploadServer(work);
        server.start();
        // Storage reads as mounted, and RECORD_AUDIO is granted so AudioRecord.startRecording
        // passes its permission check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // setup() takes the activity through create, start and resume, so GameActivity.onCreate
        // has already set up the SDK and its callback.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity game = controller.get();
        ShadowActivity android = shadowOf(game);

        System.out.println("-- record about a second with sound");
        MelnoZa.getInstance().startRecord();
        Binder projection = new Binder();
        // The consent result must carry a binder that answers to the IMediaProjection descriptor;
        // attaching the default implementation under that name lets the platform build a
        // MediaProjection from the extra.
        projection.attachInterface(new IMediaProjection.Default(), "android.media.projection.IMediaProjection");
        // receiveResult delivers RESULT_OK to GameActivity.onActivityResult, which forwards it to
        // realStart.
        android.receiveResult(android.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projection));
        // Real time passes here so the recorder threads capture about a second before stopRecord.
        Thread.sleep(1000);
        MelnoZa.getInstance().stopRecord();

        System.out.println("-- choose a video and upload it");
        File video = new File(work, "highlight.mp4");
        // ffmpeg must be on the PATH. It writes a two-second 1280x720 25 fps H.264 clip, lossless
        // at qp 0, and waitFor blocks until the file is complete.
        new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc2=duration=2:size=1280x720:rate=25",
                "-c:v", "libx264", "-preset", "ultrafast", "-qp", "0", "-y", video.getPath()).inheritIO().start().waitFor();
        MelnoZa.getInstance().chooseFile();
        // A file: URI is the form PathUtils.getPath resolves without a content query.
        android.receiveResult(android.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(video)));
        MelnoZa.getInstance().uploadFile(game.chosenPath, 1, "player", "10001");
        // A one-element array lets the lambda keep the Intent it found, since a captured local
        // must be effectively final.
        Intent[] upload = new Intent[1];
        idleUntil(() -> (upload[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        // Robolectric does not run started services on its own, so the service is built from that
        // Intent and given one start command.
        Robolectric.buildService(UploadService.class, upload[0]).create().startCommand(0, 1);
        idleUntil(() -> game.videoUrl != null);

        controller.destroy();
        server.stop();
    }

    /**
     * Alternates 20 ms sleeps with draining the main looper so results posted from other threads
     * are delivered. It stops as soon as done holds, or after 1500 rounds (about 30 s) without
     * failing.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
