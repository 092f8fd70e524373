/*
 * Runs a sticky foreground Android service that owns one Linphone Core, registers a single SIP
 * account over TCP, and places, answers, holds, swaps and ends up to two calls. Other components
 * drive it by sending intents carrying the ACTION_* strings to onStartCommand, and they learn its
 * state from the package-local ACTION_STATE broadcast that broadcastState sends after each command
 * and call or registration event. Core callbacks feed handleRegistration and handleCall, which
 * update the shared fields (activeCall, heldCall, waitingCall, the remote names, the flags and
 * status) and then rebuild the one foreground notification. A ten-second health loop and short
 * post-call retries keep the account registered, while wake, Wi-Fi and proximity locks and the
 * audio mode follow call state. Credentials persist in private preferences and are wiped by the
 * stop action.
 */
package com.dalnelix.phone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import org.linphone.core.Account;
import org.linphone.core.AccountParams;
import org.linphone.core.Address;
import org.linphone.core.AudioDevice;
import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.MediaDirection;
import org.linphone.core.MediaEncryption;
import org.linphone.core.PayloadType;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.linphone.core.TransportType;

public class DalneLixSipService extends Service {
    /**
     * Fallback SIP domain, used by register whenever the saved "domain" preference is missing or
     * blank after trimming.
     */
    public static final String DOMAIN = "voice.example";
    /**
     * Commands accepted by onStartCommand; an intent with no action is treated as ACTION_START,
     * and an unrecognised action falls into the same default branch. ACTION_STATE is the outgoing
     * broadcast, not a command.
     */
    public static final String ACTION_START = "com.dalnelix.phone.START";
    public static final String ACTION_STOP = "com.dalnelix.phone.STOP";
    public static final String ACTION_REGISTER = "com.dalnelix.phone.REGISTER";
    public static final String ACTION_CALL = "com.dalnelix.phone.CALL";
    public static final String ACTION_ANSWER = "com.dalnelix.phone.ANSWER";
    public static final String ACTION_HANGUP = "com.dalnelix.phone.HANGUP";
    public static final String ACTION_MUTE = "com.dalnelix.phone.MUTE";
    public static final String ACTION_SPEAKER = "com.dalnelix.phone.SPEAKER";
    public static final String ACTION_SWAP = "com.dalnelix.phone.SWAP";
    public static final String ACTION_APPLY_SETTINGS = "com.dalnelix.phone.APPLY_SETTINGS";
    public static final String ACTION_STATE = "com.dalnelix.phone.STATE";
    /**
     * Extras read by onStartCommand: user and pass only for ACTION_REGISTER, number only for
     * ACTION_CALL.
     */
    public static final String EXTRA_USER = "user";
    public static final String EXTRA_PASS = "pass";
    public static final String EXTRA_NUMBER = "number";
    public static final String EXTRA_FROM_PUSH = "from_push";

    /**
     * Every notification here (status, call and incoming) is posted under this one id through
     * startForeground, so each replaces the last; clearIncomingNotification cancels this same id.
     */
    private static final int NOTIF_ID = 44;
    /**
     * CH_CALL is only a prefix: callChannelId appends a hash of the ringtone URI, so each ringtone
     * choice gets its own channel, because a channel's sound cannot be changed after it is
     * created.
     */
    private static final String CH_STATUS = "dalnelix_v4_status";
    private static final String CH_CALL = "dalnelix_v5_fullscreen_calls";

    /**
     * Created lazily by ensureCore and kept for the service's lifetime; account is the single
     * account built by register and replaced each time register runs again.
     */
    private Core core;
    private Account account;
    private CoreListenerStub listener;
    private String domain = DOMAIN;
    /**
     * Runs health, ticker, the delayed accept in answer and the post-call recovery retries, all on
     * the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock proximityLock;

    /**
     * Loaded from preference keys "u" and "p"; empty means logged out. The health loop, recovery,
     * onTaskRemoved and restartSelfIfLoggedIn all require both to be non-empty before acting.
     */
    private String extension = "";
    private String sipPassword = "";
    /**
     * status is free text for the UI; remote names the call in activeCall, while heldRemote and
     * waitingRemote name the held and waiting calls and are empty when those slots are empty.
     */
    private String status = "Starting";
    private String remote = "Unknown";
    private String heldRemote = "";
    private String waitingRemote = "";
    /**
     * registered is kept optimistic: handleRegistration holds it true through short drops and
     * refreshes, and call events and recovery set it true directly.
     */
    private boolean registered = false;
    /**
     * incoming is true while a call rings, whether it is the first call or a waiting one;
     * answering blocks duplicate ANSWER commands while an accept is pending.
     */
    private boolean incoming = false;
    private boolean answering = false;
    private boolean muted = false;
    private boolean speaker = false;

    /**
     * Three call slots: activeCall is the call in focus (ringing, dialling or talking), heldCall
     * is one paused by answer or swap, and waitingCall is a second incoming call that arrived
     * while activeCall was live.
     */
    private Call activeCall;
    private Call heldCall;
    private Call waitingCall;
    /**
     * Epoch milliseconds at which media first ran; 0 means not yet connected and gives 0 seconds
     * in the broadcast and 00:00 in the notification. heldCallStartedAt carries the value across a
     * hold so the timer keeps counting from the original start.
     */
    private long callStartedAt = 0;
    private long heldCallStartedAt = 0;
    /**
     * lastOkAt anchors the grace windows in handleRegistration; lastRegisterAttempt limits the
     * health loop to one ensureRegistered per 60 s while unregistered; lastPeriodicRefresh spaces
     * forced refreshes 240 s apart.
     */
    private long lastOkAt = 0;
    private long lastRegisterAttempt = 0;
    private long lastPeriodicRefresh = 0;

