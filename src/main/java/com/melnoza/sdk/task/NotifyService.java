/*
 * A bound foreground service that posts the shared low-importance notification under id 200 as it
 * is created, and runs a background-priority HandlerThread from creation until destruction.
 * Clients bind and reach the service instance through RecordBinder. Start requests only log and
 * return START_STICKY.
 */
package com.melnoza.sdk.task;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

public class NotifyService  extends Service
{
  private final static String TAG = "NotifyService";
  private HandlerThread serviceThread;
  
  @Override
  public void onCreate() 
  {
    //把服务提升为前台服务
    super.onCreate();
    // The service is promoted to the foreground before anything else runs in onCreate, so it
    // already counts as a foreground service when binding begins.
    startForeground(200, notification(this));
      
    Log.d(TAG, "RecordService onCreate");
    serviceThread = new HandlerThread("service_thread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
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
    // START_STICKY asks the system to re-create the service after killing it, redelivering a null
    // intent.
    return Service.START_STICKY;
  }

  @Override
  public void onDestroy() 
  {
    super.onDestroy();
    stopForeground(true);
    Log.d(TAG, "RecordService onDestroy");
    // quit stops the thread's looper, and any messages still queued on it are dropped.
    serviceThread.quit();
  }

  // The foreground notification of both services: Android 8 and later refuse one without a small
  // icon and a channel.
  static Notification notification(Context context) {
    Notification.Builder builder = new Notification.Builder(context).setSmallIcon(android.R.drawable.presence_video_online);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Creating channel "record" again on every call leaves an existing channel's user-changed
      // settings as they are.
      context.getSystemService(NotificationManager.class).createNotificationChannel(
          new NotificationChannel("record", "录屏", NotificationManager.IMPORTANCE_LOW));
      builder.setChannelId("record");
    }
    return builder.build();
  }

  /**
   * A plain Binder hands back the live object, so getRecordService works only for clients in the
   * same process.
   */
  public class RecordBinder extends Binder
  {
    public NotifyService getRecordService() {
      return NotifyService.this;
    }
  }
}
