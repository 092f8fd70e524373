// Replacement for the SIP engine org.linphone.core, which no registry here serves (see README):
// a call, with real INVITE, ACK, CANCEL, BYE and hold re-INVITEs carrying SDP; the audio settings
// are kept, and no media is sent.
package org.linphone.core;

import java.nio.charset.StandardCharsets;
import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class Call {
    /**
     * This holds only part of Linphone's call states. Transitional ones such as Pausing, Resuming,
     * Updating or OutgoingInit are never reported: pause and resume go straight to Paused or
     * StreamsRunning once the 200 arrives.
     */
    public enum State { IncomingReceived, IncomingEarlyMedia, PushIncomingReceived, OutgoingProgress, OutgoingRinging, Connected, StreamsRunning, Paused, PausedByRemote, Error, End, Released }

    final Core core;
    final Address remote;
    final String callId, toTag = Core.tag();
    State state;
    ServerTransaction invite;
    ClientTransaction outgoing;
    Dialog dialog;
    MediaDirection local = MediaDirection.SendRecv;
    boolean micMuted, speakerMuted;
    float micGain = 1, speakerGain = 1;
    AudioDevice input, output;
    private long sdpVersion;

    Call(Core core, Address remote, String callId) {
        this.core = core;
        this.remote = remote;
        this.callId = callId;
    }

    public State getState() { return state; }
    public Address getRemoteAddress() { return remote; }
    /**
     * These audio setters only store the value; no sound is affected, unlike Linphone, where they
     * change the running stream's mute state and gain.
     */
    public void setMicrophoneMuted(boolean muted) { micMuted = muted; }
    public void setSpeakerMuted(boolean muted) { speakerMuted = muted; }
    public void setMicrophoneVolumeGain(float gain) { micGain = gain; }
    public void setSpeakerVolumeGain(float gain) { speakerGain = gain; }
    public void setInputAudioDevice(AudioDevice d) { input = d; }
    public void setOutputAudioDevice(AudioDevice d) { output = d; }

    /** Answers a ringing call with 200 and an SDP answer; 0 when it was sent. */
    public int acceptWithParams(CallParams params) {
        if (state != State.IncomingReceived) return -1;
        try {
            local = params.direction;
            micMuted = !params.mic;
            invite.sendResponse(reply(200, invite.getRequest()));
            setState(State.Connected, "Connected");
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Declines a ringing call, cancels an unanswered one, or hangs up with BYE. */
    public void terminate() {
        if (state == State.End || state == State.Released || state == State.Error) return;
        try {
            if (state == State.IncomingReceived) invite.sendResponse(core.response(603, invite.getRequest()));
            else if (state == State.OutgoingProgress || state == State.OutgoingRinging) core.provider.getNewClientTransaction(outgoing.createCancel()).sendRequest();
            else core.send(dialog.createRequest(Request.BYE), dialog, null);
        } catch (Exception ignored) {
            // The call ends here even when the far end cannot be told.
        }
        ended(State.End, "Call terminated");
    }

    public void pause() { reinvite(MediaDirection.SendOnly); }
    public void resume() { reinvite(MediaDirection.SendRecv); }

    private void reinvite(MediaDirection d) {
        try {
            local = d;
            Request r = dialog.createRequest(Request.INVITE);
            r.setHeader(core.contact(dialog.getLocalParty()));
            r.setContent(sdp(null), Factory.headers.createContentTypeHeader("application", "sdp"));
            core.send(r, dialog, this::onInviteResponse);
        } catch (Exception ignored) {
            // The call stays as it was.
        }
    }

    void incoming(ServerTransaction t) throws Exception {
        invite = t;
        dialog = t.getDialog();
        core.calls.add(this);
        t.sendResponse(reply(180, t.getRequest()));
        setState(State.IncomingReceived, "Incoming call");
    }

    void request(String method, ServerTransaction t, Request r) throws Exception {
        switch (method) {
            case Request.ACK:
                if (state == State.Connected) setState(State.StreamsRunning, "Streams running");
                break;
            case Request.INVITE:
                t.sendResponse(reply(200, r));
                if (state != State.Paused) setState(receives(direction(r)) ? State.StreamsRunning : State.PausedByRemote, "Updated by remote");
                break;
            case Request.CANCEL:
                t.sendResponse(core.response(200, r));
                invite.sendResponse(core.response(487, invite.getRequest()));
                ended(State.End, "Call cancelled");
                break;
            case Request.BYE:
                t.sendResponse(core.response(200, r));
                ended(State.End, "Call ended");
                break;
            default:
                t.sendResponse(core.response(200, r));
        }
    }

    void onInviteResponse(ResponseEvent e) {
        boolean early = state == State.OutgoingProgress || state == State.OutgoingRinging;
        if (e == null) { if (early) ended(State.Error, "Timeout"); return; }
        Response r = e.getResponse();
        int code = r.getStatusCode();
        ClientTransaction retry = code >= 300 ? core.answerChallenge(e, this::onInviteResponse) : null;
        if (retry != null) {
            if (early) outgoing = retry;
        } else if (code < 200) {
            if (early && code == 180) setState(State.OutgoingRinging, "Ringing");
        } else if (code >= 300) {
            if (early) ended(State.Error, r.getReasonPhrase());
        } else if (state != State.Released) {
            dialog = e.getDialog();
            try { dialog.sendAck(dialog.createAck(((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getSeqNumber())); } catch (Exception ignored) {}
            if (early) setState(State.Connected, "Connected");
            setState(local == MediaDirection.SendRecv ? State.StreamsRunning : State.Paused, "Streams running");
        }
    }

    void ended(State s, String message) {
        setState(s, message);
        setState(State.Released, "Call released");
        core.calls.remove(this);
    }

    void setState(State s, String message) {
        state = s;
        core.notifyListeners(l -> l.onCallStateChanged(core, this, s, message));
    }

    /** A response to the far end's INVITE: To-tag and Contact, and on 200 the SDP answer. */
    private Response reply(int code, Request r) throws Exception {
        Response res = core.response(code, r);
        ToHeader to = (ToHeader) res.getHeader(ToHeader.NAME);
        if (to.getTag() == null) to.setTag(toTag);
        res.addHeader(core.contact(to.getAddress()));
        if (code == 200) res.setContent(sdp(r), Factory.headers.createContentTypeHeader("application", "sdp"));
        return res;
    }

    /** An SDP offer (offer null) or answer with the enabled codecs that both sides have. */
    String sdp(Message offer) {
        String theirs = offer == null || offer.getRawContent() == null ? null : new String(offer.getRawContent(), StandardCharsets.UTF_8);
        MediaDirection d = local;
        if (theirs != null) {
            MediaDirection o = direction(offer);
            boolean send = sends(d) && receives(o), receive = receives(d) && sends(o);
            d = send && receive ? MediaDirection.SendRecv : send ? MediaDirection.SendOnly : receive ? MediaDirection.RecvOnly : MediaDirection.Inactive;
        }
        String ip = core.point.getIPAddress();
        StringBuilder media = new StringBuilder("m=audio " + core.audioPort + " RTP/AVP"), maps = new StringBuilder();
        for (PayloadType p : core.payloadTypes) {
            if (!p.enabled || theirs != null && !theirs.contains(" " + p.mimeType + "/")) continue;
            media.append(' ').append(p.number);
            maps.append("a=rtpmap:").append(p.number).append(' ').append(p.mimeType).append('/').append(p.clockRate).append("\r\n");
        }
        return "v=0\r\no=- " + callId.hashCode() + " " + ++sdpVersion + " IN IP4 " + ip + "\r\ns=Talk\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\n"
                + media + "\r\n" + maps + "a=" + d.name().toLowerCase() + "\r\n";
    }

    static MediaDirection direction(Message m) {
        String sdp = m.getRawContent() == null ? "" : new String(m.getRawContent(), StandardCharsets.UTF_8);
        for (MediaDirection d : MediaDirection.values()) if (sdp.contains("a=" + d.name().toLowerCase())) return d;
        return MediaDirection.SendRecv;
    }

    private static boolean sends(MediaDirection d) { return d == MediaDirection.SendRecv || d == MediaDirection.SendOnly; }
    private static boolean receives(MediaDirection d) { return d == MediaDirection.SendRecv || d == MediaDirection.RecvOnly; }
}
