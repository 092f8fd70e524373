// Replacement for the SIP engine org.linphone.core, which no registry here serves (see README):
// the core. SIP signalling is real, over TCP through JAIN-SIP; audio devices and media are a
// stand-in, and no RTP is sent. JAIN-SIP's events are queued, then handled with the listeners'
// callbacks on the main thread by iterate(), which auto-iterate runs on the main looper.
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;
import gov.nist.core.ServerLogger;
import gov.nist.core.StackLogger;
import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;
import gov.nist.javax.sip.message.SIPMessage;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ProxyAuthenticateHeader;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class Core {
    private static final AtomicInteger stacks = new AtomicInteger();
    final List<CoreListenerStub> listeners = new ArrayList<>();
    final List<Account> accounts = new ArrayList<>();
    final List<AuthInfo> authInfos = new ArrayList<>();
    final List<Call> calls = new ArrayList<>();
    /** Settings that the stand-in keeps but that change nothing without media. */
    final Map<String, Object> settings = new HashMap<>();
    /**
     * This codec list is fixed. In Linphone it depends on the codecs the library provides, and
     * enabling one changes what is actually encoded, while here it changes only the SDP.
     */
    PayloadType[] payloadTypes = {new PayloadType(0, "PCMU", 8000), new PayloadType(8, "PCMA", 8000), new PayloadType(9, "G722", 8000),
            new PayloadType(96, "opus", 48000), new PayloadType(97, "speex", 16000), new PayloadType(3, "GSM", 8000)};
    /**
     * There are always exactly these three device objects, whatever hardware is present; Linphone
     * enumerates real devices such as headsets and Bluetooth.
     */
    final AudioDevice[] devices = {new AudioDevice(AudioDevice.Type.Microphone), new AudioDevice(AudioDevice.Type.Earpiece), new AudioDevice(AudioDevice.Type.Speaker)};
    AudioDevice defaultInput = devices[0], input = devices[0], defaultOutput = devices[1], output = devices[1];
    private final Queue<Runnable> events = new ConcurrentLinkedQueue<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable autoIterate = new Runnable() { @Override public void run() { iterate(); if (running) handler.postDelayed(this, iterateMs); } };
    private SipStackImpl stack;
    private AuthenticationHelper auth;
    SipProvider provider;
    ListeningPoint point;
    Account defaultAccount;
    int maxCalls = 1, audioPort = 7078, iterateMs = 20, pendingRegisters;
    boolean autoIterateEnabled, running, micEnabled = true;

    /**
     * These setters, down to reloadSoundDevices, only record a value in settings, and nothing
     * reads it back. In Linphone they change network, media or audio-session behaviour.
     */
    public void setUserAgent(String name, String version) { settings.put("userAgent", name + "/" + version); }
    public void setMaxCalls(int max) { maxCalls = max; }
    public void setNetworkReachable(boolean on) { settings.put("networkReachable", on); }
    public void setSipNetworkReachable(boolean on) { settings.put("sipNetworkReachable", on); }
    public void setMediaNetworkReachable(boolean on) { settings.put("mediaNetworkReachable", on); }
    public void setKeepAliveEnabled(boolean on) { settings.put("keepAlive", on); }
    public void setAutoIterateForegroundSchedule(int ms) { iterateMs = ms; }
    public void setAutoIterateBackgroundSchedule(int ms) { settings.put("backgroundIterateMs", ms); }
    public void setRegisterOnlyWhenNetworkIsUp(boolean on) { settings.put("registerOnlyWhenNetworkIsUp", on); }
    public void setIpv6Enabled(boolean on) { settings.put("ipv6", on); }
    /**
     * The max argument is ignored: min becomes the single audio port written into every SDP,
     * whereas Linphone picks a port from the range.
     */
    public void setAudioPortRange(int min, int max) { audioPort = min; }
    public void setAudioJittcomp(int ms) { settings.put("jittcomp", ms); }
    public void setAudioAdaptiveJittcompEnabled(boolean on) { settings.put("adaptiveJittcomp", on); }
    public void setAdaptiveRateControlEnabled(boolean on) { settings.put("adaptiveRateControl", on); }
    public void setEchoCancellationEnabled(boolean on) { settings.put("echoCancellation", on); }
    /**
     * This is only stored and no call reads it. A call's microphone state here comes from its
     * CallParams or setMicrophoneMuted, unlike Linphone, where this setting mutes the microphone
     * for all calls.
     */
    public void setMicEnabled(boolean on) { micEnabled = on; }
    public void setMediaEncryption(MediaEncryption e) { settings.put("mediaEncryption", e); }
    public void setPushNotificationEnabled(boolean on) { settings.put("push", on); }
    public void setPushIncomingCallTimeout(int seconds) { settings.put("pushIncomingCallTimeout", seconds); }
    public void enterForeground() { settings.put("foreground", true); }
    public void configureAudioSession() { settings.put("audioSessionConfigured", true); }
    public void activateAudioSession(boolean on) { settings.put("audioSessionActive", on); }
    public void reloadSoundDevices() { settings.put("soundDevicesReloaded", true); }

    public void setAutoIterateEnabled(boolean on) {
        autoIterateEnabled = on;
        handler.removeCallbacks(autoIterate);
        if (on && running) handler.post(autoIterate);
    }

    public PayloadType[] getAudioPayloadTypes() { return payloadTypes.clone(); }
    public void setAudioPayloadTypes(PayloadType[] types) { payloadTypes = types.clone(); }
    public AudioDevice[] getExtendedAudioDevices() { return devices.clone(); }
    public AudioDevice getDefaultInputAudioDevice() { return defaultInput; }
    public AudioDevice getDefaultOutputAudioDevice() { return defaultOutput; }
    public void setDefaultInputAudioDevice(AudioDevice d) { defaultInput = d; }
    public void setDefaultOutputAudioDevice(AudioDevice d) { defaultOutput = d; }
    public void setInputAudioDevice(AudioDevice d) { input = d; }
    public void setOutputAudioDevice(AudioDevice d) { output = d; }

    public void addListener(CoreListenerStub l) { listeners.add(l); }
    public void removeListener(CoreListenerStub l) { listeners.remove(l); }

    /** Opens a SIP stack; its TCP listening point is opened toward the first server that is used. */
    public void start() {
        Properties p = new Properties();
        p.setProperty("javax.sip.STACK_NAME", "core" + stacks.incrementAndGet());
        p.setProperty("gov.nist.javax.sip.STACK_LOGGER", Silent.class.getName());
        p.setProperty("gov.nist.javax.sip.SERVER_LOGGER", Silent.class.getName());
        try {
            stack = new SipStackImpl(p);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        auth = stack.getAuthenticationHelper((transaction, realm) -> credentials(realm), Factory.headers);
        running = true;
        setAutoIterateEnabled(autoIterateEnabled);
    }

    /** Waits up to 3 s for pending (un)registrations, then closes the stack. */
    public void stop() {
        for (long end = System.currentTimeMillis() + 3000; pendingRegisters > 0 && System.currentTimeMillis() < end; iterate()) {
            try { Thread.sleep(10); } catch (InterruptedException e) { break; }
        }
        running = false;
        handler.removeCallbacks(autoIterate);
        if (stack != null) stack.stop();
        stack = null;
        provider = null;
    }

    /** Handles the queued SIP events and calls the listeners, on the calling (main) thread. */
    public void iterate() {
        for (Runnable r; (r = events.poll()) != null; ) r.run();
    }

    void notifyListeners(Consumer<CoreListenerStub> call) {
        events.add(() -> new ArrayList<>(listeners).forEach(call));
    }

    public void clearAllAuthInfo() { authInfos.clear(); }
    public void addAuthInfo(AuthInfo info) { authInfos.add(info); }

    private UserCredentials credentials(String realm) {
        for (AuthInfo a : authInfos) {
            if (a.domain == null || a.domain.equals(realm)) return new UserCredentials() {
                @Override public String getUserName() { return a.username; }
                @Override public String getPassword() { return a.password; }
                @Override public String getSipDomain() { return a.domain; }
            };
        }
        return null;
    }

    public AccountParams createAccountParams() { return new AccountParams(); }
    public Account createAccount(AccountParams params) { return new Account(this, params); }
    public Account[] getAccountList() { return accounts.toArray(new Account[0]); }
    public void setDefaultAccount(Account a) { defaultAccount = a; }

    public void addAccount(Account a) {
        accounts.add(a);
        if (a.params.registerEnabled) a.send(a.params.expires);
    }

    public void removeAccount(Account a) {
        if (accounts.remove(a) && a.params.registerEnabled && a.isRegistered()) a.send(0);
        if (defaultAccount == a) defaultAccount = null;
    }

    public void refreshRegisters() { for (Account a : getAccountList()) a.refreshRegister(); }

    public void ensureRegistered() {
        for (Account a : getAccountList()) if (a.state != RegistrationState.Ok) a.refreshRegister();
    }

    /**
     * The call argument is ignored and the defaults are always returned, whereas Linphone builds
     * the params from the core's configuration and the given call's current state.
     */
    public CallParams createCallParams(Call call) { return new CallParams(); }
    public Call[] getCalls() { return calls.toArray(new Call[0]); }
    public void terminateAllCalls() { for (Call c : getCalls()) c.terminate(); }

    /** The call whose media runs: the first that is not on hold. */
    public Call getCurrentCall() {
        for (Call c : calls) if (c.state != Call.State.Paused && c.state != Call.State.PausedByRemote) return c;
        return null;
    }

    /** Sends INVITE with an SDP offer; a call that cannot be sent is returned ended in Error. */
    public Call inviteAddressWithParams(Address to, CallParams params) {
        Call c = new Call(this, to, java.util.UUID.randomUUID().toString());
        c.local = params.direction;
        c.micMuted = !params.mic;
        calls.add(c);
        try {
            javax.sip.address.Address from = defaultAccount != null ? defaultAccount.params.identity.sip : Factory.addresses.createAddress("sip:anonymous@anonymous.invalid");
            Request r = request(Request.INVITE, to.uri(), from, to.sip, c.callId, 1);
            r.setContent(c.sdp(null), Factory.headers.createContentTypeHeader("application", "sdp"));
            c.setState(Call.State.OutgoingProgress, "Outgoing call in progress");
            c.outgoing = send(r, null, c::onInviteResponse);
        } catch (Exception e) {
            c.ended(Call.State.Error, e.toString());
        }
        return c;
    }

    /** Builds a request from this core's listening point, opening it toward the target first. */
    Request request(String method, javax.sip.address.URI target, javax.sip.address.Address from, javax.sip.address.Address to, String callId, long cseq) throws Exception {
        if (stack == null) throw new IllegalStateException("Core not started");
        if (provider == null) {
            InetAddress local;
            try (DatagramSocket s = new DatagramSocket()) {
                s.connect(InetAddress.getByName(((SipURI) target).getHost()), 5060);
                local = s.getLocalAddress();
            }
            int port;
            try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
            // Only a TCP listening point is ever opened, on a free port chosen by the system. Its
            // address is the local address the system would route through to reach the target
            // host; the UDP socket's connect sends no packet. Linphone instead listens at start on
            // the transports and ports it is configured with.
            point = stack.createListeningPoint(local.getHostAddress(), port, "tcp");
            provider = stack.createSipProvider(point);
            provider.addSipListener(new Events());
        }
        Request r = Factory.messages.createRequest(target, method, Factory.headers.createCallIdHeader(callId), Factory.headers.createCSeqHeader(cseq, method),
                Factory.headers.createFromHeader(from, tag()), Factory.headers.createToHeader(to, null),
                List.of(Factory.headers.createViaHeader(point.getIPAddress(), point.getPort(), "tcp", null)), Factory.headers.createMaxForwardsHeader(70));
        r.addHeader(contact(from));
        return r;
    }

    /** A random From- or To-tag. */
    static String tag() { return Long.toHexString(new java.util.Random().nextLong()); }

    /** This core's contact for the given address of its own user. */
    ContactHeader contact(javax.sip.address.Address self) throws ParseException {
        SipURI u = Factory.addresses.createSipURI(((SipURI) self.getURI()).getUser(), point.getIPAddress() + ":" + point.getPort());
        u.setTransportParam("tcp");
        return Factory.headers.createContactHeader(Factory.addresses.createAddress(u));
    }

    Response response(int code, Request r) throws ParseException { return Factory.messages.createResponse(code, r); }

    /** Sends a request in its own transaction (in the dialog, when one is given). */
    ClientTransaction send(Request r, Dialog dialog, Consumer<ResponseEvent> onResponse) throws Exception {
        ClientTransaction t = provider.getNewClientTransaction(r);
        t.setApplicationData(onResponse);
        if (dialog == null) t.sendRequest(); else dialog.sendRequest(t);
        return t;
    }

    /**
     * Answers a 401 or 407 with the matching credentials: the new transaction, or null when it gives
     * up, as for a request that already carried credentials that were not just stale.
     */
    ClientTransaction answerChallenge(ResponseEvent e, Consumer<ResponseEvent> onResponse) {
        Response res = e.getResponse();
        Request sent = e.getClientTransaction().getRequest();
        WWWAuthenticateHeader challenge = (WWWAuthenticateHeader) res.getHeader(res.getStatusCode() == 401 ? WWWAuthenticateHeader.NAME : ProxyAuthenticateHeader.NAME);
        boolean tried = sent.getHeader(AuthorizationHeader.NAME) != null || sent.getHeader(ProxyAuthorizationHeader.NAME) != null;
        if (challenge == null || tried && !challenge.isStale()) return null;
        try {
            ClientTransaction t = auth.handleChallenge(res, e.getClientTransaction(), provider, 3600);
            t.setApplicationData(onResponse);
            t.sendRequest();
            return t;
        } catch (Exception ex) {
            return null;
        }
    }

    /** Adds the credentials that last answered a challenge in this Call-ID. */
    void addCachedCredentials(Request r) { auth.setAuthenticationHeaders(r); }

    private void request(RequestEvent e) {
        Request r = e.getRequest();
        String method = r.getMethod(), id = ((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId();
        Call call = null;
        for (Call c : calls) if (c.callId.equals(id)) call = c;
        try {
            ServerTransaction t = e.getServerTransaction();
            if (t == null && !method.equals(Request.ACK)) t = provider.getNewServerTransaction(r);
            if (call != null) call.request(method, t, r);
            else if (!method.equals(Request.INVITE)) { if (t != null) t.sendResponse(response(481, r)); }
            else if (calls.size() >= maxCalls) t.sendResponse(response(486, r));
            else new Call(this, new Address(((FromHeader) r.getHeader(FromHeader.NAME)).getAddress()), id).incoming(t);
        } catch (Exception ignored) {
            // A request that cannot be answered is dropped; the far end's transaction times out.
        }
    }

    @SuppressWarnings("unchecked")
    private void respond(ClientTransaction t, ResponseEvent e) {
        if (t != null && t.getApplicationData() instanceof Consumer) ((Consumer<ResponseEvent>) t.getApplicationData()).accept(e);
    }

    /** JAIN-SIP's callbacks, on its own threads: each is queued for iterate(). */
    private class Events implements SipListener {
        @Override public void processRequest(RequestEvent e) { events.add(() -> request(e)); }
        @Override public void processResponse(ResponseEvent e) { events.add(() -> respond(e.getClientTransaction(), e)); }
        @Override public void processTimeout(TimeoutEvent e) { events.add(() -> respond(e.getClientTransaction(), null)); }
        @Override public void processIOException(IOExceptionEvent e) {}
        @Override public void processTransactionTerminated(TransactionTerminatedEvent e) {}
        @Override public void processDialogTerminated(DialogTerminatedEvent e) {}
    }

    /** JAIN-SIP's logger for these stacks: silent, so that it needs no log4j. */
    public static class Silent implements StackLogger, ServerLogger {
        @Override public void logStackTrace() {}
        @Override public void logStackTrace(int level) {}
        @Override public int getLineCount() { return 0; }
        @Override public void logException(Throwable t) {}
        @Override public void logDebug(String s) {}
        @Override public void logDebug(String s, Exception e) {}
        @Override public void logTrace(String s) {}
        @Override public void logFatalError(String s) {}
        @Override public void logError(String s) {}
        @Override public boolean isLoggingEnabled() { return false; }
        @Override public boolean isLoggingEnabled(int level) { return false; }
        @Override public void logError(String s, Exception e) {}
        @Override public void logWarning(String s) {}
        @Override public void logInfo(String s) {}
        @Override public void disableLogging() {}
        @Override public void enableLogging() {}
        @Override public void setBuildTimeStamp(String s) {}
        @Override public void setStackProperties(Properties p) {}
        @Override public String getLoggerName() { return "silent"; }
        @Override public void closeLogFile() {}
        @Override public void logMessage(SIPMessage m, String from, String to, boolean sender, long time) {}
        @Override public void logMessage(SIPMessage m, String from, String to, String status, boolean sender, long time) {}
        @Override public void logMessage(SIPMessage m, String from, String to, String status, boolean sender) {}
        @Override public void logException(Exception e) {}
        @Override public void setSipStack(SipStack s) {}
    }
}
