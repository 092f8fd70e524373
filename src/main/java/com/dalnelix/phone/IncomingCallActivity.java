/*
 * Builds the incoming-call screen in code, with no layout resource, and sets window flags so it
 * shows and wakes the screen over the lock screen. The caller label starts from the "caller"
 * extra. After that, state broadcasts from DalneLixSipService update it and close the screen once
 * no call remains. Accept and Decline send answer or hangup actions and then finish. The state
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.dalnelix.phone;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Full-screen incoming-call prompt that can appear over the lock screen; Accept or Decline are
 * forwarded to DalneLixSipService as intents.
 */
public class IncomingCallActivity extends Activity {
  private final int background=Color.rgb(245,248,252), textColor=Color.rgb(16,32,51), soft=Color.rgb(99,117,138), green=Color.rgb(20,131,76), red=Color.rgb(209,61,61), blue=Color.rgb(31,122,224), blueStrong=Color.rgb(11,95,196), border=Color.rgb(216,226,239);
  /**
   * callerText is assigned only in buildUi. Both the receiver and onCreate write to it, so buildUi
   * must run first.
   */
  private TextView callerText; private BroadcastReceiver receiver;
  /**
   * The order matters here, because registerStateReceiver and the caller extra both touch
   * callerText, which buildUi creates.
   */
  @Override public void onCreate(Bundle savedInstanceState){ super.onCreate(savedInstanceState); makeFullScreenOnLock(); buildUi(); registerStateReceiver(); String c = getIntent()==null?null:getIntent().getStringExtra("caller"); if(c!=null && !c.isEmpty()) callerText.setText(c); }
  /**
   * The window flags cover older releases, and the setShowWhenLocked and setTurnScreenOn calls
   * cover API 27 and up. On releases without requestDismissKeyguard, the resulting error is caught
   * along with any other failure.
   */
  private void makeFullScreenOnLock(){ try { getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD); if(Build.VERSION.SDK_INT>=27){ setShowWhenLocked(true); setTurnScreenOn(true);} KeyguardManager km=(KeyguardManager)getSystemService(KEYGUARD_SERVICE); if(km!=null) km.requestDismissKeyguard(this,null); } catch(Throwable ignored){} }
  /**
   * Converts dp to pixels with rounding. For example, 10 dp at density 2.75 gives 27.5 + 0.5,
   * truncated to 28 px.
   */
  private int dp(int v){return (int)(v*getResources().getDisplayMetrics().density+.5f);} 
  private TextView tv(String s,int sp,int c,int style){TextView v=new TextView(this);v.setText(s);v.setTextSize(sp);v.setTextColor(c);v.setTypeface(Typeface.DEFAULT,style);v.setGravity(Gravity.CENTER);return v;} private GradientDrawable bg(int c,int r){GradientDrawable d=new GradientDrawable();d.setColor(c);d.setCornerRadius(dp(r));return d;}
  private GradientDrawable grad(){GradientDrawable d=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{blue,blueStrong});d.setCornerRadius(dp(10));return d;}
  private GradientDrawable stroke(int fill,int r){GradientDrawable d=bg(fill,r);d.setStroke(dp(1),border);return d;}
  private Button btn(String s,int c){Button b=new Button(this);b.setText(s);b.setTextColor(Color.WHITE);b.setTextSize(18);b.setTypeface(Typeface.DEFAULT,Typeface.BOLD);b.setAllCaps(false);b.setBackground(bg(c,10));return b;}
  /**
   * -1 and -2 in the layout params below are MATCH_PARENT and WRAP_CONTENT.
   */
  private void buildUi(){ LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER); root.setPadding(dp(22),dp(40),dp(22),dp(34)); root.setBackgroundColor(background); setContentView(root);
    TextView logo=tv("NOVA DIAL",28,blue,Typeface.BOLD); logo.setLetterSpacing(.08f); root.addView(logo,new LinearLayout.LayoutParams(-1,-2));
    TextView label=tv("Incoming call",20,soft,Typeface.BOLD); LinearLayout.LayoutParams lp1=new LinearLayout.LayoutParams(-1,-2); lp1.setMargins(0,dp(36),0,dp(10)); root.addView(label,lp1);
    callerText=tv("NOVA DIAL Call",38,textColor,Typeface.BOLD); callerText.setPadding(dp(12),dp(18),dp(12),dp(18)); callerText.setBackground(stroke(Color.WHITE,10)); LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(-1,-2); cp.setMargins(0,0,0,dp(40)); root.addView(callerText,cp);
    LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER); root.addView(row,new LinearLayout.LayoutParams(-1,-2));
    Button decline=btn("Decline",red), accept=btn("Accept",green);
    // Zero width with weight 1 splits the row into two equal buttons, and the 10 dp inner margins
    // add up to a 20 dp gap.
    LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(0,dp(72),1); bp.setMargins(0,0,dp(10),0); row.addView(decline,bp); LinearLayout.LayoutParams bp2=new LinearLayout.LayoutParams(0,dp(72),1); bp2.setMargins(dp(10),0,0,0); row.addView(accept,bp2);
    TextView hint=tv("Swipe/Unlock is not needed. Tap Accept or Decline.",13,soft,Typeface.NORMAL); LinearLayout.LayoutParams hp=new LinearLayout.LayoutParams(-1,-2); hp.setMargins(0,dp(28),0,0); root.addView(hint,hp);
    // Each button closes the screen right after sending its action, without waiting for a state
    // broadcast.
    accept.setOnClickListener(v->{send(DalneLixSipService.ACTION_ANSWER); finish();}); decline.setOnClickListener(v->{send(DalneLixSipService.ACTION_HANGUP); finish();}); }
  private void send(String action){Intent i=new Intent(this,DalneLixSipService.class);i.setAction(action);startForegroundService(i);} 
  /**
   * The caller name prefers "incomingRemote" and falls back to "remote". The screen closes when a
   * state has neither "incoming" nor "hasCall". On API 33 and up the receiver must declare its
   * export status, and here it is registered as not exported.
   */
  private void registerStateReceiver(){receiver=new BroadcastReceiver(){@Override public void onReceive(Context context, Intent intent){ if(!DalneLixSipService.ACTION_STATE.equals(intent.getAction()))return; String remote=intent.getStringExtra("incomingRemote"); if(remote==null||remote.isEmpty()) remote=intent.getStringExtra("remote"); if(remote!=null&&!remote.isEmpty()) callerText.setText(remote); boolean inc=intent.getBooleanExtra("incoming",false), has=intent.getBooleanExtra("hasCall",false); if(!inc&&!has) finish(); }}; IntentFilter f=new IntentFilter(DalneLixSipService.ACTION_STATE); if(Build.VERSION.SDK_INT>=33) registerReceiver(receiver,f,Context.RECEIVER_NOT_EXPORTED); else registerReceiver(receiver,f);} 
  /**
   * The unregister sits in a try, so a failure there is swallowed and super.onDestroy still runs.
   */
  @Override protected void onDestroy(){try{if(receiver!=null)unregisterReceiver(receiver);}catch(Throwable ignored){} super.onDestroy();}}