    /**
     * While activeCall is live, sends state and rebuilds the call notification every second so the
     * timer advances; once hasCall turns false it does not re-post itself and the chain ends.
     * Callers remove it before posting so only one chain runs.
     */
    private final Runnable ticker = new Runnable() { @Override public void run() { broadcastState(); if (hasCall()) { startForeground(NOTIF_ID, callNotification()); handler.postDelayed(this, 1000); }}};
    /**
     * Runs every 10 s from onCreate until logoutAndStop or onDestroy removes it. It reasserts
     * network reachability and the locks, iterates the core once more, and only does registration
     * upkeep when there is no call and credentials are saved.
     */
    private final Runnable health = new Runnable() { @Override public void run() {
        try {
            ensureCore();
            acquireLocks();
            if (core != null) {
                core.enterForeground();
                core.setNetworkReachable(true);
                core.setSipNetworkReachable(true);
                core.setMediaNetworkReachable(true);
                try { core.iterate(); } catch (Throwable ignored) {}

                long now = System.currentTimeMillis();
                // Registration upkeep is skipped during a call so a re-register does not disturb
                // live signalling.
                if (!hasCall() && !extension.isEmpty() && !sipPassword.isEmpty()) {
                    // Because the check runs every 10 s, an unregistered account is retried on the
                    // first tick after 60 s has passed, so roughly every 60 to 70 s. For example,
                    // with the last attempt at t=0, ticks at 10, 20 … 60 s fail the strict test
                    // and the tick at 70 s retries.
                    if (!registered && now - lastRegisterAttempt > 60000L) {
                        lastRegisterAttempt = now;
                        try { core.ensureRegistered(); } catch (Throwable ignored) {}
                    }
                    // Periodically tell linphone to refresh its SIP registration.
                    if (registered && now - lastPeriodicRefresh > 240000L) {
                        // Stamped before the calls, so a refresh that throws still waits the full
                        // 240 s before the next try. That interval is shorter than the 300 s
                        // expiry that register requests.
                        lastPeriodicRefresh = now;
                        try { if (account != null) account.refreshRegister(); } catch (Throwable ignored) {}
                        try { core.refreshRegisters(); } catch (Throwable ignored) {}
                        try { core.ensureRegistered(); } catch (Throwable ignored) {}
                        // Not done while ringing, because the incoming notification shares the
                        // same id and would be replaced.
                        if (!incoming) startForeground(NOTIF_ID, statusNotification("ACME VOICE", "Available"));
                    }
                }
            }
        } catch (Throwable ignored) {}
        // Kept outside the try, so a failing tick still broadcasts and reschedules, and the loop
        // never stops on an exception.
        broadcastState();
        handler.postDelayed(this, 10000);
    }};

