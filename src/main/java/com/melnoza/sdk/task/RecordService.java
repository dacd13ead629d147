/*
 * Records the screen into a file through a MediaRecorder whose input surface backs a
 * VirtualDisplay of a MediaProjection, inside a foreground service. A client binds, gets the
 * instance through RecordBinder, then calls setMediaProject (and optionally setConfig) before
 * startRecord. startRecord shows the floating window, builds the recorder from RecordConfig, and
 * starts a thread that polls free storage; stopRecord releases the recorder and display and stops
 * the projection. The volatile running flag is shared by the caller's thread, the poll thread and
 * the main-thread handler.
 */
package com.melnoza.sdk.task;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.melnoza.sdk.ui.MyWindowManager;
import com.melnoza.sdk.utils.RecordConfig;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordService extends Service{
  
  private static final String TAG = "RecordService";
  private MediaProjection mediaProjection;
  private MediaRecorder mediaRecorder;
  private VirtualDisplay virtualDisplay;
  /**
   * Overwritten by initRecorder on every start, so values passed to setConfig never reach the
   * recording.
   */
  private int width = 1280;
  private int height = 720;
  /**
   * Stays 1 unless setConfig changes it, and is passed to the virtual display as its density.
   */
  private int dpi = 1;
  /**
   * Volatile because the poll thread from startTimer reads it while other threads set it.
   */
  private volatile boolean running;
  private HandlerThread serviceThread;
  /**
   * Created without a looper argument, so it uses the looper of the thread that builds the
   * service, the main thread, and posted work runs there.
   */
  private Handler handler = new Handler();
  
  /**
   * Video bitrates in bits per second: 1,048,576, 2,097,152 and 3,145,728 for the three quality
   * types, with 32,768 for audio.
   */
  private static final int VIDEO_BIRATE_SD = 1024*1024;
  private static final int VIDEO_BIRATE_FD = 1024*1024*2;
  private static final int VIDEO_BIRATE_FHD = 1024*1024*3;
  private static final int AUDIO_BIRATE = 32*1024;
  private String fileName;
  
  public SimpleDateFormat mDateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  
  @Override
  public void onCreate() 
  {
    //把服务提升为前台服务
    super.onCreate();
    startForeground(200, NotifyService.notification(this));
      
    Log.d(TAG, "RecordService onCreate");
    serviceThread = new HandlerThread("service_thread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
    serviceThread.start();
    running = false;
    
  }

  @Override
  public IBinder onBind(Intent intent)
  { 
    Log.d(TAG, "RecordService onBind");  
    return new RecordBinder();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) 
  {
    Log.d(TAG, "RecordService onStartCommand");
    return Service.START_STICKY;
  }

  @Override
  public void onDestroy() 
  {
    super.onDestroy();
    stopForeground(true);
    Log.d(TAG, "RecordService onDestroy");
    stopRecord();
    serviceThread.quit();
    handler.post(new Runnable() {
      
      @Override
      public void run() {
        
        MyWindowManager.removeSmallWindow(getApplicationContext());
      }
    });
    
  }

  public void setMediaProject(MediaProjection project) {
    mediaProjection = project;
  }

  public boolean isRunning() {
    return running;
  }

  public void setConfig(int width, int height, int dpi) {
    this.width = width;
    this.height = height;
    this.dpi = dpi;
  }

  public boolean startRecord() {
    Log.d(TAG, "startRecord ");
    showFloatingBar();
    // The floating window is already shown before this check, so it stays visible even when false
    // is returned.
    if (mediaProjection == null || running) {
      return false;
    }
    // A fresh recorder is built for each recording because the previous one is released in
    // stopRecord.
    mediaRecorder = new MediaRecorder();
    
        // initRecorder sits outside the try, so an exception thrown while configuring reaches the
        // caller with the new recorder still unreleased.
        initRecorder();
        try
        {
          createVirtualDisplay();
          mediaRecorder.start();
        }
        catch(Exception e)
        {
          // Nothing records: what was made is released and false returned.
          e.printStackTrace();
          mediaRecorder.release();
          if (virtualDisplay != null) {
            virtualDisplay.release();
          }
          return false;
        }
        // The flag is set only after start succeeds, and before startTimer, whose loop exits as
        // soon as it reads false.
        running = true;
    
    startTimer();
    return true;
  }

  public void stopRecord() {
    Log.d(TAG, "stopRecord ");
    if (!running) {
      return;
    }
    running = false;
    // MediaRecorder.stop throws a RuntimeException when no valid data was recorded, for example
    // right after start; the catch then swaps in a new recorder so the release below has an object
    // to free.
    if (mediaRecorder != null)
    {
      
      try
      {
        mediaRecorder.stop();
      }
      catch(Exception e)
      {
        e.printStackTrace();
        mediaRecorder.release();
        mediaRecorder = new MediaRecorder();
      }
      mediaRecorder.release();
      mediaRecorder = null;
    }
    
    if (virtualDisplay != null) {
      virtualDisplay.release();
    }
    // Reached only after a successful startRecord, which required a non-null projection. A stopped
    // projection cannot be reused, so setMediaProject must supply a new one before the next start.
    mediaProjection.stop();
    
    Toast.makeText(this, "录制完成 保存地址:"+fileName, Toast.LENGTH_SHORT).show();
  }

  public String formatDateTime2(long time) {
    // A time of 0 yields "", which handleString turns into the bare prefix "SSL_".
    if (0 == time) {
      return "";
    }
    return mDateFormat2.format(new Date(time));
  }

  public class RecordBinder extends Binder {
    public RecordService getRecordService() {
      return RecordService.this;
    }
  }

  //创建浮窗
  public void showFloatingBar()
  {
    MyWindowManager.createSmallWindow(getApplicationContext());
  }

  private void createVirtualDisplay() {
    // Android 14 and later refuse a virtual display until a callback is registered.
    mediaProjection.registerCallback(new MediaProjection.Callback() {}, handler);
    virtualDisplay = mediaProjection.createVirtualDisplay("MainScreen", width, height, dpi,
        DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, mediaRecorder.getSurface(),
        null, null);
  }

  /**
   * MediaRecorder enforces this order: sources first, then the output format, then file, size,
   * encoders and rates, and prepare last.
   */
  private void initRecorder() {
    String name = handleString(formatDateTime2(System
        .currentTimeMillis())) + ".mp4";
  
    fileName = RecordConfig.getDefaultDirectory() + name;
    RecordConfig.setCurrentPath(fileName);
    if (RecordConfig.isAddAudio()) {
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    }
    mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
    
    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
    mediaRecorder.setOutputFile(fileName);
    
    // The SD type gives 640x480, and every other type gives 1280x720.
    if(RecordConfig.getVideoType() == RecordConfig.VIDEO_BIRATE_SD_TYPE)
    {
      width = 640;
      height= 480;
    }
    else 
    {
      width = 1280;
      height= 720;
    }
    
    String phoneModel = getAndroidDisplayVersion();
    // Compares the device model string; "MX4" is forced to 1280x720 even for the SD type.
    if(phoneModel.equals("MX4"))
    {
      width = 1280;
      height= 720;
    }
    
    // In portrait the dimensions swap, so 1280x720 is recorded as 720x1280.
    if (!RecordConfig.isPortrait()) {
        mediaRecorder.setVideoSize(width, height);
    }
    else {
        mediaRecorder.setVideoSize(height, width);
    }
    
    if (RecordConfig.isAddAudio()) 
    {
      mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB); // 音频
    }
    mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);//视频
    
    setDefinition(RecordConfig.getVideoType());
    
    // A failed prepare is only logged; getSurface in createVirtualDisplay then throws inside
    // startRecord's try, which releases everything and returns false.
    try {
        mediaRecorder.prepare();
    }catch (IOException e) {
        e.printStackTrace();
    }
  }


  private String handleString(String str) {
    // Strips the date separators, so a name in the pattern yyyy-MM-dd HH:mm:ss becomes
    // SSL_yyyyMMdd_HHmmss.
    return "SSL_"+str.replace(":", "").replace("-", "").replace(" ", "_");
  }
  
  /**
   * 设置清晰度
   *
   * @return void
   */
  private void setDefinition(int type) {
      if (mediaRecorder == null) {
          return;
      }

      // An unrecognised type sets no rates, which leaves the recorder's defaults in place.
      switch (type) {
          case RecordConfig.VIDEO_BIRATE_SD_TYPE:
              mediaRecorder.setAudioEncodingBitRate(AUDIO_BIRATE);
              mediaRecorder.setVideoEncodingBitRate(VIDEO_BIRATE_SD);
              mediaRecorder.setVideoFrameRate(15);
              break;
          case RecordConfig.VIDEO_BIRATE_FD_TYPE:
              mediaRecorder.setAudioEncodingBitRate(AUDIO_BIRATE);
              mediaRecorder.setVideoEncodingBitRate(VIDEO_BIRATE_FD);
              mediaRecorder.setVideoFrameRate(20);
              break;
          case RecordConfig.VIDEO_BIRATE_FHD_TYPE:
              mediaRecorder.setAudioEncodingBitRate(AUDIO_BIRATE);
              mediaRecorder.setVideoEncodingBitRate(VIDEO_BIRATE_FHD);
              mediaRecorder.setVideoFrameRate(25);
              break;
          default:
              break;
      }
  }
  
  public String getAndroidDisplayVersion() {        
      // Returns the device model name, not a version; initRecorder checks it against "MX4".
      return android.os.Build.MODEL;
  }
  
  /**
   * Only ends the recording; the service itself keeps running.
   */
  public void exitApp()
  {
    stopRecord();
  }
  
  private boolean hasEnoughSpace()
  {
    boolean isEnough = true;
        File sdcard_filedir = Environment.getExternalStorageDirectory();//得到sdcard的目录作为一个文件对象
        long usableSpace = sdcard_filedir.getUsableSpace();//获取文件目录对象剩余空间
        // The threshold is 5,242,880 bytes of usable space on external storage.
        if(usableSpace < 5*1024*1024)
        {
          //5M
          
          handler.post(new Runnable() {
            
            @Override
            public void run() {
              stopRecord();
              Toast.makeText(RecordService.this, "存储空间不足5M,已自动保存视频", Toast.LENGTH_SHORT).show();
            }
          });
          // Returning false ends the poll loop in startTimer.
          isEnough = false;
        }
        return isEnough;
  }
  
  // 启动计时器，检测内存是否充足
  private void startTimer()
  {
    // Polls free space once a second while recording; the thread ends when the recording stops, or
    // after the first check below 5 MiB, which stops the recording and posts one toast.
    new Thread(new Runnable() {
      @Override
      public void run() {
        while(running && hasEnoughSpace())
        {
          try
          {
            // An interrupt is only logged, and the loop goes on checking.
            Thread.sleep(1000);
          }
          catch (InterruptedException e)
          {
            e.printStackTrace();
          }
        }
      }
    }).start();
  }
  /**
   * Only delegates, so a rotation during recording changes neither the video size nor the
   * orientation.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }
}
