/*
 * Keeps the app's process alive for calls by holding a partial wake lock and a high-performance
 * Wi-Fi lock while running as a foreground service with an ongoing notification. The incoming
 * intent's action picks the mode. Start and idle show the low-priority status notification as
 * foreground id 44. Call-active puts a call notification on id 44 and also posts it as id 46,
 * which idle later cancels. Stop releases both locks and ends the service, and onDestroy releases
 * them again. onCreate creates both notification channels before any startForeground call posts to
 * them.
 */
package com.dalnelix.phone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;

public class DalneLixBackgroundService extends Service {
  public static final String ACTION_START="com.dalnelix.phone.START_BG";
  public static final String ACTION_STOP="com.dalnelix.phone.STOP_BG";
  public static final String ACTION_CALL_ACTIVE="com.dalnelix.phone.CALL_ACTIVE";
  public static final String ACTION_CALL_IDLE="com.dalnelix.phone.CALL_IDLE";
  /**
   * These channel ids must match the ids created in createChannels and the ids passed to the two
   * notification builders.
   */
  public static final String CHANNEL_STATUS="dalnelix_status";
  public static final String CHANNEL_CALLS="dalnelix_calls";
  /**
   * Both locks are created lazily on first use and kept for the service's lifetime. They are not
   * reference counted, so one release frees each lock however many times it was acquired.
   */
  private PowerManager.WakeLock wakeLock; private WifiManager.WifiLock wifiLock;
  @Override public void onCreate(){super.onCreate();createChannels();}
  private void acquireLocks(){
    // The wake lock times out after 6*60*60*1000 = 21,600,000 ms (six hours) even if it is never
    // released. The isHeld check skips a second acquire while the lock is still active.
    try{if(wakeLock==null){PowerManager pm=(PowerManager)getSystemService(POWER_SERVICE); if(pm!=null){wakeLock=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"NOVA DIAL:CallKeepAlive"); wakeLock.setReferenceCounted(false);}} if(wakeLock!=null&&!wakeLock.isHeld())wakeLock.acquire(6*60*60*1000L);}catch(Throwable ignored){}
    // The Wi-Fi lock has no timeout and stays held until releaseLocks runs. Each lock sits in its
    // own try, so a failure with one still lets the other be acquired.
    try{if(wifiLock==null){WifiManager wm=(WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE); if(wm!=null){wifiLock=wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,"NOVA DIAL:WifiKeepAlive"); wifiLock.setReferenceCounted(false);}} if(wifiLock!=null&&!wifiLock.isHeld())wifiLock.acquire();}catch(Throwable ignored){}
  }
  /**
   * Each release also has its own try, so an error freeing the wake lock does not leave the Wi-Fi
   * lock held.
   */
  private void releaseLocks(){try{if(wakeLock!=null&&wakeLock.isHeld())wakeLock.release();}catch(Throwable ignored){}try{if(wifiLock!=null&&wifiLock.isHeld())wifiLock.release();}catch(Throwable ignored){}}
  @Override public int onStartCommand(Intent intent,int flags,int startId){
    // When the system restarts a START_STICKY service it passes a null intent, which is treated as
    // a start.
    String action=intent==null?ACTION_START:intent.getAction();
    // START_NOT_STICKY keeps the system from recreating the service after an explicit stop.
    if(ACTION_STOP.equals(action)){releaseLocks();stopForeground(true);stopSelf();return START_NOT_STICKY;}
    // Idle removes the separate call notification (46) and turns the foreground notification (44)
    // back into the status text, keeping the locks held.
    if(ACTION_CALL_IDLE.equals(action)){try{NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE); if(nm!=null)nm.cancel(46);}catch(Exception ignored){}acquireLocks();try{startForeground(44,statusNotification("NOVA DIAL registered","Background keep-alive active"));}catch(Exception ignored){}return START_STICKY;}
    // Missing extras fall back to defaults, so an intent without "caller" or "time" shows "Current
    // call • Active". The same notification object serves as the foreground one and the extra id
    // 46.
    if(ACTION_CALL_ACTIVE.equals(action)){acquireLocks();String caller=intent==null?"Current call":intent.getStringExtra("caller"); String time=intent==null?"Active":intent.getStringExtra("time"); try{Notification n=callNotification(caller==null?"Current call":caller,time==null?"Active":time); startForeground(44,n); NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE); if(nm!=null)nm.notify(46,n);}catch(Exception ignored){}return START_STICKY;}
    // Start, a null action or any unrecognised action all land here and show the status
    // notification.
    acquireLocks(); try{startForeground(44,statusNotification("NOVA DIAL registered","Background keep-alive active"));}catch(Exception ignored){}
    return START_STICKY;
  }
  /**
   * Request code 20, unlike the 10 used for status, keeps the two PendingIntents to MainActivity
   * separate. An empty caller string also falls back to "Current call".
   */
  private Notification callNotification(String caller,String time){Intent open=new Intent(this,MainActivity.class);open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);PendingIntent pi=PendingIntent.getActivity(this,20,open,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);Notification.Builder b=new Notification.Builder(this,CHANNEL_CALLS);b.setSmallIcon(android.R.drawable.stat_sys_phone_call).setContentTitle("NOVA DIAL ongoing call").setContentText((caller==null||caller.isEmpty()?"Current call":caller)+" • "+(time==null?"Active":time)).setContentIntent(pi).setOngoing(true).setShowWhen(false).setPriority(Notification.PRIORITY_MAX).setCategory(Notification.CATEGORY_CALL);b.setColor(Color.rgb(124,58,237)); return b.build();}
  private Notification statusNotification(String title,String body){Intent open=new Intent(this,MainActivity.class);open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);PendingIntent pi=PendingIntent.getActivity(this,10,open,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);Notification.Builder b=new Notification.Builder(this,CHANNEL_STATUS);b.setSmallIcon(android.R.drawable.stat_sys_phone_call).setContentTitle(title).setContentText(body).setContentIntent(pi).setOngoing(true).setShowWhen(false); b.setColor(Color.rgb(6,182,212)); return b.build();}
  /**
   * Status uses low importance so it stays quiet. Calls use high importance with vibration and
   * full lock-screen visibility. On Android, a channel's importance cannot be changed by the app
   * once the channel has been created.
   */
  private void createChannels(){NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);if(nm==null)return;NotificationChannel cs=new NotificationChannel(CHANNEL_STATUS,"NOVA DIAL Background",NotificationManager.IMPORTANCE_LOW);cs.setDescription("Keeps NOVA DIAL active for calls");nm.createNotificationChannel(cs);NotificationChannel cc=new NotificationChannel(CHANNEL_CALLS,"NOVA DIAL Incoming Calls",NotificationManager.IMPORTANCE_HIGH);cc.setDescription("Incoming NOVA DIAL call alerts");cc.enableVibration(true);cc.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);nm.createNotificationChannel(cc);}
  @Override public void onDestroy(){releaseLocks();super.onDestroy();}
  /**
   * Returns null because the service is only started, never bound.
   */
  @Override public IBinder onBind(Intent intent){return null;}
}