    @Override public void onCreate() {
        super.onCreate();
        // Chains the crash handler: the throwable is stored through saveCrash first, then passed
        // to the previous handler, so the platform's normal crash handling still runs.
        Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { saveCrash(e); if (platform != null) platform.uncaughtException(t, e); });
        // The channels must exist before startForeground posts on CH_STATUS; a service started
        // with startForegroundService must also call startForeground promptly, which happens here.
        createChannels();
        loadSaved();
        ensureCore();
        acquireLocks();
        startForeground(NOTIF_ID, statusNotification("ACME VOICE", "Phone service running"));
        // Removing before posting guarantees a single health chain.
        handler.removeCallbacks(health);
        handler.post(health);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Reads credentials again on every command; when the preferences are empty, the current
        // field values are kept as the defaults.
        ensureCore();
        loadSaved();
        // A sticky restart delivers a null intent, which is handled like ACTION_START.
        String action = intent != null && intent.getAction() != null ? intent.getAction() : ACTION_START;
        try {
            // The stop action returns NOT_STICKY so the system does not recreate the service after
            // stopSelf; every other path returns START_STICKY.
            if (ACTION_STOP.equals(action)) { logoutAndStop(); return START_NOT_STICKY; }
            if (ACTION_REGISTER.equals(action)) {
                String u = intent.getStringExtra(EXTRA_USER);
                String p = intent.getStringExtra(EXTRA_PASS);
                // Both extras must be present; register also rejects values that are blank after
                // trimming.
                if (u != null && p != null) register(u, p);
            } else if (ACTION_CALL.equals(action)) {
                makeCall(intent.getStringExtra(EXTRA_NUMBER));
            } else if (ACTION_ANSWER.equals(action)) {
                answer();
            } else if (ACTION_HANGUP.equals(action)) {
                hangup();
            } else if (ACTION_MUTE.equals(action)) {
                toggleMute();
            } else if (ACTION_SPEAKER.equals(action)) {
                toggleSpeaker();
            } else if (ACTION_SWAP.equals(action)) {
                swapCalls();
            } else if (ACTION_APPLY_SETTINGS.equals(action)) {
                // Recreating the channels picks up a changed ringtone, because callChannelId
                // yields a new id whenever the ringtone URI changes.
                createChannels();
                // Rebuild the active notification immediately so it uses the recreated
                // channel with the selected ringtone.
                if (incoming) showIncomingNotification(); else if (hasCall()) startForeground(NOTIF_ID, callNotification()); else startForeground(NOTIF_ID, statusNotification("ACME VOICE", registered ? "Available" : "Connecting"));
            } else {
                // Default branch for START and unknown actions: it registers only when credentials
                // are saved and the account is not already registered, so repeated starts do not
                // tear down a working account.
                if (!extension.isEmpty() && !sipPassword.isEmpty() && !registered) register(extension, sipPassword);
            }
        } catch (Throwable e) {
            // Any exception from a command is recorded and shown as an error status, but state is
            // still broadcast and the service stays sticky.
            saveCrash(e);
            status = "Phone error";
        }
        broadcastState();
        return START_STICKY;
    }

    private void loadSaved() {
        // Private preference file also used by register, selectedRingtoneUri, saveCrash and
        // logoutAndStop.
        SharedPreferences sp = getSharedPreferences("dalnelix", MODE_PRIVATE);
        extension = sp.getString("u", extension == null ? "" : extension);
        sipPassword = sp.getString("p", sipPassword == null ? "" : sipPassword);
    }

    private void ensureCore() {
        // Returns at once when a core already exists. If creation itself throws, core stays null
        // and the next caller tries again.
        if (core != null) return;
        try {
            Factory.instance().setDebugMode(false, "ACME VOICE");
            core = Factory.instance().createCore(null, null, getApplicationContext());
            core.setUserAgent("ACME VOICE Android", "4.1.16");
            // Two calls at most: the active call plus one held or waiting call, matching the three
            // call slots.
            core.setMaxCalls(2);
            core.setNetworkReachable(true);
            core.setSipNetworkReachable(true);
            core.setMediaNetworkReachable(true);
            core.setKeepAliveEnabled(true);
            // Auto-iterate every 20 ms in both foreground and background lets the core process SIP
            // without the health loop; the iterate call in health is only an extra pass.
            core.setAutoIterateEnabled(true);
            core.setAutoIterateForegroundSchedule(20);
            core.setAutoIterateBackgroundSchedule(20);
            // Lets registration proceed even when the core believes the network is down.
            core.setRegisterOnlyWhenNetworkIsUp(false);
            core.setIpv6Enabled(false);
            // RTP audio uses local ports 40000 to 50000.
            core.setAudioPortRange(40000, 50000);
            // Keep a jitter buffer plus adaptive rate control for call audio quality.
            core.setAudioJittcomp(120);
            core.setAudioAdaptiveJittcompEnabled(true);
            core.setAdaptiveRateControlEnabled(true);
            core.setEchoCancellationEnabled(true);
            core.setMicEnabled(true);
            // No media encryption at core level; prepareParams sets the same on each call.
            core.setMediaEncryption(MediaEncryption.None);
            // Push is not used; incoming calls arrive over the kept-alive SIP registration.
            try {
                core.setPushNotificationEnabled(false);
                core.setPushIncomingCallTimeout(0);
            } catch (Throwable ignored) {}
            // Codecs are restricted before the listener is attached and the core is started.
            preferCodecs();
            // Registration changes may arrive through both the account and the proxy-config
            // callback; handleRegistration only derives flags from the state, so a repeated
            // delivery repeats the same assignments and broadcast.
            listener = new CoreListenerStub() {
                @Override public void onAccountRegistrationStateChanged(Core lc, Account acc, RegistrationState st, String msg) { handleRegistration(st); }
                @Override public void onRegistrationStateChanged(Core lc, ProxyConfig cfg, RegistrationState st, String msg) { handleRegistration(st); }
                @Override public void onCallStateChanged(Core lc, Call c, Call.State st, String msg) { handleCall(c, st); }
            };
            core.addListener(listener);
            // The listener is added before start so events raised during startup are seen.
            core.start();
        } catch (Throwable e) { saveCrash(e); status = "Phone engine failed"; }
    }

    /**
     * Enables only PCMU, PCMA, G722 and OPUS, compared case-insensitively, and disables every
     * other payload; a null MIME type is treated as empty and disabled. Any failure leaves the
     * core's own codec settings.
     */
    private void preferCodecs() {
        try {
            if (core == null) return;
            PayloadType[] pts = core.getAudioPayloadTypes();
            for (PayloadType pt : pts) {
                String m = pt.getMimeType() == null ? "" : pt.getMimeType().toUpperCase();
                boolean ok = m.equals("PCMU") || m.equals("PCMA") || m.equals("G722") || m.equals("OPUS");
                pt.enable(ok);
            }
            core.setAudioPayloadTypes(pts);
        } catch (Throwable ignored) {}
    }

    private void register(String user, String pass) {
        // Null or blank input is rejected; accepted values are trimmed before they are stored.
        if (user == null || pass == null || user.trim().isEmpty() || pass.trim().isEmpty()) return;
        extension = user.trim();
        sipPassword = pass.trim();
        domain = getSharedPreferences("dalnelix", MODE_PRIVATE).getString("domain", DOMAIN).trim();
        if (domain.isEmpty()) domain = DOMAIN;
        // Credentials are saved before any core work, so they survive a failed account setup and
        // the health loop or a START can retry later.
        getSharedPreferences("dalnelix", MODE_PRIVATE).edit().putString("u", extension).putString("p", sipPassword).apply();
        ensureCore();
        acquireLocks();
        try {
            if (core == null) return;
            lastRegisterAttempt = System.currentTimeMillis();
            core.enterForeground();
            // Clears all auth info and removes every existing account, so after success the new
            // account is the only one.
            core.clearAllAuthInfo();
            for (Account a : core.getAccountList()) { try { core.removeAccount(a); } catch (Throwable ignored) {} }
            // Authenticates with the extension as username and the password, scoped to the domain;
            // user id, ha1 and realm are left null.
            AuthInfo auth = Factory.instance().createAuthInfo(extension, null, sipPassword, null, null, domain, null);
            AccountParams params = core.createAccountParams();
            // For extension 101 this gives identity sip:101@ followed by the domain, with the
            // server being the bare domain URI, which is then forced to TCP.
            Address identity = Factory.instance().createAddress("sip:" + extension + "@" + domain);
            Address server = Factory.instance().createAddress("sip:" + domain);
            // Register over TCP.
            server.setTransport(TransportType.Tcp);
            params.setIdentityAddress(identity);
            params.setServerAddress(server);
            params.setRegisterEnabled(true);
            // A 300 s expiry is renewed by the health loop every 240 s. With unregister-at-stop
            // off, core.stop in onDestroy leaves the registration in place; logoutAndStop instead
            // disables registration explicitly.
            try { params.setExpires(300); params.setUnregisterAtStopEnabled(false); } catch (Throwable ignored) {}
            // SIP stays awake through the foreground service and wake/WiFi locks,
            // so push registration is disabled.
            try {
                params.setPushNotificationAllowed(false);
                params.setRemotePushNotificationAllowed(false);
            } catch (Throwable ignored) {}
            account = core.createAccount(params);
            core.addAuthInfo(auth);
            core.addAccount(account);
            core.setDefaultAccount(account);
            // Reset until handleRegistration reports Ok.
            registered = false;
            status = "Connecting securely…";
        } catch (Throwable e) { saveCrash(e); registered = false; status = "Could not connect phone"; }
        broadcastState();
    }

    /**
     * Maps registration events through grace windows. Ok marks registered. Progress or Refreshing
     * within 120 s of the last Ok stays registered. Failed or Cleared within 30 s, or during a
     * call, also stays registered. Other states only rebroadcast. Example: a Failed event 45 s
     * after the last Ok with no call gives registered false and status Unavailable.
     */
    private void handleRegistration(RegistrationState st) {
        long now = System.currentTimeMillis();
        if (st == RegistrationState.Ok) {
            registered = true;
            lastOkAt = now;
            // During a call the call's status text is kept.
            status = hasCall() ? status : "Available";
            acquireLocks();
        } else if (st == RegistrationState.Progress || st == RegistrationState.Refreshing) {
            // Do not flicker to offline during normal SIP refresh. Show offline only when
            // the last successful registration is old.
            if (now - lastOkAt < 120000L) registered = true;
            else if (!hasCall()) { registered = false; status = "Connecting securely…"; }
        } else if (st == RegistrationState.Failed || st == RegistrationState.Cleared) {
            // Example: the last Ok was at t=0 and Failed arrives at t=20 s, so 20000 < 30000 keeps
            // registered true; at t=40 s with no call it turns Unavailable.
            if (now - lastOkAt < 30000L || hasCall()) {
                // Ignore very short network blips. Health loop will reconnect silently.
                registered = true;
            } else {
                registered = false;
                status = "Unavailable";
            }
        }
        broadcastState();
        // Posted only when idle and not ringing, so the shared notification id does not lose a
        // call or incoming notification.
        if (!hasCall() && !incoming) startForeground(NOTIF_ID, statusNotification("ACME VOICE", registered ? "Available" : "Connecting"));
    }

    /**
     * Search order: waitingCall first (so a second ringing call wins), then activeCall, then any
     * core call, then the core's current call. Returns the first one in a ringing state, or null.
     * Each probe has its own try so one failing lookup does not skip the rest.
     */
    private Call findIncomingCall() {
        try { if (waitingCall != null && isIncomingState(waitingCall.getState())) return waitingCall; } catch (Throwable ignored) {}
        try { if (activeCall != null && isIncomingState(activeCall.getState())) return activeCall; } catch (Throwable ignored) {}
        try {
            if (core != null) {
                for (Call c : core.getCalls()) {
                    if (c != null && isIncomingState(c.getState())) return c;
                }
            }
        } catch (Throwable ignored) {}
        try { if (core != null && core.getCurrentCall() != null && isIncomingState(core.getCurrentCall().getState())) return core.getCurrentCall(); } catch (Throwable ignored) {}
        return null;
    }

    private boolean isIncomingState(Call.State st) {
        // Push-received calls also count as ringing.
        return st == Call.State.IncomingReceived || st == Call.State.IncomingEarlyMedia || st == Call.State.PushIncomingReceived;
    }

    private boolean isMediaState(Call.State st) {
        // Connected and StreamsRunning both count as audio-ready; answer uses this to skip
        // accepting a call that is already connected.
        return st == Call.State.Connected || st == Call.State.StreamsRunning;
    }


    /**
     * Live means not End, Released or Error. A null call is not live; if reading the state throws,
     * any non-null reference counts as live.
     */
    private boolean isLiveCall(Call call) {
        try {
            return call != null && call.getState() != Call.State.End && call.getState() != Call.State.Released && call.getState() != Call.State.Error;
        } catch (Throwable ignored) {
            return call != null;
        }
    }

    /**
     * Only activeCall is checked; a ringing first call counts as a call because handleCall stores
     * it in activeCall.
     */
    private boolean hasCall() { return isLiveCall(activeCall); }

    private boolean hasHeldCall() { return isLiveCall(heldCall); }

    private boolean isSameCall(Call a, Call b) {
        // Reference identity only; two nulls are not the same call.
        return a != null && b != null && a == b;
    }

    private void makeCall(String number) {
        // An empty number or an unregistered account only updates status; no call is placed.
        if (number == null || number.trim().isEmpty()) { status = "Enter number"; broadcastState(); return; }
        if (!registered) { status = "Connecting securely…"; broadcastState(); return; }
        try {
            ensureCore();
            acquireLocks();
            String n = number.trim();
            // Examples: "200" becomes sip:200@ plus the domain; "200@host" becomes sip:200@host;
            // "sip:200@host" is used unchanged.
            Address addr = Factory.instance().createAddress(n.contains("@") ? (n.startsWith("sip:") ? n : "sip:" + n) : "sip:" + n + "@" + domain);
            // Forced to TCP, the same as registration.
            addr.setTransport(TransportType.Tcp);
            CallParams params = core.createCallParams(null);
            prepareParams(params);
            activeCall = core.inviteAddressWithParams(addr, params);
            remote = n;
            incoming = false;
            answering = false;
            // Stays 0 until onMediaReady stamps it at StreamsRunning.
            callStartedAt = 0;
            status = "Calling " + n;
            startForeground(NOTIF_ID, callNotification());
            // The ticker starts now so the dialling notification and broadcasts refresh each
            // second.
            handler.removeCallbacks(ticker); handler.post(ticker);
        } catch (Throwable e) { saveCrash(e); status = "Call failed"; }
        broadcastState();
    }

    private void answer() {
        try {
            // answering stays true until onMediaReady, an accept failure or a handleCall state
            // change clears it, so a second tap in that window only refreshes status.
            if (answering) {
                // Ignore duplicate ANSWER taps from the full-screen UI and notification/service.
                incoming = false;
                status = "Connecting audio…";
                broadcastState();
                return;
            }
            answering = true;
            incoming = false;
            status = "Connecting audio…";
            broadcastState();
            ensureCore();
            acquireLocks();
            // findIncomingCall prefers a waiting call over a ringing activeCall.
            Call c = findIncomingCall();
            if (c == null) {
                answering = false;
                status = "No incoming call";
                broadcastState();
                return;
            }
            // If another call is live, pause it once, then accept only this incoming call.
            if (activeCall != null && !isSameCall(activeCall, c) && hasCall()) {
                // The name and start time are saved with the call so
                // restoreHeldAfterAnswerFailure, resumeHeldCall and swapCalls can put them back
                // unchanged.
                heldCall = activeCall;
                heldRemote = remote;
                heldCallStartedAt = callStartedAt;
                try { activeCall.pause(); } catch (Throwable ignored) {}
            }
            // The waiting slot is emptied because that call now occupies the active slot.
            activeCall = c;
            waitingCall = null;
            waitingRemote = "";
            remote = remoteNameFrom(c);
            callStartedAt = 0;
            muted = false;
            // The ringing notification is cancelled, then replaced by a connecting status under
            // the same id.
            clearIncomingNotification();
            startForeground(NOTIF_ID, statusNotification("ACME VOICE", "Connecting audio…"));
            // The accept runs 150 ms later on the main handler; handleCall may change activeCall
            // in between, so the code rechecks activeCall instead of using c.
            handler.postDelayed(() -> {
                try {
                    if (activeCall == null) {
                        answering = false;
                        status = "No incoming call";
                        broadcastState();
                        return;
                    }
                    Call.State st = activeCall.getState();
                    // If the call already reached media, it is not accepted again; onMediaReady
                    // finishes the setup.
                    if (isMediaState(st)) {
                        onMediaReady(activeCall);
                        return;
                    }
                    // The accept parameters start from the call's own parameters, then are
                    // overridden by prepareParams.
                    CallParams params = core.createCallParams(activeCall);
                    prepareParams(params);
                    // A result of 0 means accepted; answering then stays true until StreamsRunning
                    // leads to onMediaReady. Any other value puts a parked call back.
                    int rc = activeCall.acceptWithParams(params);
                    if (rc != 0) {
                        status = "Answer failed";
                        answering = false;
                        restoreHeldAfterAnswerFailure();
                    }
                } catch (Throwable e) {
                    saveCrash(e);
                    answering = false;
                    status = "Answer failed";
                    restoreHeldAfterAnswerFailure();
                }
                broadcastState();
            }, 150);
        } catch (Throwable e) {
            saveCrash(e);
            answering = false;
            incoming = false;
            status = "Answer failed";
            restoreHeldAfterAnswerFailure();
            broadcastState();
        }
    }

    /**
     * Shared by makeCall and answer: audio only, microphone following muted, send and receive, no
     * encryption, and devices chosen by the current speaker flag. A failure part-way leaves the
     * later settings unapplied.
     */
    private void prepareParams(CallParams p) {
        try {
            p.setAudioEnabled(true);
            p.setVideoEnabled(false);
            p.setMicEnabled(!muted);
            p.setAudioDirection(MediaDirection.SendRecv);
            p.setMediaEncryption(MediaEncryption.None);
            p.setLowBandwidthEnabled(false);
            AudioDevice in = pickInputDevice();
            AudioDevice out = pickOutputDevice(speaker);
            if (in != null) p.setInputAudioDevice(in);
            if (out != null) p.setOutputAudioDevice(out);
        } catch (Throwable ignored) {}
    }

    /**
     * Runs once media flows. The call is marked registered because a working call implies working
     * signalling. callStartedAt is stamped only when it is 0, so a later StreamsRunning (for
     * example after a resume) does not reset the timer.
     */
    private void onMediaReady(Call c) {
        try {
            answering = false;
            incoming = false;
            registered = true;
            activeCall = c;
            status = "Call active";
            if (callStartedAt == 0) callStartedAt = System.currentTimeMillis();
            // The audio session and mode come first, then per-call routing, then proximity, which
            // relies on incoming having just been cleared.
            configureAudio(true);
            routeCallAudio(c);
            updateProximityForCall();
            clearIncomingNotification();
            startForeground(NOTIF_ID, callNotification());
            // The ticker is restarted as a single chain.
            handler.removeCallbacks(ticker);
            handler.post(ticker);
        } catch (Throwable e) { saveCrash(e); }
        broadcastState();
    }

    /**
     * Dispatches call states: ringing, Connected, StreamsRunning and the three end states. Any
     * other state (such as dialling or paused) only triggers the final broadcast.
     */
    private void handleCall(Call c, Call.State st) {
        try {
            String nextRemote = c == null ? "Unknown" : remoteNameFrom(c);
            if (isIncomingState(st)) {
                // A second ringing call while activeCall is live goes to the waiting slot; a ring
                // for the same call object as activeCall takes the else branch.
                if (hasCall() && !isSameCall(activeCall, c)) {
                    // A second incoming call while already talking: keep the current call
                    // untouched and let Answer pause it only when the user chooses it.
                    waitingCall = c;
                    waitingRemote = nextRemote;
                    status = "Call waiting";
                } else {
                    activeCall = c;
                    remote = nextRemote;
                    status = "Incoming call";
                }
                // Set for both branches; an inbound call proves signalling works, so registered is
                // also set.
                incoming = true;
                answering = false;
                registered = true;
                acquireLocks();
                showIncomingNotification();
            } else if (st == Call.State.Connected) {
                // A held call reaching Connected does not take over the active slot.
                if (!isSameCall(heldCall, c)) {
                    activeCall = c;
                    remote = nextRemote;
                }
                incoming = false;
                answering = false;
                status = "Connecting audio…";
                // Audio is prepared at Connected, but status stays "connecting" until
                // StreamsRunning.
                configureAudio(true);
                routeCallAudio(c);
                updateProximityForCall();
                startForeground(NOTIF_ID, callNotification());
            } else if (st == Call.State.StreamsRunning) {
                // StreamsRunning for the held call is ignored. The early return skips the final
                // broadcast, which onMediaReady has already sent in the other case.
                if (!isSameCall(heldCall, c)) {
                    activeCall = c;
                    remote = nextRemote;
                    waitingCall = null;
                    waitingRemote = "";
                    onMediaReady(c);
                }
                return;
            } else if (st == Call.State.End || st == Call.State.Released || st == Call.State.Error) {
                // Captured before the slots are cleared below.
                boolean endedActive = isSameCall(activeCall, c);
                if (isSameCall(waitingCall, c)) {
                    waitingCall = null;
                    waitingRemote = "";
                }
                if (isSameCall(heldCall, c)) {
                    heldCall = null;
                    heldRemote = "";
                    heldCallStartedAt = 0;
                }

                // Audio is torn down only when the ended call was active or no active call
                // remains; the end of a waiting or held call leaves the live call's audio alone.
                if (endedActive || activeCall == null) {
                    activeCall = null;
                    callStartedAt = 0;
                    releaseProximity();
                    configureAudio(false);
                    handler.removeCallbacks(ticker);
                }

                // The teardown above runs first, then resumeHeldCall reconfigures audio, proximity
                // and the ticker for the resumed call.
                if (endedActive && hasHeldCall()) {
                    // If the current call drops while another call is parked, bring the held
                    // call back.
                    resumeHeldCall();
                }

                // Stays ringing only if a waiting call is still ringing. Example: the active
                // caller hangs up while a second call rings, so incoming is true and the ringing
                // notification is shown again.
                incoming = waitingCall != null && isIncomingState(waitingCall.getState());
                answering = false;
                clearIncomingNotification();
                // Refreshing lastOkAt starts the 30 s and 120 s grace windows from the end of the
                // call.
                registered = true;
                lastOkAt = System.currentTimeMillis();
                status = activeCall != null ? "Call active" : "Available";
                if (incoming) showIncomingNotification();
                else startForeground(NOTIF_ID, activeCall != null ? callNotification() : statusNotification("ACME VOICE", "Available"));

                // Re-establish the account after every ended call.
                schedulePostCallRegistrationRecovery();
            }
        } catch (Throwable e) { saveCrash(e); }
        broadcastState();
    }

    /**
     * For a call: communication mode, speakerphone per the flag, and voice-call volume raised to
     * at least 75% of its maximum, never lowered. Example: a maximum of 7 gives target 5 (5.25
     * truncated); a maximum of 1 gives max(1, 0) = 1. Outside a call it restores normal mode and
     * turns the speakerphone off.
     */
    private void configureAudio(boolean inCall) {
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am != null) {
                am.setMode(inCall ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
                am.setSpeakerphoneOn(inCall && speaker);
                if (inCall) {
                    int max = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                    int target = Math.max(1, (int) (max * 0.75f));
                    if (am.getStreamVolume(AudioManager.STREAM_VOICE_CALL) < target) am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, target, 0);
                }
            }
            if (core != null) {
                // Devices are reloaded before they are picked, so newly attached devices can be
                // chosen; both the default and the current devices are set.
                core.configureAudioSession();
                core.activateAudioSession(inCall);
                core.reloadSoundDevices();
                core.setMicEnabled(!muted);
                AudioDevice in = pickInputDevice();
                AudioDevice out = pickOutputDevice(speaker);
                if (in != null) {
                    core.setDefaultInputAudioDevice(in);
                    core.setInputAudioDevice(in);
                }
                if (out != null) {
                    core.setDefaultOutputAudioDevice(out);
                    core.setOutputAudioDevice(out);
                }
            }
        } catch (Throwable e) { saveCrash(e); }
    }




    /**
     * Per-call mute follows the flag, the speaker is unmuted, both gains are reset to 1.0, and the
     * devices match what configureAudio chose.
     */
    private void routeCallAudio(Call c) {
        if (c == null) return;
        try {
            c.setMicrophoneMuted(muted);
            c.setSpeakerMuted(false);
            c.setMicrophoneVolumeGain(1.0f);
            c.setSpeakerVolumeGain(1.0f);
            AudioDevice in = pickInputDevice();
            AudioDevice out = pickOutputDevice(speaker);
            if (in != null) c.setInputAudioDevice(in);
            if (out != null) c.setOutputAudioDevice(out);
        } catch (Throwable e) { saveCrash(e); }
    }

    /**
     * Returns the first microphone that can record among the extended devices, otherwise the
     * core's default input; null with no core or when both lookups fail.
     */
    private AudioDevice pickInputDevice() {
        try {
            if (core != null) {
                for (AudioDevice d : core.getExtendedAudioDevices()) {
                    if (d != null && d.hasCapability(AudioDevice.Capabilities.CapabilityRecord) && d.getType() == AudioDevice.Type.Microphone) return d;
                }
            }
        } catch (Throwable ignored) { }
        try {
            return core != null ? core.getDefaultInputAudioDevice() : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * With loud, returns the first playable Speaker; without it, the first Earpiece. If none of
     * the wanted type exists, returns the first Speaker seen, then the core default. Example: on a
     * device with no earpiece and loud false, the speaker is returned. With loud true and no
     * speaker, the default is used.
     */
    private AudioDevice pickOutputDevice(boolean loud) {
        try {
            if (core == null) return null;
            AudioDevice fallback = null;
            for (AudioDevice d : core.getExtendedAudioDevices()) {
                if (d == null || !d.hasCapability(AudioDevice.Capabilities.CapabilityPlay)) continue;
                if (loud && d.getType() == AudioDevice.Type.Speaker) return d;
                if (!loud && d.getType() == AudioDevice.Type.Earpiece) return d;
                if (fallback == null && d.getType() == AudioDevice.Type.Speaker) fallback = d;
            }
            if (fallback != null) return fallback;
            return core.getDefaultOutputAudioDevice();
        } catch (Throwable ignored) { }
        return null;
    }

    /**
     * Posts three independent attempts at 0.5, 3 and 8 s after each ended call or hang-up; each
     * does nothing once credentials are cleared.
     */
    private void schedulePostCallRegistrationRecovery() {
        // Retry registration a few times after a call ends so the next call
        // still has a default identity.
        int[] delays = new int[]{500, 3000, 8000};
        for (int d : delays) {
            handler.postDelayed(() -> {
                try {
                    if (extension == null || extension.isEmpty() || sipPassword == null || sipPassword.isEmpty()) return;
                    ensureCore();
                    acquireLocks();
                    if (core == null) return;
                    core.enterForeground();
                    core.setNetworkReachable(true);
                    core.setSipNetworkReachable(true);
                    core.setMediaNetworkReachable(true);

                    // With no account or a cleared one, a full register rebuilds it; otherwise
                    // registration is re-enabled on a clone of the params, since the account takes
                    // changes through setParams.
                    if (account == null || account.getState() == RegistrationState.Cleared) {
                        register(extension, sipPassword);
                        return;
                    }

                    // Force registration on again before refreshing.
                    try {
                        AccountParams p = account.getParams().clone();
                        p.setRegisterEnabled(true);
                        account.setParams(p);
                    } catch (Throwable ignored) {}
                    try { account.refreshRegister(); } catch (Throwable ignored) {}
                    try { core.refreshRegisters(); } catch (Throwable ignored) {}
                    try { core.ensureRegistered(); } catch (Throwable ignored) {}
                    // Do not downgrade the UI to "Connecting…" after an ended call.
                    // If another call is already active, leave its status untouched.
                    registered = true;
                    // A fresh lastOkAt keeps the grace windows from reporting offline right after
                    // the call.
                    lastOkAt = System.currentTimeMillis();
                    if (!hasCall()) status = "Available";
                    broadcastState();
                    if (!hasCall() && !incoming) startForeground(NOTIF_ID, statusNotification("ACME VOICE", "Available"));
                } catch (Throwable e) {
                    saveCrash(e);
                }
            }, d);
        }
    }

    /**
     * While a waiting call rings, only that call is declined and the active call continues.
     * Otherwise the active call is ended, or all calls when there is none. handleCall's end branch
     * then clears the slots and names.
     */
    private void hangup() {
        try {
            if (incoming && waitingCall != null) {
                waitingCall.terminate();
                waitingCall = null;
                incoming = false;
            } else {
                incoming = false;
                answering = false;
                if (activeCall != null) activeCall.terminate();
                else if (core != null) core.terminateAllCalls();
            }

            // Recover registration so the next call has a default identity.
            schedulePostCallRegistrationRecovery();
        } catch (Throwable ignored) {}
        broadcastState();
    }

    /**
     * The flag is applied at core level and on the active call; prepareParams and routeCallAudio
     * read the same flag for later calls.
     */
    private void toggleMute() {
        muted = !muted;
        try {
            if (core != null) core.setMicEnabled(!muted);
            if (activeCall != null) activeCall.setMicrophoneMuted(muted);
        } catch (Throwable ignored) {}
        broadcastState();
    }

    /**
     * Applied through configureAudio with the current call state; turning the speaker on also
     * releases the proximity lock.
     */
    private void toggleSpeaker() {
        speaker = !speaker;
        configureAudio(hasCall());
        routeCallAudio(activeCall);
        updateProximityForCall();
        broadcastState();
    }

    /**
     * Puts the parked call and its name and start time back after a failed accept and resumes it.
     * Audio setup and the ticker are not redone here because answer did not tear them down.
     */
    private void restoreHeldAfterAnswerFailure() {
        if (!hasHeldCall()) return;
        activeCall = heldCall;
        remote = heldRemote;
        callStartedAt = heldCallStartedAt;
        heldCall = null;
        heldRemote = "";
        heldCallStartedAt = 0;
        try { activeCall.resume(); } catch (Throwable ignored) {}
        routeCallAudio(activeCall);
        status = "Call active";
    }

    /**
     * Used when the active call ends: restores the parked call to the active slot and redoes
     * audio, proximity and the ticker.
     */
    private void resumeHeldCall() {
        if (!hasHeldCall()) return;
        activeCall = heldCall;
        remote = heldRemote;
        callStartedAt = heldCallStartedAt;
        heldCall = null;
        heldRemote = "";
        heldCallStartedAt = 0;
        try { activeCall.resume(); } catch (Throwable ignored) {}
        configureAudio(true);
        routeCallAudio(activeCall);
        updateProximityForCall();
        handler.removeCallbacks(ticker);
        handler.post(ticker);
    }

    /**
     * Needs both an active and a held live call. It exchanges the slots, names and start times,
     * pauses the old active call, resumes the old held one, and unmutes for the resumed call.
     */
    private void swapCalls() {
        if (!hasCall() || !hasHeldCall()) return;
        Call oldActive = activeCall;
        Call oldHeld = heldCall;
        String oldRemote = remote;
        long oldStartedAt = callStartedAt;

        activeCall = oldHeld;
        remote = heldRemote;
        callStartedAt = heldCallStartedAt;
        heldCall = oldActive;
        heldRemote = oldRemote;
        heldCallStartedAt = oldStartedAt;

        try { oldActive.pause(); } catch (Throwable ignored) {}
        try { oldHeld.resume(); } catch (Throwable ignored) {}
        muted = false;
        status = "Call active";
        configureAudio(true);
        routeCallAudio(activeCall);
        updateProximityForCall();
        startForeground(NOTIF_ID, callNotification());
        broadcastState();
    }

    private void updateProximityForCall() {
        // Screen-off proximity is only useful when a call is active and loudspeaker
        // is not selected. While ringing, the full-screen notification/activity is used instead.
        boolean shouldProximity = hasCall() && !incoming && !speaker;
        // Held only during a non-ringing call with the speaker off.
        if (shouldProximity) acquireProximity();
        else releaseProximity();
    }

    /**
     * Created once and not reference-counted, so repeated acquire calls are undone by a single
     * release.
     */
    private void acquireProximity() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm == null) return;
            if (proximityLock == null) {
                proximityLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "ACME VOICE:PROXIMITY");
                proximityLock.setReferenceCounted(false);
            }
            if (!proximityLock.isHeld()) proximityLock.acquire();
        } catch (Throwable e) { saveCrash(e); }
    }

    private void releaseProximity() {
        try { if (proximityLock != null && proximityLock.isHeld()) proximityLock.release(); } catch (Throwable ignored) {}
    }

    /**
     * Both locks are created once, not reference-counted, and acquired only when not held, so the
     * health loop renews the wake lock after its timeout expires. The Wi-Fi lock has no timeout.
     */
    private void acquireLocks() {
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm != null) {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ACME VOICE:V4PHONE");
                    wakeLock.setReferenceCounted(false);
                }
            }
            // 6 * 60 * 60 * 1000 = 21,600,000 ms, that is six hours.
            if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire(6 * 60 * 60 * 1000L);
        } catch (Throwable ignored) {}
        try {
            if (wifiLock == null) {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                if (wm != null) {
                    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ACME VOICE:V4WIFI");
                    wifiLock.setReferenceCounted(false);
                }
            }
            if (wifiLock != null && !wifiLock.isHeld()) wifiLock.acquire();
        } catch (Throwable ignored) {}
    }

    /**
     * Called by logoutAndStop and onDestroy; the proximity lock is released too.
     */
    private void releaseLocks() {
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Throwable ignored) {}
        try { if (wifiLock != null && wifiLock.isHeld()) wifiLock.release(); } catch (Throwable ignored) {}
        releaseProximity();
    }

    /**
     * Creating a channel that already exists updates its name and description but not its sound,
     * which is why the call channel id depends on the ringtone. The status channel is low
     * importance; the call channel rings, vibrates, shows on the lock screen and requests to
     * bypass Do Not Disturb.
     */
    private void createChannels() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel statusChannel = new NotificationChannel(CH_STATUS, "ACME VOICE status", NotificationManager.IMPORTANCE_LOW);
        statusChannel.setDescription("ACME VOICE registration status");
        nm.createNotificationChannel(statusChannel);
        String callChannelId = callChannelId();

        // Incoming calls use a high-priority call channel with the selected ringtone.
        NotificationChannel callChannel = new NotificationChannel(callChannelId, "ACME VOICE Incoming Calls", NotificationManager.IMPORTANCE_HIGH);
        callChannel.setDescription("Incoming call ringtone and alerts");
        callChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        callChannel.enableVibration(true);
        callChannel.setBypassDnd(true);
        Uri sound = selectedRingtoneUri();
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        callChannel.setSound(sound, attrs);
        nm.createNotificationChannel(callChannel);
    }

    /**
     * Uses the saved "ringtone_uri" string; when it is empty, the system default ringtone is used.
     */
    private Uri selectedRingtoneUri() {
        String saved = getSharedPreferences("dalnelix", MODE_PRIVATE).getString("ringtone_uri", "");
        try {
            if (saved != null && !saved.isEmpty()) return Uri.parse(saved);
        } catch (Throwable ignored) {}
        // Fall back to the phone's default ringtone.
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    }

    /**
     * The id is the prefix, an underscore, and the hex hash code of the ringtone URI string, so
     * changing the ringtone yields a new id and therefore a new channel.
     */
    private String callChannelId() {
        return CH_CALL + "_" + Integer.toHexString(selectedRingtoneUri().toString().hashCode());
    }

    /**
     * Low-priority, ongoing and without a timestamp; tapping it opens MainActivity.
     */
    private Notification statusNotification(String title, String text) {
        Notification.Builder b = new Notification.Builder(this, CH_STATUS);
        b.setSmallIcon(android.R.drawable.stat_sys_phone_call)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(openPi(1))
                .setOngoing(true)
                .setShowWhen(false)
                .setPriority(Notification.PRIORITY_LOW);
        b.setColor(Color.rgb(6, 182, 212));
        return b.build();
    }

    /**
     * Shows the remote name, elapsed mm:ss and the hold count, with a Hang up action and, only
     * when a call is held, a Swap action. setOnlyAlertOnce stops the ticker's rebuilds every
     * second from alerting again.
     */
    private Notification callNotification() {
        Notification.Builder b = new Notification.Builder(this, callChannelId());
        b.setSmallIcon(android.R.drawable.stat_sys_phone_call)
                .setContentTitle("ACME VOICE call")
                .setContentText(remote + " • " + callTime() + (hasHeldCall() ? " • 1 on hold" : ""))
                .setContentIntent(openPi(2))
                .setOngoing(true)
                .setShowWhen(false)
                .setPriority(Notification.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_CALL)
                .setOnlyAlertOnce(true)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Hang up", pi(ACTION_HANGUP, 22));
        if (hasHeldCall()) b.addAction(android.R.drawable.ic_menu_rotate, "Swap", pi(ACTION_SWAP, 23));
        b.setColor(Color.rgb(124, 58, 237));
        return b.build();
    }

    /**
     * Names the waiting caller when there is one, otherwise remote; the title changes when a call
     * is already live. Tapping or the full-screen request opens IncomingCallActivity, and Answer
     * and Decline send ANSWER and HANGUP back to this service.
     */
    private void showIncomingNotification() {
        try {
            Notification.Builder b = new Notification.Builder(this, callChannelId());
            String incomingName = waitingRemote.isEmpty() ? remote : waitingRemote;
            b.setSmallIcon(android.R.drawable.stat_sys_phone_call)
                    .setContentTitle(hasCall() ? "ACME VOICE call waiting" : "Incoming ACME VOICE call")
                    .setContentText(incomingName)
                    .setContentIntent(incomingScreenPi(3))
                    // Full-screen request brings up the incoming call screen.
                    .setFullScreenIntent(incomingScreenPi(4), true)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setShowWhen(true)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setVibrate(new long[]{0, 700, 350, 700})
                    .addAction(android.R.drawable.sym_call_incoming, "Answer", pi(ACTION_ANSWER, 31))
                    .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Decline", pi(ACTION_HANGUP, 32));
            b.setColor(Color.rgb(124, 58, 237));
            startForeground(NOTIF_ID, b.build());
        } catch (Throwable e) {
            saveCrash(e);
        }
    }

    /**
     * Cancels the shared id; the next startForeground posts a replacement.
     */
    private void clearIncomingNotification() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIF_ID);
        } catch (Throwable ignored) {}
    }

    /**
     * Separate request codes keep the tap and full-screen PendingIntents apart, and
     * FLAG_UPDATE_CURRENT refreshes the caller extra each time.
     */
    private PendingIntent incomingScreenPi(int code) {
        Intent i = new Intent(this, IncomingCallActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("caller", waitingRemote.isEmpty() ? remote : waitingRemote);
        return PendingIntent.getActivity(this, code, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Each action gets its own request code, and FLAG_UPDATE_CURRENT keeps the PendingIntent
     * current.
     */
    private PendingIntent pi(String action, int code) {
        Intent i = new Intent(this, DalneLixSipService.class);
        i.setAction(action);
        return PendingIntent.getService(this, code, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent openPi(int code) {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, code, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * setPackage limits delivery to this app. seconds is 0 before media starts, and incomingRemote
     * prefers the waiting caller.
     */
    private void broadcastState() {
        Intent i = new Intent(ACTION_STATE);
        i.setPackage(getPackageName());
        i.putExtra("registered", registered);
        i.putExtra("status", status);
        i.putExtra("extension", extension);
        i.putExtra("incoming", incoming);
        i.putExtra("hasCall", hasCall());
        i.putExtra("hasHeldCall", hasHeldCall());
        i.putExtra("remote", remote);
        i.putExtra("heldRemote", heldRemote);
        i.putExtra("incomingRemote", waitingRemote.isEmpty() ? remote : waitingRemote);
        i.putExtra("seconds", callStartedAt > 0 ? (System.currentTimeMillis() - callStartedAt) / 1000 : 0);
        i.putExtra("muted", muted);
        i.putExtra("speaker", speaker);
        sendBroadcast(i);
    }

    /**
     * Tries the username, the display name, the URI-only string and then the full string,
     * returning the first that is non-empty after cleaning; otherwise "Unknown".
     */
    private String remoteNameFrom(Call c) {
        try {
            Address a = c == null ? null : c.getRemoteAddress();
            if (a != null) {
                // Address.asString() can be <sip:number@domain>; the UI shows the
                // caller number, not the SIP URI wrapper.
                String v = cleanRemoteName(a.getUsername());
                if (!v.isEmpty()) return v;
                v = cleanRemoteName(a.getDisplayName());
                if (!v.isEmpty()) return v;
                v = cleanRemoteName(a.asStringUriOnly());
                if (!v.isEmpty()) return v;
                v = cleanRemoteName(a.asString());
                if (!v.isEmpty()) return v;
            }
        } catch (Throwable ignored) {}
        return "Unknown";
    }

    /**
     * Strips quotes and rejects unknown or anonymous. A sip: URI takes precedence and is cut at
     * '@', ';' and '>'; otherwise text before '<' is kept. Example: "\"Front Desk\"
     * <sip:200@host;transport=tcp>" gives 200, and "Front Desk <x>" gives Front Desk.
     */
    private String cleanRemoteName(String value) {
        if (value == null) return "";
        String s = value.trim().replace("\"", "");
        if (s.isEmpty() || s.equalsIgnoreCase("unknown") || s.equalsIgnoreCase("anonymous")) return "";
        int sip = s.toLowerCase().indexOf("sip:");
        if (sip >= 0) {
            String part = s.substring(sip + 4);
            int at = part.indexOf('@');
            if (at > 0) part = part.substring(0, at);
            int semi = part.indexOf(';');
            if (semi > 0) part = part.substring(0, semi);
            int end = part.indexOf('>');
            if (end > 0) part = part.substring(0, end);
            s = part.trim();
        } else if (s.contains("<")) {
            s = s.substring(0, s.indexOf("<")).trim();
        }
        return s;
    }

    /**
     * Example: 125 s gives 02:05 and 0 gives 00:00; minutes are not capped, so 3725 s gives 62:05.
     */
    private String callTime() {
        long s = callStartedAt > 0 ? (System.currentTimeMillis() - callStartedAt) / 1000 : 0;
        return String.format("%02d:%02d", s / 60, s % 60);
    }

    /**
     * Keeps only the most recent throwable's text, overwriting the previous one.
     */
    private void saveCrash(Throwable e) {
        try {
            getSharedPreferences("dalnelix", MODE_PRIVATE).edit().putString("last_crash", e.toString()).apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Ends all calls, turns registration off on each account before removing it, clears auth,
     * detaches the listener and stops the core. It then wipes the preferences, resets state, stops
     * both loops, restores normal audio, releases locks, broadcasts, removes the notification and
     * stops the service.
     */
    private void logoutAndStop() {
        try {
            if (core != null) {
                try { core.terminateAllCalls(); } catch (Throwable ignored) {}
                for (Account a : core.getAccountList()) {
                    // Params are cloned and set back so the account applies the disabled
                    // registration before removal.
                    try { AccountParams p = a.getParams().clone(); p.setRegisterEnabled(false); a.setParams(p); } catch (Throwable ignored) {}
                    try { core.removeAccount(a); } catch (Throwable ignored) {}
                }
                core.clearAllAuthInfo();
                if (listener != null) core.removeListener(listener);
                core.stop();
            }
        } catch (Throwable ignored) {}
        // Clears the whole file, including the domain, the ringtone choice and the last crash
        // text.
        getSharedPreferences("dalnelix", MODE_PRIVATE).edit().clear().apply();
        registered = false; incoming = false; answering = false; activeCall = null; heldCall = null; waitingCall = null; heldRemote = ""; waitingRemote = ""; extension = ""; sipPassword = ""; status = "Not logged in";
        handler.removeCallbacks(health);
        handler.removeCallbacks(ticker);
        releaseProximity();
        configureAudio(false);
        releaseLocks();
        broadcastState();
        stopForeground(true);
        stopSelf();
    }



    /** Restarts the service in the foreground while SIP credentials are saved. */
    private void restartSelfIfLoggedIn() {
        // Uses startForegroundService, so the new instance must call startForeground, which
        // onCreate does.
        try {
            if (extension == null || extension.isEmpty() || sipPassword == null || sipPassword.isEmpty()) return;
            Intent i = new Intent(getApplicationContext(), DalneLixSipService.class);
            i.setAction(ACTION_START);
            getApplicationContext().startForegroundService(i);
        } catch (Throwable ignored) {}
    }

    /**
     * Re-asserts the locks and registration and then asks for a foreground restart, but only while
     * credentials are saved.
     */
    @Override public void onTaskRemoved(Intent rootIntent) {
        try {
            // Swiping the app away must not kill phone signaling: the service and SIP
            // account remain alive so calls can still ring the phone.
            acquireLocks();
            if (!extension.isEmpty() && !sipPassword.isEmpty()) {
                ensureCore();
                core.enterForeground();
                core.ensureRegistered();
                restartSelfIfLoggedIn();
            }
        } catch (Throwable ignored) {}
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Stops both loops and the core and releases the locks, then asks for a restart if credentials
     * remain. After logoutAndStop they are empty, so the service stays stopped.
     */
    @Override public void onDestroy() {
        try {
            handler.removeCallbacks(health);
            handler.removeCallbacks(ticker);
            if (core != null) {
                if (listener != null) core.removeListener(listener);
                core.stop();
            }
            releaseLocks();
            restartSelfIfLoggedIn();
        } catch (Throwable ignored) {}
        super.onDestroy();
    }

    /**
     * Binding is not supported; control goes through intents and the state broadcast.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
