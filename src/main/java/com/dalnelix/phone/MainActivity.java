/*
 * Builds the screen in code as stacked cards in a scroll view and keeps no call state of its own.
 * Every button becomes a service intent through send or keepAlive, and the screen is redrawn only
 * from the state broadcasts that onState receives. Which card shows depends on one value, the
 * extension: showAccount hides the form and shows the dialer when it is non-empty. The bgStarted
 * and inCall flags are shared by showAccount, onState and signOut, so that the keep-alive gets
 * START once per sign-in and CALL_IDLE only when a call ends. In onCreate the receiver is
 * registered before any START is sent, so the first broadcast is caught.
 */
package com.dalnelix.phone;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The launcher screen: the sign-in form, then the dialer and the live call, driven by the STATE
 * broadcast of DalneLixSipService; every action is handed to that service as an intent, and
 * DalneLixBackgroundService follows sign-in and calls.
 */
public class MainActivity extends Activity {
  /**
   * Request code that onActivityResult checks, so only the ringtone picker's result is read.
   */
  static final int PICK_RINGTONE=7;
  /**
   * The palette for the whole screen. onState reuses red, blue and blueStrong to tint Mute and
   * Speaker by their state.
   */
  private final int background=Color.rgb(245,248,252), textColor=Color.rgb(16,32,51), soft=Color.rgb(99,117,138), green=Color.rgb(20,131,76), red=Color.rgb(209,61,61), blue=Color.rgb(31,122,224), blueStrong=Color.rgb(11,95,196);
  /**
   * These views are fields because onState and the click handlers change them after buildUi, and
   * the tests reach them directly.
   */
  EditText extField, passField, serverField, numberField; TextView statusText, extText, remoteText, timeText;
  LinearLayout signedOut, signedIn, callPanel, activeRow, incomingRow; Button signIn, call, hangup, mute, speaker, swap, answer, decline, ringtone, signOut;
  /**
   * bgStarted limits the keep-alive START to one per sign-in, and only signOut clears it. inCall
   * records whether the last broadcast had a live call, so CALL_IDLE goes out once, when a call
   * changes to no call.
   */
  private BroadcastReceiver receiver; private boolean bgStarted, inCall;
  /**
   * A saved account shows the signed-in screen at once and wakes the service with START, which
   * registers it again when needed.
   */
  @Override public void onCreate(Bundle savedInstanceState){ super.onCreate(savedInstanceState); buildUi(); registerStateReceiver(); askPermissions(); SharedPreferences sp=prefs(); String u=sp.getString("u",""); boolean saved=!u.isEmpty()&&!sp.getString("p","").isEmpty(); showAccount(saved?u:""); if(saved) send(DalneLixSipService.ACTION_START,null); }
  /**
   * All settings live in one private preferences file: the account read as u and p, the server as
   * domain and the tone as ringtone_uri.
   */
  private SharedPreferences prefs(){return getSharedPreferences("dalnelix",Context.MODE_PRIVATE);}
  /**
   * Converts dp to pixels, rounded to the nearest pixel. At density 2.0, dp(16) is 16*2+0.5=32.5,
   * cut to 32. At density 1.5, dp(15) is 22.5+0.5=23.
   */
  private int dp(int v){return (int)(v*getResources().getDisplayMetrics().density+.5f);}
  /**
   * The size is in sp, and the text is centred, like every label on this screen.
   */
  private TextView tv(String s,int sp,int c,int style){TextView v=new TextView(this);v.setText(s);v.setTextSize(sp);v.setTextColor(c);v.setTypeface(Typeface.DEFAULT,style);v.setGravity(Gravity.CENTER);return v;}
  /**
   * All buttons share one drawable and differ only in their tint list. This is why onState can
   * recolour a button by setting a new tint.
   */
  private Button btn(String s,int c,View.OnClickListener l){Button b=new Button(this);b.setText(s);b.setTextColor(Color.WHITE);b.setTextSize(17);b.setTypeface(Typeface.DEFAULT,Typeface.BOLD);b.setAllCaps(false);b.setBackgroundResource(R.drawable.dalnelix_button);b.setBackgroundTintList(ColorStateList.valueOf(c));b.setOnClickListener(l);return b;}
  private EditText field(String hint,int type){EditText e=new EditText(this);e.setHint(hint);e.setInputType(type);e.setTextColor(textColor);e.setHintTextColor(soft);e.setBackgroundResource(R.drawable.dalnelix_input);e.setPadding(dp(12),dp(10),dp(12),dp(10));e.setSingleLine(true);return e;}
  private LinearLayout panel(int orientation){LinearLayout l=new LinearLayout(this);l.setOrientation(orientation);l.setGravity(Gravity.CENTER);return l;}
  private LinearLayout card(){LinearLayout l=panel(LinearLayout.VERTICAL);l.setBackgroundResource(R.drawable.dalnelix_card);l.setPadding(dp(16),dp(16),dp(16),dp(16));return l;}
  /** Adds a view with full width (or an even share of a row) and a 10 dp gap below or beside it. */
  private void add(LinearLayout parent,View v){boolean row=parent.getOrientation()==LinearLayout.HORIZONTAL; LinearLayout.LayoutParams lp=row?new LinearLayout.LayoutParams(0,dp(52),1):new LinearLayout.LayoutParams(-1,-2); if(row)lp.setMargins(dp(4),0,dp(4),0); else lp.setMargins(0,0,0,dp(10)); parent.addView(v,lp);}
  /**
   * Every view is built once, in screen order, and kept in the fields. After this, only visibility
   * and text change.
   */
  private void buildUi(){ LinearLayout root=panel(LinearLayout.VERTICAL); root.setPadding(dp(20),dp(28),dp(20),dp(28)); ScrollView scroll=new ScrollView(this); scroll.setBackgroundColor(background); scroll.addView(root); setContentView(scroll);
    // The logo is a fixed 56 dp high with adjusted bounds, so it keeps its aspect ratio. Its 20 dp
    // bottom margin is set here because add would give only 10.
    ImageView logo=new ImageView(this); logo.setImageResource(R.drawable.dalnelix_logo_horizontal); logo.setAdjustViewBounds(true); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,dp(56)); lp.setMargins(0,0,0,dp(20)); root.addView(logo,lp);
    // "Signed out" stays until the first state broadcast replaces it.
    statusText=tv("Signed out",18,soft,Typeface.BOLD); add(root,statusText);
    signedOut=card(); add(root,signedOut);
    // The server field starts from the saved domain, or from the service's DOMAIN constant when
    // none is saved.
    extField=field("Extension",InputType.TYPE_CLASS_NUMBER); passField=field("Password",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); serverField=field("Server",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI); serverField.setText(prefs().getString("domain",DalneLixSipService.DOMAIN));
    signIn=btn("Sign in",blue,v->signIn()); for(View v:new View[]{extField,passField,serverField,signIn}) add(signedOut,v);
    signedIn=card(); add(root,signedIn);
    // Call sends whatever the field holds, including an empty string. The service answers an empty
    // number with its own status.
    extText=tv("",16,textColor,Typeface.BOLD); numberField=field("Number",InputType.TYPE_CLASS_PHONE); call=btn("Call",green,v->send(DalneLixSipService.ACTION_CALL,numberField.getText().toString()));
    for(View v:new View[]{extText,numberField,call}) add(signedIn,v);
    callPanel=card(); add(root,callPanel);
    remoteText=tv("",26,textColor,Typeface.BOLD); timeText=tv("00:00",18,soft,Typeface.NORMAL); add(callPanel,remoteText); add(callPanel,timeText);
    // Decline and Hang up send the same HANGUP action with no number.
    incomingRow=panel(LinearLayout.HORIZONTAL); add(callPanel,incomingRow); decline=btn("Decline",red,v->send(DalneLixSipService.ACTION_HANGUP,null)); answer=btn("Answer",green,v->send(DalneLixSipService.ACTION_ANSWER,null)); add(incomingRow,decline); add(incomingRow,answer);
    activeRow=panel(LinearLayout.HORIZONTAL); add(callPanel,activeRow); hangup=btn("Hang up",red,v->send(DalneLixSipService.ACTION_HANGUP,null)); mute=btn("Mute",blueStrong,v->send(DalneLixSipService.ACTION_MUTE,null)); speaker=btn("Speaker",blueStrong,v->send(DalneLixSipService.ACTION_SPEAKER,null));
    for(View v:new View[]{hangup,mute,speaker}) add(activeRow,v);
    // Swap sits alone below the rows. onState sets its label and visibility.
    swap=btn("Swap",blueStrong,v->send(DalneLixSipService.ACTION_SWAP,null)); add(callPanel,swap);
    ringtone=btn("Ringtone",blueStrong,v->pickRingtone()); signOut=btn("Sign out",soft,v->signOut()); add(root,ringtone); add(root,signOut);
    // The call card starts hidden. onState shows it only while a call is live or ringing.
    callPanel.setVisibility(View.GONE); }
  /**
   * The typed server is saved as "domain" before REGISTER, since the service reads it there; empty
   * fields are handed on as they are and the service registers nothing.
   */
  private void signIn(){ prefs().edit().putString("domain",serverField.getText().toString().trim()).apply(); Intent i=new Intent(this,DalneLixSipService.class); i.setAction(DalneLixSipService.ACTION_REGISTER); i.putExtra(DalneLixSipService.EXTRA_USER,extField.getText().toString()); i.putExtra(DalneLixSipService.EXTRA_PASS,passField.getText().toString()); startForegroundService(i); }
  /**
   * Stops both services, then clears both flags, so the next sign-in starts the keep-alive again
   * and no CALL_IDLE is left pending. showAccount("") returns to the form at once, without waiting
   * for a broadcast.
   */
  private void signOut(){ send(DalneLixSipService.ACTION_STOP,null); keepAlive(DalneLixBackgroundService.ACTION_STOP,null,null); bgStarted=false; inCall=false; showAccount(""); }
  /**
   * Every action is a foreground-service start, so the service is started if it is not running.
   * The number extra is attached only when one is given.
   */
  private void send(String action,String number){Intent i=new Intent(this,DalneLixSipService.class);i.setAction(action);if(number!=null)i.putExtra(DalneLixSipService.EXTRA_NUMBER,number);startForegroundService(i);}
  /**
   * caller and time travel together: a null caller leaves both out, as START, STOP and CALL_IDLE
   * send them.
   */
  private void keepAlive(String action,String caller,String time){Intent i=new Intent(this,DalneLixBackgroundService.class);i.setAction(action);if(caller!=null){i.putExtra("caller",caller);i.putExtra("time",time);}startForegroundService(i);}
  /** Shows the form without an extension, else the dialer; the keep-alive starts once per sign-in. */
  private void showAccount(String extension){ boolean in=!extension.isEmpty(); signedOut.setVisibility(in?View.GONE:View.VISIBLE); for(View v:new View[]{signedIn,ringtone,signOut}) v.setVisibility(in?View.VISIBLE:View.GONE); extText.setText("Extension "+extension); if(!in) callPanel.setVisibility(View.GONE); if(in&&!bgStarted){bgStarted=true; keepAlive(DalneLixBackgroundService.ACTION_START,null,null);} }
  /**
   * Applies one STATE broadcast: an incoming call shows Answer and Decline (a waiting caller is
   * named in the status), a live call shows its remote, mm:ss, Hang up, Mute and Speaker, and Swap
   * when a call is held. The keep-alive gets CALL_ACTIVE while a call is live and CALL_IDLE once
   * it ends.
   */
  void onState(Intent i){ String ext=i.getStringExtra("extension"), status=i.getStringExtra("status"); showAccount(ext==null?"":ext); statusText.setText(status); if(ext==null||ext.isEmpty()) return;
    // Missing extras read as false, so a broadcast with only the extension and status hides the
    // call card.
    boolean has=i.getBooleanExtra("hasCall",false), inc=i.getBooleanExtra("incoming",false), held=i.getBooleanExtra("hasHeldCall",false), muted=i.getBooleanExtra("muted",false), loud=i.getBooleanExtra("speaker",false);
    // seconds becomes mm:ss: 125 gives 02:05. Minutes are not wrapped at an hour, so 3725 gives
    // 62:05.
    String remote=i.getStringExtra("remote"), waiting=i.getStringExtra("incomingRemote"); long s=i.getLongExtra("seconds",0); String time=String.format(Locale.US,"%02d:%02d",s/60,s%60);
    // While one call is live and a different caller rings, the status names that caller: "Call
    // waiting" and 300 give "Call waiting: 300". When the ringing call is the one shown, no name
    // is added.
    if(inc&&has&&waiting!=null&&!waiting.equals(remote)) statusText.setText(status+": "+waiting);
    // During ringing alone, has is false, so the large line shows the waiting caller instead of
    // the remote.
    callPanel.setVisibility(has||inc?View.VISIBLE:View.GONE); remoteText.setText(has?remote:waiting); timeText.setText(time);
    // During call waiting both flags are set, and the incoming row takes precedence, so only
    // Answer and Decline show.
    incomingRow.setVisibility(inc?View.VISIBLE:View.GONE); activeRow.setVisibility(has&&!inc?View.VISIBLE:View.GONE);
    // The labels and tints follow the service's mute and speaker flags, so the button shows the
    // state even after a tap that failed.
    mute.setText(muted?"Muted":"Mute"); mute.setBackgroundTintList(ColorStateList.valueOf(muted?red:blueStrong)); speaker.setText(loud?"Speaker on":"Speaker"); speaker.setBackgroundTintList(ColorStateList.valueOf(loud?blue:blueStrong));
    swap.setVisibility(held?View.VISIBLE:View.GONE); swap.setText("Swap with "+i.getStringExtra("heldRemote"));
    // CALL_ACTIVE is sent on every broadcast with a live call, carrying the current mm:ss.
    // CALL_IDLE is sent once, on the first broadcast without a call after one.
    if(has) keepAlive(DalneLixBackgroundService.ACTION_CALL_ACTIVE,remote,time); else if(inCall) keepAlive(DalneLixBackgroundService.ACTION_CALL_IDLE,null,null); inCall=has; }
  /**
   * The saved ringtone is passed as the current choice so the picker opens on it. With none saved,
   * no existing URI is passed.
   */
  private void pickRingtone(){ Intent i=new Intent(RingtoneManager.ACTION_RINGTONE_PICKER); i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_RINGTONE); String cur=prefs().getString("ringtone_uri",""); if(!cur.isEmpty()) i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,Uri.parse(cur)); startActivityForResult(i,PICK_RINGTONE); }
  /** A picked ringtone is saved as "ringtone_uri", then APPLY_SETTINGS rebuilds the call channel with it. */
  @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){ super.onActivityResult(requestCode,resultCode,data); if(requestCode!=PICK_RINGTONE||resultCode!=RESULT_OK||data==null)return; Uri u=data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI); if(u==null)return; prefs().edit().putString("ringtone_uri",u.toString()).apply(); send(DalneLixSipService.ACTION_APPLY_SETTINGS,null); }
  /**
   * RECORD_AUDIO is always on the list, and POST_NOTIFICATIONS is added from API 33. Permissions
   * already granted are removed, and nothing is requested when none remain.
   */
  private void askPermissions(){ List<String> need=new ArrayList<>(); need.add(Manifest.permission.RECORD_AUDIO); if(Build.VERSION.SDK_INT>=33) need.add(Manifest.permission.POST_NOTIFICATIONS); need.removeIf(p->checkSelfPermission(p)==PackageManager.PERMISSION_GRANTED); if(!need.isEmpty()) requestPermissions(need.toArray(new String[0]),1); }
  /**
   * The receiver checks the action again before handing the intent to onState on the main thread.
   * From API 33 it is registered as not exported, so broadcasts from other apps do not reach it.
   */
  private void registerStateReceiver(){receiver=new BroadcastReceiver(){@Override public void onReceive(Context context,Intent intent){ if(DalneLixSipService.ACTION_STATE.equals(intent.getAction())) onState(intent); }}; IntentFilter f=new IntentFilter(DalneLixSipService.ACTION_STATE); if(Build.VERSION.SDK_INT>=33) registerReceiver(receiver,f,Context.RECEIVER_NOT_EXPORTED); else registerReceiver(receiver,f);}
  /**
   * A failure to unregister is swallowed so that super.onDestroy still runs.
   */
  @Override protected void onDestroy(){try{if(receiver!=null)unregisterReceiver(receiver);}catch(Throwable ignored){} super.onDestroy();}
}
