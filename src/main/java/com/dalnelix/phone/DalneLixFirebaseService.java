/*
 * Connects push messaging to the SIP service and to the server's device registry. A new token is
 * saved under "fcm" and posted to the server. Every incoming push starts DalneLixSipService
 * flagged as from-push. It then asks the service to register again if credentials are stored, and
 * re-sends the saved token. The credentials come from the same "dalnelix" preferences the boot
 * receiver reads.
 */
package com.dalnelix.phone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class DalneLixFirebaseService extends FirebaseMessagingService {
  private static final String API="https://api.novadial.example";
  @Override public void onNewToken(String token){
    // The token is kept so each later push can send it to the server again.
    getSharedPreferences("dalnelix",Context.MODE_PRIVATE).edit().putString("fcm",token).apply();
    registerTokenWithServer(token);
  }
  @Override public void onMessageReceived(RemoteMessage msg){
    SharedPreferences sp=getSharedPreferences("dalnelix",Context.MODE_PRIVATE);
    Intent i=new Intent(this,DalneLixSipService.class); i.setAction(DalneLixSipService.ACTION_START); i.putExtra(DalneLixSipService.EXTRA_FROM_PUSH,true);
    startForegroundService(i);
    String u=sp.getString("u",""), p=sp.getString("p","");
    // The register request is sent only when both user and password are stored, the same rule the
    // boot receiver uses.
    if(!u.isEmpty()&&!p.isEmpty()){ Intent r=new Intent(this,DalneLixSipService.class); r.setAction(DalneLixSipService.ACTION_REGISTER); r.putExtra(DalneLixSipService.EXTRA_USER,u); r.putExtra(DalneLixSipService.EXTRA_PASS,p); startForegroundService(r); }
    String fcm=sp.getString("fcm",""); if(!fcm.isEmpty()) registerTokenWithServer(fcm);
  }
  private void registerTokenWithServer(String fcm){
    try{
      SharedPreferences sp=getSharedPreferences("dalnelix",Context.MODE_PRIVATE);
      // The extension comes from "e", or from the login "u" when "e" is absent. "t" holds the
      // bearer token for the request.
      String token=sp.getString("t",""), ext=sp.getString("e",sp.getString("u",""));
      // All four values must be non-empty, or no request is made.
      if(fcm==null||fcm.isEmpty()||token.isEmpty()||ext.isEmpty())return;
      // The POST runs on its own thread so the network call stays off the caller's thread. It uses
      // 8-second connect and read timeouts. The response stream is opened only to finish the
      // exchange and is then closed. Any exception is swallowed, so registration is best-effort.
      new Thread(()->{HttpURLConnection c=null; try{ JSONObject b=new JSONObject(); b.put("extension",ext); b.put("push_token",fcm); b.put("platform","android"); b.put("device_name", Build.MANUFACTURER+" "+Build.MODEL); b.put("app_version","4.1.16"); byte[] data=b.toString().getBytes("UTF-8"); c=(HttpURLConnection)new URL(API+"/api/mobile/devices/register").openConnection(); c.setRequestMethod("POST"); c.setConnectTimeout(8000); c.setReadTimeout(8000); c.setDoOutput(true); c.setRequestProperty("Content-Type","application/json"); c.setRequestProperty("Authorization","Bearer "+token); try(OutputStream os=c.getOutputStream()){ os.write(data); } try{c.getInputStream().close();}catch(Exception ignored){} }catch(Exception ignored){}finally{ if(c!=null)c.disconnect(); } }).start();
    }catch(Throwable ignored){}
  }
}
