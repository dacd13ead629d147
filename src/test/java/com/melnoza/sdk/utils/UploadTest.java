/*
 * Runs the SDK's upload flow end to end against UploadServer on local HTTPS. uploadFile checks the
 * file and asks the server whether its MD5 is known, then starts UploadService. These tests build
 * that service with Robolectric from the started intent and join its chunk threads. Results are
 * read from what the Game collects (successes, progress, tips) and from the bytes the server wrote
 * to its folder. Each test gets a fresh server and a 2,000,000-byte random video.
 */
package com.melnoza.sdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.melnoza.sdk.task.UploadService;
import com.melnoza.sdk.uploadfile.ChunkInfo;
import com.melnoza.sdk.uploadfile.FileInfo;
import com.melnoza.sdk.uploadfile.UpFileToServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import uploadserver.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Game game;
    private UploadServer server;
    private File video;
    private ServiceController<UploadService> service;

    @Before
    public void setUp() throws Exception {
        game = new Game();
        // RecordConfig's server choice is static, so it is reset to the non-test server before
        // each test.
        RecordConfig.setServerTest(false);
        server = new UploadServer(folder.newFolder("server"));
        server.start();
        video = folder.newFile("game.mp4");
        byte[] bytes = new byte[2000000];
        new Random(1).nextBytes(bytes);
        Files.write(video.toPath(), bytes);
    }

    @After
    public void tearDown() {
        // Stopping the server frees port 443 for the next test's server.
        server.stop();
    }

    private void upload(String path, String nick, String gid) {
        game.sdk.uploadFile(path, 7, nick, gid);
    }

    /** The check has answered and the SDK has started UploadService: runs it as Android would. */
    private Intent startUploadService() throws InterruptedException {
        Intent intent = waitForService();
        // Robolectric only records startService calls, so the service is created and given its
        // start command by hand with start id 1. Its upload threads are joined before the test
        // goes on.
        service = Robolectric.buildService(UploadService.class, intent).create().startCommand(0, 1);
        joinUploads();
        return intent;
    }

    private Intent waitForService() throws InterruptedException {
        Intent[] started = new Intent[1];
        // getNextStartedService removes the intent it returns, so each call waits for a new start.
        // A one-slot array lets the lambda hand that intent out.
        game.idleUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        return started[0];
    }

    private void joinUploads() throws InterruptedException {
        // Threads come from a snapshot of the live ones, so only upload threads already started
        // are joined.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof UploadService.UpChunksThread || thread instanceof UploadService.ReUpChunksThread) {
                thread.join();
            }
        }
    }

    private byte[] stored(String url) throws Exception {
        // The server saves a finished upload as guid.mp4 in its folder and puts the same name last
        // in the URL, so the URL's last segment finds the stored bytes.
        return Files.readAllBytes(new File(folder.getRoot(), "server/" + url.substring(url.lastIndexOf('/') + 1)).toPath());
    }

    @Test
    public void uploadSendsTheChunksAndReportsProgressAndUrl() throws Exception {
        upload(video.getPath(), "nick", "gid");
        startUploadService();
        game.idleUntil(() -> !game.successes.isEmpty());

        assertEquals("上传成功url(长按复制):", game.successes.get(0)[0]);
        String url = game.successes.get(0)[1];
        assertTrue(url, url.startsWith("https://vod.upload.example/videos/"));
        assertArrayEquals(Files.readAllBytes(video.toPath()), stored(url));
        int last = 0;
        for (int[] step : game.progress) {
            // 1954 matches 2,000,000 bytes over 1024 rounded up (1953.1 becomes 1954). Every step
            // must report that total, and its done count may only grow within it.
            assertEquals(1954, step[1]);
            assertTrue(step[0] >= last && step[0] <= 1954);
            last = step[0];
        }
        assertTrue("progress reached the last chunk: " + last, last > 2 * 800);
    }

    @Test
    public void aFileUploadedBeforeGivesItsEarlierUrl() throws Exception {
        upload(video.getPath(), "nick", "gid");
        startUploadService();
        game.idleUntil(() -> !game.successes.isEmpty());
        String url = game.successes.get(0)[1];

        // The server now knows this file's MD5, so the second upload must be answered with the
        // earlier URL and must not start the service.
        upload(video.getPath(), "nick", "gid");
        game.idleUntil(() -> game.successes.size() == 2);
        assertEquals("视频已存在url(长按复制):", game.successes.get(1)[0]);
        assertEquals(url, game.successes.get(1)[1]);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void reuploadResendsTheFailedChunksUnderTheSameGuid() throws Exception {
        upload(video.getPath(), "nick", "gid");
        Intent first = waitForService();
        server.stop();
        // With the server down, every chunk of this first start fails and no success arrives. The
        // same controller is then given the reupload intent with start id 2.
        service = Robolectric.buildService(UploadService.class, first).create().startCommand(0, 1);
        joinUploads();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.successes.isEmpty());

        server.start();
        game.sdk.reuploadFile(video.getPath(), 7, "nick", "gid");
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        joinUploads();
        game.idleUntil(() -> !game.successes.isEmpty());
        // The guid is read from the first intent's FileInfo. The server joins chunks per guid, so
        // the file appears under that name only if the resent chunks carry the same guid.
        String guid = ((FileInfo) first.getSerializableExtra("fileInfo")).getGguid();
        assertTrue(game.successes.get(0)[1].endsWith("/" + guid + ".mp4"));
        assertArrayEquals(Files.readAllBytes(video.toPath()), stored(game.successes.get(0)[1]));
    }

    @Test
    public void twoUploadsAtOnceEachMarkOnlyTheirOwnLastChunk() throws Exception {
        File clip = folder.newFile("clip.mp4");
        // A 1000-byte second file makes a short upload run alongside the long one. The server
        // answers a last chunk with an error while its guid still lacks parts, so all-empty tips
        // show neither upload's last chunk was refused.
        Files.write(clip.toPath(), new byte[1000]);
        upload(video.getPath(), "nick", "gid");
        Intent first = waitForService();
        upload(clip.getPath(), "nick", "gid");
        Intent second = waitForService();
        service = Robolectric.buildService(UploadService.class, first).create().startCommand(0, 1);
        service.withIntent(second).startCommand(0, 2);
        joinUploads();
        game.idleUntil(() -> game.successes.size() == 2);
        assertTrue("no errors: " + game.tips, game.tips.stream().allMatch(String::isEmpty));
    }

    @Test
    public void theTestServerTakesTheUploadAfterSetServerTest() throws Exception {
        game.sdk.setServerTest(true);
        upload(video.getPath(), "nick", "gid");
        startUploadService();
        game.idleUntil(() -> !game.successes.isEmpty());
        // The server builds URLs from the Host header, so the test host name in the URL shows
        // where the upload went.
        assertTrue(game.successes.get(0)[1].startsWith("https://vod.test.upload.example/"));
    }

    @Test
    public void aLastChunkThatTheServerRefusesIsReportedAsAnError() throws Exception {
        ChunkInfo last = new ChunkInfo();
        last.setGguid("orphan");
        last.setFilePath(video.getPath());
        last.setFileName(video.getName());
        last.setChunk(2);
        last.setChunks(3);
        // The server holds no earlier chunks for orphan, so when chunk 2, the last of 3, arrives
        // it has one part. It therefore answers code 0 with the incomplete-chunks message.
        // Progress is read at the tip's index, so both lists are expected to grow together, and
        // that entry must be 0 of 0.
        new UpFileToServer(RuntimeEnvironment.getApplication()).upToServer(last, true);
        game.idleUntil(() -> game.tips.contains("分片不全"));
        assertArrayEquals(new int[]{0, 0}, game.progress.get(game.tips.indexOf("分片不全")));
    }

    @Test
    public void uploadChecksShowTheFirstFailingOneAndSendNothing() throws Exception {
        File text = folder.newFile("notes.txt");
        // Each case fails one check and passes the others it reaches: a missing file, a name not
        // ending in .mp4, an empty nickname, then an empty game ID.
        String[][] cases = {
                {"/no/such/file.mp4", "nick", "gid", "文件不存在"},
                {text.getPath(), "nick", "gid", "请上传格式为.mp4的视频"},
                {video.getPath(), "", "gid", "请传入游戏昵称"},
                {video.getPath(), "nick", "", "请传入游戏ID"},
        };
        for (String[] c : cases) {
            upload(c[0], c[1], c[2]);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // The pause and idle give any background work a chance to run before the test checks that
        // no service started.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(game.successes.isEmpty());
    }

    @Test
    public void chooseFileGivesThePathOfAFileOrContentUri() throws Exception {
        game.sdk.chooseFile();
        Intent picker = shadowOf(game.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

        game.sdk.realStart(104, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "clip.mp4");
        Uri content = game.activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        // A file Uri is reported by its own path. A MediaStore content Uri must become a path
        // whose file name starts with clip and ends in .mp4.
        game.sdk.realStart(104, Activity.RESULT_OK, new Intent().setData(content));
        assertEquals(video.getPath(), game.paths.get(0));
        assertTrue(game.paths.get(1), game.paths.get(1).matches("/.*/clip[^/]*\\.mp4"));
    }

    @Test
    public void asyncGetHandsTheBodyToTheCallbackOnTheMainThread() throws Exception {
        String[] body = new String[1];
        Thread[] thread = new Thread[1];
        AsynNetUtils.get("https://localhost/service/upload/determine_video_exist", response -> {
            body[0] = response;
            thread[0] = Thread.currentThread();
        });
        game.idleUntil(() -> body[0] != null);
        // The request carries no md5 field, so the server's HashMap lookup with a null key finds
        // nothing and it answers code 1. The callback must run on the main looper's thread.
        assertEquals("{\"code\":1,\"msg\":\"可以上传\"}", body[0]);
        assertEquals(Looper.getMainLooper().getThread(), thread[0]);
    }
}
