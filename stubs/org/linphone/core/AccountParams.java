// Replacement for the SIP engine org.linphone.core, which no registry here serves (see README):
// what an account registers: identity, server, expiry, and whether it registers at all.
package org.linphone.core;

public class AccountParams implements Cloneable {
    Address identity, server;
    boolean registerEnabled, unregisterAtStop = true, push, remotePush;
    int expires = 3600;

    public void setIdentityAddress(Address a) { identity = a; }
    public void setServerAddress(Address a) { server = a; }
    public void setRegisterEnabled(boolean on) { registerEnabled = on; }
    public void setExpires(int seconds) { expires = seconds; }
    public void setUnregisterAtStopEnabled(boolean on) { unregisterAtStop = on; }
    public void setPushNotificationAllowed(boolean on) { push = on; }
    public void setRemotePushNotificationAllowed(boolean on) { remotePush = on; }

    @Override public AccountParams clone() {
        try { return (AccountParams) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
}
