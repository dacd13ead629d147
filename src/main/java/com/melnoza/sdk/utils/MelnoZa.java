/*
 * Wraps Android screen capture, optional microphone recording, a floating control window and a
 * chunked upload service behind one process-wide singleton. The host calls init with an Activity
 * context and then startRecord, and must forward onActivityResult to realStart, which either
 * starts recording once the user grants capture or passes a picked file path on. stopRecord stops
 * capture, muxes the separate audio and video files with ffmpeg when audio was recorded, and
 * reports the output path. Uploads first ask the server whether the file is needed, then hand a
 * FileInfo to UploadService, whose broadcasts the receiver turns into MelnoZaCallBack progress,
 * success and error calls.
 */
package com.melnoza.sdk.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.melnoza.sdk.task.AudioRecord;
import com.melnoza.sdk.task.ScreenRecorder;
import com.melnoza.sdk.task.UploadService;
import com.melnoza.sdk.ui.MyWindowManager;
import com.melnoza.sdk.uploadfile.ChunkInfo;
import com.melnoza.sdk.uploadfile.CustomFileBody;
import com.melnoza.sdk.uploadfile.FileInfo;
import com.melnoza.sdk.uploadfile.HttpUrl;
import com.melnoza.sdk.uploadfile.SupportFormat;

import ffmpegLib.FFmpegExecute;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

public class MelnoZa {
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile MelnoZa instance = null;
    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private final static int RECORD_REQUEST_CODE = 10001;
    /**
     * Must be an Activity, because startRecord and chooseFile cast it to launch activities for
     * results.
     */
    private Context mContext;
    private ScreenRecorder screenRecorder;
    private AudioRecord audioRecord;
    /**
     * Static and overwritten on every startRecord call, which gives the one-second tap debounce.
     */
    private static long clickTime = 0;
    public MelnoZaCallBack callBack;
    private String gGuid = ""; //客户端文件ID
    private final static int CHOOSE_FILE_CODE = 104;
    private static final String TAG = "MelnoZa";
    /**
     * ffmpeg arguments joined by "###"; built in startRecording and run by stopRecord only when
     * audio was recorded.
     */
    String command = "";
    /**
     * Starts true, so stopRecord and exitApp treat audio as usable until a recording attempt
     * reports otherwise.
     */
    private boolean isAddAudioSuccess = true;
    /**
     * Guards unregisterReceiver in exitApp so it runs at most once after each init.
     */
    private boolean isRegistered = false;
    /**
     * Set only when capture actually starts; stopRecord reports the file path only while this is
     * true, then clears it.
     */
    private boolean startSuccess = false;


    public static MelnoZa getInstance() {
        if (instance == null) {            //第一次检查
            synchronized (MelnoZa.class) {
                if (instance == null) {    //第二次检查
                    instance = new MelnoZa();
                }
            }
        }
        return instance;
    }

