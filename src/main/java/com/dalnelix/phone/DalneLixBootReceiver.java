/*
 * Restarts SIP registration when a broadcast arrives, reading the saved "u" and "p" credentials
 * from the "dalnelix" preferences. It passes them to DalneLixSipService as a foreground-service
 * register request.
 */
package com.dalnelix.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class DalneLixBootReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent){
    try{
      SharedPreferences sp=context.getSharedPreferences("dalnelix",Context.MODE_PRIVATE);
      String u=sp.getString("u",""), p=sp.getString("p","");
      // If either credential is missing, nothing is started.
      if(u.isEmpty()||p.isEmpty()) return;
      Intent s=new Intent(context,DalneLixSipService.class);
      s.setAction(DalneLixSipService.ACTION_REGISTER);
      s.putExtra(DalneLixSipService.EXTRA_USER,u);
      s.putExtra(DalneLixSipService.EXTRA_PASS,p);
      context.startForegroundService(s);
    }catch(Throwable ignored){}
  }
}
