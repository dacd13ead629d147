/*
 * Drives the SDK held by a Game through whole screen recordings under Robolectric. Consent is fed
 * back through realStart, and the test then checks the toasts, the floating window, the recorder's
 * output paths and the video paths and sizes the Game collects. The mixing test calls the
 * machine's ffmpeg and ffprobe: one makes a real H.264 clip and an AAC track, the other reads back
 * the muxed file. Private recorder objects are reached by reflection on field names, so renaming
 * those fields breaks these tests.
 */
package com.melnoza.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.Display;
import android.view.View;

import com.melnoza.sdk.task.UploadService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Game game;

    @Before
    public void setUp() {
        game = new Game();
        // Granted before every test so that recording with sound can start; one test denies it
        // again to check the refusal.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        game.close();
    }

    private String screenFile() {
        // Follows game.sdk's screenRecorder field to its mediaRecorder field and asks the shadow
        // for the output path set on it, which is the file the screen capture writes to.
        Object screenRecorder = ReflectionHelpers.getField(game.sdk, "screenRecorder");
        MediaRecorder recorder = ReflectionHelpers.getField(screenRecorder, "mediaRecorder");
        return shadowOf(recorder).getOutputPath();
    }

    private static String run(String... command) throws Exception {
        // Error output is merged into standard output and read to its end before waitFor, so a
        // chatty process can't stall on a full pipe. A nonzero exit fails the test with the tool's
        // output as the message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    @Test
    public void recordWithSoundMuxesScreenAndMicrophone() throws Exception {
        File screen = folder.newFile("screen.mp4");
        File mic = folder.newFile("mic.aac");
        // One ffmpeg run writes two files. The first input, a one-second 320x240 test pattern at
        // 10 frames a second, goes as H.264 into screen.mp4. The second, one second of silent
        // stereo at 44100 Hz, goes as AAC with ADTS framing into mic.aac.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=320x240:rate=10",
                "-f", "lavfi", "-i", "anullsrc=r=44100:cl=stereo:d=1", "-map", "0", "-c:v", "libx264",
                "-pix_fmt", "yuv420p", "-y", screen.getPath(), "-map", "1", "-c:a", "aac", "-f", "adts", "-y", mic.getPath());
        game.sdk.startRecord();
        // startRecord asks for screen-capture consent through an activity for result. The same
        // request code, 10001, is then handed to realStart with RESULT_OK, as the system would
        // return it.
        assertEquals(10001, shadowOf(game.activity).getNextStartedActivityForResult().requestCode);
        game.sdk.realStart(10001, Activity.RESULT_OK, Game.consent());

        assertEquals("开始录屏", ShadowToast.getTextOfLatestToast());
        assertEquals("录制中", Game.floating().getText().toString());
        assertEquals(RecordConfig.getCacheDirectory() + "video_test.mp4", screenFile());
        File voice = new File(RecordConfig.getAudioDirectory() + "voice_test.aac");
        // Gives the microphone side time to write its first frame before the file is read.
        Thread.sleep(100);
        byte[] adts = Files.readAllBytes(voice.toPath());
        // 0xFF 0xF1 opens an ADTS header: the sync word, then MPEG-4 with no CRC. Such a header
        // alone is 7 bytes, so a longer file means frame data followed it.
        assertTrue(adts.length > 7 && adts[0] == (byte) 0xFF && adts[1] == (byte) 0xF1);
        // Robolectric's MediaRecorder and codecs write no real media: real media take their places.
        Files.copy(screen.toPath(), new File(screenFile()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(mic.toPath(), voice.toPath(), StandardCopyOption.REPLACE_EXISTING);
        game.sdk.stopRecord();

        String path = game.paths.get(0);
        assertTrue(path, path.matches(RecordConfig.getDefaultDirectory() + "SSL_\\d{8}_\\d{6}\\.mp4"));
        // ffprobe prints one codec name per stream, so h264 followed by aac shows that the stop
        // step wrote one file holding both the screen and the microphone.
        assertEquals("h264\naac\n", run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name", "-of", "csv=p=0", path));
        // The size reported for the video must equal the finished file's length, so it may only be
        // taken after mixing ends.
        assertEquals("muxed before it was given", new File(path).length(), (long) game.sizes.get(0));
        assertEquals("已停止", Game.floating().getText().toString());
        assertFalse(RecordConfig.isRecording);
    }

    @Test
    public void recordWithoutSoundWritesTheScreenStraightToTheVideo() {
        game.sdk.setAudioAdd(false);
        game.sdk.realStart(10001, Activity.RESULT_OK, Game.consent());
        String video = screenFile();
        game.sdk.stopRecord();

        // Without sound, the screen recorder's own output path is reported as the video. The
        // shadow recorder writes nothing and no mixing step creates the file, so it is absent.
        assertEquals(video, game.paths.get(0));
        assertTrue(video.startsWith(RecordConfig.getDefaultDirectory() + "SSL_"));
        assertFalse("no ffmpeg ran", new File(video).exists());
    }

    @Test
    public void withoutTheMicrophoneNothingRecords() {
        game.sdk.setAudioAdd(false);
        // One recording without sound comes first, giving one reported path, so the later refusal
        // can be shown to add none.
        recordedSize();
        game.close();
        game.sdk.setAudioAdd(true);
        // With sound on and RECORD_AUDIO denied, realStart must refuse: it shows a toast, opens no
        // floating window and creates no voice file.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        game.sdk.realStart(10001, Activity.RESULT_OK, Game.consent());

        assertEquals("请手动打开录音权限开关", ShadowToast.getTextOfLatestToast());
        assertNull(Game.floating());
        assertFalse(new File(RecordConfig.getAudioDirectory() + "voice_test.aac").exists());
        game.sdk.stopRecord();
        assertEquals("only the earlier recording", 1, game.paths.size());
    }

    private Point recordedSize() {
        game.sdk.realStart(10001, Activity.RESULT_OK, Game.consent());
        Display[] displays = ((DisplayManager) game.activity.getSystemService(Context.DISPLAY_SERVICE)).getDisplays();
        Point size = new Point();
        // The size is read from the last display in the list while recording runs. ServicesTest
        // sees two displays at that point, so the last one is expected to be the one the recording
        // adds.
        displays[displays.length - 1].getRealSize(size);
        game.sdk.stopRecord();
        return size;
    }

    @Test
    public void settingsAreKeptAndShapeTheNextRecording() {
        game.sdk.setAudioAdd(false);
        game.sdk.setVideoType(1);
        game.sdk.setIsPortrait(true);
        SpUtils.init(game.activity);
        // Video type 1 with portrait gives 480x640, and type 3 with landscape gives 1280x720, so
        // portrait puts the smaller side first. SpUtils.init runs again after the setters, and the
        // sizes must still follow what was set.
        assertEquals(new Point(480, 640), recordedSize());

        game.sdk.setVideoType(3);
        game.sdk.setIsPortrait(false);
        SpUtils.init(game.activity);
        assertEquals(new Point(1280, 720), recordedSize());
    }

    @Test
    public void floatingWindowHidesShowsAndOpensTheMainScreen() {
        game.sdk.setAudioAdd(false);
        game.sdk.realStart(10001, Activity.RESULT_OK, Game.consent());
        View window = Game.floating();

        // Hiding and showing change the same view's visibility and RecordConfig's
        // isShowFloatingBar flag. update must keep that view rather than put up another.
        game.sdk.hideFloating();
        assertEquals(View.GONE, window.getVisibility());
        assertFalse(RecordConfig.isShowFloatingBar());
        game.sdk.showFloating();
        assertEquals(View.VISIBLE, window.getVisibility());
        assertTrue(RecordConfig.isShowFloatingBar());
        game.sdk.update();
        assertEquals(window, Game.floating());

        // A click on the floating window must start an activity whose component class is
        // android.app.Activity.
        window.performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Activity.class.getName(), opened.getComponent().getClassName());
        game.sdk.stopRecord();
    }

    @Test
    public void exitAppStopsEverything() {
        game.sdk.setAudioAdd(true);
        game.sdk.realStart(10001, Activity.RESULT_OK, Game.consent());
        MediaRecorder recorder = ReflectionHelpers.getField(ReflectionHelpers.getField(game.sdk, "screenRecorder"), "mediaRecorder");
        Object microphone = ReflectionHelpers.getField(game.sdk, "audioRecord");

        // exitApp must release the screen MediaRecorder, end the microphone's recordThread, stop
        // UploadService and hide the floating window.
        game.sdk.exitApp();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertFalse(ReflectionHelpers.<Thread>getField(microphone, "recordThread").isAlive());
        assertEquals(UploadService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals(View.GONE, Game.floating().getVisibility());
        // A finish broadcast carrying an upload URL is sent after exit, and the main looper is
        // idled so that it is delivered. It must still produce no reported success.
        game.activity.sendBroadcast(new Intent("ACTION_FINISH").putExtra("url", "https://vod.upload.example/x.mp4"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.successes.isEmpty());
    }
}