    /**
     * Stores clazz in RecordConfig and sets the context and projection manager, so it must run
     * before startRecord, chooseFile or uploadFile.
     */
    public void init(Context context, Class clazz) {
        Log.i(TAG, "sdk init");
        mContext = context;
        SpUtils.init(context);
        RecordConfig.setMainClazz(clazz);
        projectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("ACTION_UPDATE");
        mFilter.addAction("ACTION_FINISH");
        mFilter.addAction("ACTION_ERROR");
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mReceiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, mFilter);
        }
        isRegistered = true;
    }

    /**
     * Maps UploadService broadcasts onto callBack, which must be set before any upload starts.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_UPDATE".equals(intent.getAction())) {
                Object chunkExtra = intent.getSerializableExtra("chunkIntent");
                if (!(chunkExtra instanceof ChunkInfo)) {
                    return;
                }
                ChunkInfo chunkInfo = (ChunkInfo) chunkExtra;
                // Bytes done are full chunks times the chunk length plus the bytes of the current
                // chunk, divided by 1024 to give KB like fileSize; e.g. with a chunk length of
                // 819200, chunk 2 and progress 1024: (1638400 + 1024) / 1024 = 1601.
                int progress = (int) ( (chunkInfo.getChunk()*(CustomFileBody.chunkLength)+chunkInfo.getProgress())/1024 );
                Log.i(TAG, "progress" + progress);
                Log.i(TAG, "fileSize" + fileSize);
                // Values above the size computed in startUpload are dropped instead of reported.
                if (progress <= fileSize) {

                    callBack.onProgress(progress, fileSize, "");
                }
            } else if ("ACTION_FINISH".equals(intent.getAction())) {
                String msg = intent.getStringExtra("msg");
                String url = intent.getStringExtra("url");
                callBack.onSuccess(msg + "url(长按复制):", url);
            } else if ("ACTION_ERROR".equals(intent.getAction())) {
                String msg = intent.getStringExtra("msg");
                // Errors reuse onProgress with zero counts and the message as tips.
                callBack.onProgress(0, 0, msg);
            }
        }
    };


    //开始录制
    public void startRecord() {
        Log.i(TAG,"sdk startRecord");
        // Launches the system capture consent screen only if the previous call was over a second
        // ago; since clickTime is reset on every call, taps at 0 ms, 500 ms and 1200 ms launch
        // once, as 1200 is only 700 ms after 500.
        if (System.currentTimeMillis() - clickTime > 1000) {
            Intent captureIntent = projectionManager.createScreenCaptureIntent();
            ((Activity) mContext).startActivityForResult(captureIntent, RECORD_REQUEST_CODE);
        }
        clickTime = System.currentTimeMillis();
    }

    //设置sdk视频录制质量类型
    public void setVideoType(int videoType) {
        Log.i(TAG,"sdk setVideoType   "+videoType);
        RecordConfig.setVideoType(videoType);
    }

    //是否添加音频
    public void setAudioAdd(boolean isAddAudio) {
        Log.i(TAG,"sdk setAudioAdd   "+isAddAudio);
        RecordConfig.setAddAudio(isAddAudio);

    }

    //设置横竖屏录制，true为竖屏录制
    public void setIsPortrait(boolean isPortrait) {
        Log.i(TAG,"sdk setIsPortrait   "+isPortrait);
        RecordConfig.setPortrait(isPortrait);
    }

    //设置是否使用测试环境
    public void setServerTest(boolean test) {
        RecordConfig.setServerTest(test);
    }

    //开始正在录制
    public void realStart(int requestCode, int resultCode, Intent data) {
        // The host activity must forward its onActivityResult here.
        if (requestCode == RECORD_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The projection is created only on this granted path, so startRecording always has
            // one.
            mediaProjection = projectionManager.getMediaProjection(resultCode, data);
            startRecording();
        }
        // The same result path serves chooseFile; the content URI is resolved to a filesystem path
        // before it reaches the callback.
        if (requestCode == CHOOSE_FILE_CODE && resultCode == Activity.RESULT_OK) {
            String filePath = PathUtils.getPath(mContext, data.getData());
            Log.i(TAG,"sdk openFile  "+filePath);
            callBack.onGetFilePath(filePath);
        }
    }

    //初始化录制任务
    private void startRecording() {
        int videoWidth = 0;
        int videoHeight = 0;
        int bit = 0;
        int fps = 0;
        // Quality presets: SD is 640x480 at 15 fps and 1048576 bit/s, FD 1280x720 at 20 fps and
        // 2097152, any other type 1280x720 at 25 fps and 3145728.
        if (RecordConfig.getVideoType() == RecordConfig.VIDEO_BIRATE_SD_TYPE) {
            videoWidth = 640;
            videoHeight = 480;
            fps = 15;
            bit = 1 * 1024 * 1024;
        } else if (RecordConfig.getVideoType() == RecordConfig.VIDEO_BIRATE_FD_TYPE) {
            videoWidth = 1280;
            videoHeight = 720;
            fps = 20;
            bit = 2 * 1024 * 1024;
        } else {
            videoWidth = 1280;
            videoHeight = 720;
            fps = 25;
            bit = 3 * 1024 * 1024;
        }
        String localPath = RecordConfig.getCacheDirectory();
        // The final name comes from the current time through handleString, so each recording gets
        // its own file in the default directory.
        String videoPath = RecordConfig.getDefaultDirectory() + handleString(DateUtil.formatDateTime2(System.currentTimeMillis())) + ".mp4";
        String video = localPath + "video_test.mp4";
        String audioPath = RecordConfig.getAudioDirectory() + "voice_test.aac";


        // Muxes the temporary video and the AAC audio into videoPath, copying both streams;
        // aac_adtstoasc rewraps ADTS AAC for MP4 and -y overwrites an existing output.
        command = "ffmpeg###-i###" + video + "###-i###" + audioPath + "###-c:v###copy###-bsf:a###aac_adtstoasc###-c:a###copy###-y###" + videoPath;
        RecordConfig.setCurrentPath(videoPath);

        if (RecordConfig.isAddAudio()) {
            audioRecord = new AudioRecord(mContext);
            isAddAudioSuccess = audioRecord.startRecording();
            // Portrait swaps width and height. With audio the video goes to the temporary file for
            // the later mux; if audio failed to start it goes straight to the final path.
            if (RecordConfig.isPortrait() && isAddAudioSuccess) {
                screenRecorder = new ScreenRecorder(mContext, videoHeight, videoWidth, bit, fps, 1, mediaProjection, video);
            } else if (!RecordConfig.isPortrait() && isAddAudioSuccess) {
                screenRecorder = new ScreenRecorder(mContext, videoWidth, videoHeight, bit, fps, 1, mediaProjection, video);
            } else if (RecordConfig.isPortrait() && !isAddAudioSuccess) {
                screenRecorder = new ScreenRecorder(mContext, videoHeight, videoWidth, bit, fps, 1, mediaProjection, videoPath);
            } else if (!RecordConfig.isPortrait() && !isAddAudioSuccess) {
                screenRecorder = new ScreenRecorder(mContext, videoWidth, videoHeight, bit, fps, 1, mediaProjection, videoPath);
            }
            if (isAddAudioSuccess){
                startSuccess();
            }else {
                // When audio fails the recorder is built but never started and startSuccess stays
                // false, so stopRecord reports no path.
                Toast.makeText(mContext, "请手动打开录音权限开关", Toast.LENGTH_LONG).show();
            }
        } else {
            if (RecordConfig.isPortrait()) {
                screenRecorder = new ScreenRecorder(mContext, videoHeight, videoWidth, bit, fps, 1, mediaProjection, videoPath);
            } else {
                screenRecorder = new ScreenRecorder(mContext, videoWidth, videoHeight, bit, fps, 1, mediaProjection, videoPath);
            }
            startSuccess();

        }
    }

    //开始录屏
    private void startSuccess() {
        // Set before the window and recorder start, so a later stopRecord reports this recording's
        // path.
        startSuccess = true;
        Toast.makeText(mContext, "开始录屏", Toast.LENGTH_LONG).show();
        Log.i(TAG, "sdk realStart");
        MyWindowManager.createSmallWindow(mContext.getApplicationContext());
        RecordConfig.isRecording = true;
        screenRecorder.start();
        MyWindowManager.setStart();
    }

    //停止录制
    public void stopRecord() {
        Log.i(TAG, "sdk stopRecord");
        // Quits and drops the recorder so a repeated stopRecord skips this step.
        if (screenRecorder != null) {
            screenRecorder.quit();
            screenRecorder = null;
        }

        // The mux runs only when audio was both requested and started; isAddAudioSuccess from the
        // last startRecording decides.
        if (RecordConfig.isAddAudio() && isAddAudioSuccess) {
            if (audioRecord !=null){
                try {
                    audioRecord.stopRecording();
                    // The 800 ms wait on the calling thread gives the stopped audio file time to
                    // be finished before ffmpeg reads it.
                    Thread.sleep(800);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                FFmpegExecute.runCommand(command, 0, false);
            }

        }

        if (startSuccess){
            // Reported after the ffmpeg mux above, so with audio the file is complete; reported
            // once per started recording.
            startSuccess = false;
            callBack.onGetFilePath(RecordConfig.getCurrentPath());
        }
        // The window switches to its stopped state even when no recording was started.
        MyWindowManager.setStop();
    }


    private String handleString(String str) {
        // Prefixes "SSL_", removes colons and dashes and turns spaces into underscores; e.g.
        // "12-34 56:78" becomes "SSL_1234_5678".
        return "SSL_" + str.replace(":", "").replace("-", "").replace(" ", "_");
    }

    //退出应用
    public void exitApp() {
        Log.i(TAG, "sdk exitApp");
        // Releases recorder, audio, receiver, upload service and floating window; the recorder
        // quit and the unregister are guarded, so calling exitApp twice does not repeat them.
        if (screenRecorder != null) {
            screenRecorder.quit();
            screenRecorder = null;
        }
        if (audioRecord != null && isAddAudioSuccess) {
            audioRecord.stopRecording();
        }
        if (null != mReceiver && isRegistered) {
            mContext.unregisterReceiver(mReceiver);
            isRegistered = false;
        }
        // Stopping the service is wrapped so a failure there still lets the window be hidden.
        try {
            mContext.stopService(new Intent(mContext, UploadService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        hideFloating();
    }

    //显示小窗口
    public void showFloating() {
        MyWindowManager.showSmallWindow();
    }

    //隐藏小窗口
    public void hideFloating() {
        MyWindowManager.hideSmallWindow();
    }

    //更新小窗口
    public void update() {
        MyWindowManager.updateSmallWindow();
    }

    //设置结果回调
    public void setCallBack(MelnoZaCallBack callBack) {
        this.callBack = callBack;
    }

    //控制进度回调频率。 0到1.0
    public void setUploadProgressRate(double rate) {
        // Accepts 0 up to but excluding 1.0; e.g. 0.25 is stored, while 1.0 or -0.1 keep the
        // current value. The value is static, shared by the whole process.
        if (rate < 0 || rate>=1.0){
            return;
        }
        MelnoZa.NOTIFY_UPDATE_RATE = rate;
    }

    //选择文件
    public void chooseFile() {
        Log.i(TAG, "sdk chooseFile");
        // Any MIME type, limited to openable content; the result comes back through realStart with
        // CHOOSE_FILE_CODE.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        ((Activity) mContext).startActivityForResult(intent, CHOOSE_FILE_CODE);
    }


    //上传文件
    public void uploadFile(String path, final int tag_id, final String uploader_gnick, final String uploader_gid) {
        Log.i(TAG, "sdk uploadFile   " + path);
        final File file = new File(path);
        // The MD5 is computed before the existence check below.
        final String md5 = CodeUtil.getFileMD5(file);

        // Checks run in this order and the first failing one shows a toast and stops; a null
        // nickname or id would throw at isEmpty, so callers pass non-null strings.
        if (!file.exists()) {
            Toast.makeText(mContext, "文件不存在", Toast.LENGTH_LONG).show();
        } else if (!SupportFormat.isAllowFormat(path)) {
            Toast.makeText(mContext, String.format("请上传格式为%s的视频", SupportFormat.getSupportFormatTips()), Toast.LENGTH_LONG).show();
        } else if (uploader_gnick.isEmpty()) {
            Toast.makeText(mContext, "请传入游戏昵称", Toast.LENGTH_LONG).show();
        } else if (uploader_gid.isEmpty()) {
            Toast.makeText(mContext, "请传入游戏ID", Toast.LENGTH_LONG).show();
        } else if (!MediaFile.isVideoFileType(path)) {
            Toast.makeText(mContext, "请选择视频文件上传", Toast.LENGTH_LONG).show();
        } else {
            // The server check is sent with from set to 2.
            judgeUploadOrNot(tag_id, file, uploader_gnick, uploader_gid, md5, 2);
        }
    }

    //开始上传文件
    private void startUpload(String filePath, File file, final int tag_id, String md5, String uploader_gname, String gid) {
        // The client ID is epoch seconds followed by Math.ceil(random * 100), a double whose text
        // ends in ".0"; e.g. "1234567890" + "37.0" gives "123456789037.0", and the substring below
        // drops the ".0". The result is kept in gGuid for reuploadFile.
        String temp = String.valueOf(System.currentTimeMillis() / 1000) + Math.ceil(Math.random() * 100);
        try {
            // If sizing fails, the previous fileSize stays and later progress is compared against
            // it.
            fileSize = getFileSizes(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        gGuid = temp.substring(0, temp.length() - 2);
        uploadIntent(filePath, file, "START_UPLOAD", gGuid, tag_id, md5, uploader_gname, gid);
    }

    //获取文件大小
    private int fileSize = 0;
    /**
     * Size in KB rounded up from available(); e.g. 1500 bytes gives ceil(1.46) = 2. A missing file
     * is created empty and 0 is returned.
     */
    private int getFileSizes(File f) throws Exception {
        int s = 0;
        if (f.exists()) {
            FileInputStream fis = new FileInputStream(f);
            s = (int) Math.ceil((double) fis.available() / 1024);
            fis.close();
        } else {
            f.createNewFile();
            System.out.println("文件不存在");
        }
        return s;  //单位KB
    }


    //把数据通过intent方式传递给服务
    private void uploadIntent(String filePath, File file, String actionType, String gguid, final int tag_id, String md5, String uploader_gname, String gid) {
        // The action string is the only thing that differs between a first upload and a reupload
        // here; the whole FileInfo travels as one extra.
        Intent upIntent = new Intent(mContext, UploadService.class);
        upIntent.setAction(actionType);
        FileInfo fileInfo = new FileInfo();
        fileInfo.setFilePath(filePath);
        fileInfo.setFileName(file.getName());
        fileInfo.setGguid(gguid); //客户端文件ID
        fileInfo.setMd5(md5);
        fileInfo.setTag_id(tag_id);
        fileInfo.setUploader_gname(uploader_gname);
        fileInfo.setUploader_gid(gid);
        fileInfo.setFileLength(file.length());
        fileInfo.setIsChunk(true);
        upIntent.putExtra("fileInfo", fileInfo);
        mContext.startService(upIntent);

    }

    //判断是否需要上传
    private void judgeUploadOrNot(final int tag_id, final File file, final String uploader_gname, final String gid, final String md5, int from) {
        // The test flag from setServerTest picks which server answers the check.
        boolean isTest = RecordConfig.getServerTest();
        String judgeUploadOrNotUrl = "";
        if (isTest) {
            judgeUploadOrNotUrl = HttpUrl.getTestJudgeUploadOrnotUrl();
        } else {
            judgeUploadOrNotUrl = HttpUrl.getJudgeUploadOrnotUrl();
        }
        String file_name = file.getName();

        // token and uploader_qq are always sent empty.
        SsjjParameters parameters = new SsjjParameters();
        parameters.add("tag_id", tag_id + "");
        parameters.add("file_name", file_name);
        parameters.add("token", "");
        parameters.add("uploader_gname", uploader_gname);
        parameters.add("uploader_gid", gid);
        parameters.add("uploader_qq", "");
        parameters.add("md5", md5);
        parameters.add("from", from + "");
        String content = CodeUtil.encodeUrl(parameters);
        Log.i(TAG, "content: " + content);
        Log.i(TAG, "judgeUploadOrNotUrl: " + judgeUploadOrNotUrl);
        // The response is handled in the callback: code 1 starts the chunked upload, -6 and 2 call
        // onSuccess with data.video_url without uploading, any other code shows msg; a JSON error
        // is only logged.
        AsynNetUtils.post(judgeUploadOrNotUrl, content, new AsynNetUtils.Callback() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.i("judgeUpload response", response);
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    if (code == 1) {
                        startUpload(file.getAbsolutePath(), file, tag_id, md5, uploader_gname, gid);
                    } else if (code == -6 || code == 2) {
                        JSONObject object = jsonObject.optJSONObject("data");
                        String videoUrl = object.optString("video_url");
                        callBack.onSuccess(msg + "url(长按复制):", videoUrl);
                    } else {
                        Toast.makeText(mContext.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });
    }

    /**
     * Skips uploadFile's validations and the server check, and sends the START_REUPLOAD action.
     */
    public void reuploadFile(String path, int tag_id, String uploader_gname, String uploader_gid) {
        Log.i(TAG, "sdk reuploadFile   " + path);
        final File file = new File(path);
        final String md5 = CodeUtil.getFileMD5(file);
        // Reuses the gGuid from the most recent startUpload instead of creating a new one.
        uploadIntent(path, file, "START_REUPLOAD", gGuid, tag_id, md5, uploader_gname, uploader_gid);
    }


    /**
     * progress and total are in KB, as computed by the receiver and getFileSizes.
     */
    public interface MelnoZaCallBack {
        /**
         * tips is empty for progress updates and carries the message on upload errors.
         */
        void onProgress(int progress, int total, String tips);

        /**
         * Receives both a file picked through chooseFile and the path of a finished recording.
         */
        void onGetFilePath(String filePath);

        /**
         * Called when the upload service finishes and when the server check returns code -6 or 2.
         */
        void onSuccess(String tips, String url);
    }

    /**
     * 分片大小
     */
    public final static long CHUNK_SIZE = 800 * 1024;
    /**
     * Range-checked only when written through setUploadProgressRate; being public and static,
     * other code can set it directly.
     */
    public static double NOTIFY_UPDATE_RATE = 0.1;

}
