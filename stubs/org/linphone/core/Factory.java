// Replacement for the SIP engine org.linphone.core, which no registry here serves (see README):
// creates cores, credentials and addresses; JAIN-SIP's factories are built directly (see README).
package org.linphone.core;

import android.content.Context;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;
import java.text.ParseException;

public class Factory {
    private static final Factory INSTANCE = new Factory();
    static final AddressFactoryImpl addresses = new AddressFactoryImpl();
    static final HeaderFactoryImpl headers = new HeaderFactoryImpl();
    static final MessageFactoryImpl messages = new MessageFactoryImpl();
    boolean debug;

    public static Factory instance() { return INSTANCE; }

    public void setDebugMode(boolean on, String tag) { debug = on; }

    /**
     * Ignores both config files, unlike Linphone.
     */
    public Core createCore(String config, String factoryConfig, Context context) { return new Core(); }

    /**
     * Drops userId, ha1, realm and algorithm, unlike Linphone.
     */
    public AuthInfo createAuthInfo(String username, String userId, String password, String ha1, String realm, String domain, String algorithm) {
        return new AuthInfo(username, password, domain);
    }

    /** Returns null when the text is no SIP address. */
    public Address createAddress(String address) {
        try { return new Address(addresses.createAddress(address)); } catch (ParseException e) { return null; }
    }
}
