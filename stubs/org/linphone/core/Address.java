// Replacement for the SIP engine org.linphone.core, which no registry here serves (see README):
// a SIP address parsed by JAIN-SIP.
package org.linphone.core;

import java.text.ParseException;
import javax.sip.address.SipURI;

public class Address {
    final javax.sip.address.Address sip;

    Address(javax.sip.address.Address sip) { this.sip = sip; }

    SipURI uri() { return (SipURI) sip.getURI(); }

    public void setTransport(TransportType t) {
        try { uri().setTransportParam(t.name().toLowerCase()); } catch (ParseException e) { throw new IllegalArgumentException(e); }
    }

    public String getUsername() { return uri().getUser(); }
    public String getDisplayName() { return sip.getDisplayName(); }
    public String asStringUriOnly() { return sip.getURI().toString(); }
    public String asString() { return sip.toString(); }
}
