// Replacement for the SIP engine org.linphone.core, which no registry here serves (see README):
// an account, registered with REGISTER (digest auth answered, and its credentials reused) and
// unregistered with Expires 0.
package org.linphone.core;

import java.util.UUID;
import javax.sip.ResponseEvent;
import javax.sip.header.CSeqHeader;
import javax.sip.message.Request;

public class Account {
    final Core core;
    final String callId = UUID.randomUUID().toString();
    AccountParams params;
    RegistrationState state = RegistrationState.None;
    long cseq;
    boolean pending;

    Account(Core core, AccountParams params) {
        this.core = core;
        this.params = params;
    }

    public RegistrationState getState() { return state; }
    public AccountParams getParams() { return params; }

    /** Registers or unregisters when the new params turn registration on or off. */
    public void setParams(AccountParams p) {
        boolean was = params.registerEnabled;
        params = p;
        if (!core.accounts.contains(this) || was == p.registerEnabled) return;
        if (p.registerEnabled) send(p.expires);
        else if (isRegistered()) send(0);
    }

    public void refreshRegister() { if (params.registerEnabled && !pending) send(params.expires); }

    boolean isRegistered() { return state == RegistrationState.Ok || state == RegistrationState.Refreshing; }

    /**
     * Nothing here schedules a new REGISTER before the expiry runs out; a refresh happens only
     * through refreshRegister, ensureRegistered or a params change. Linphone, by contrast,
     * refreshes registrations on its own before they expire.
     */
    void send(int expires) {
        pending = true;
        core.pendingRegisters++;
        if (expires > 0) setState(state == RegistrationState.Ok ? RegistrationState.Refreshing : RegistrationState.Progress, "Registration in progress");
        try {
            Request r = core.request(Request.REGISTER, params.server.uri(), params.identity.sip, params.identity.sip, callId, ++cseq);
            r.addHeader(Factory.headers.createExpiresHeader(expires));
            core.addCachedCredentials(r);
            core.send(r, null, e -> answered(e, expires));
        } catch (Exception e) {
            done(RegistrationState.Failed, e.toString());
        }
    }

    private void answered(ResponseEvent e, int expires) {
        if (e == null) { done(RegistrationState.Failed, "Timeout"); return; }
        cseq = Math.max(cseq, ((CSeqHeader) e.getClientTransaction().getRequest().getHeader(CSeqHeader.NAME)).getSeqNumber());
        int code = e.getResponse().getStatusCode();
        if (code < 200 || core.answerChallenge(e, next -> answered(next, expires)) != null) return;
        done(code >= 300 ? RegistrationState.Failed : expires == 0 ? RegistrationState.Cleared : RegistrationState.Ok, e.getResponse().getReasonPhrase());
    }

    private void done(RegistrationState s, String message) {
        pending = false;
        core.pendingRegisters--;
        setState(s, message);
    }

    private void setState(RegistrationState s, String message) {
        state = s;
        core.notifyListeners(l -> l.onAccountRegistrationStateChanged(core, this, s, message));
    }
}
