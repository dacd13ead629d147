package com.melnoza.sdk.task;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

public class NotifyService  extends Service
{
  private final static String TAG = "NotifyService";
  
  @Override
  public void onCreate() 
  {
    //把服务提升为前台服务
    super.onCreate();
    // The foreground notification id must be nonzero; RecordService uses the same id 200.
    startForeground(200, new Notification());
      
    Log.d(TAG, "RecordService onCreate");
    HandlerThread serviceThread = new HandlerThread("service_thread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
    serviceThread.start();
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
    // START_STICKY asks the system to recreate the service after it is killed, calling this again
    // with a null intent.
    return Service.START_STICKY;
  }

  @Override
  public void onDestroy() 
  {
    super.onDestroy();
    stopForeground(true);
    Log.d(TAG, "RecordService onDestroy");
    
  }

  public class RecordBinder extends Binder
  {
    public NotifyService getRecordService() {
      return NotifyService.this;
    }
  }
}
