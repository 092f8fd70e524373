// Replacement for the SIP engine org.linphone.core, which no registry here serves (see README):
// an audio codec that calls offer in their SDP while it is enabled.
package org.linphone.core;

public class PayloadType {
    final int number, clockRate;
    final String mimeType;
    boolean enabled = true;

    PayloadType(int number, String mimeType, int clockRate) {
        this.number = number;
        this.mimeType = mimeType;
        this.clockRate = clockRate;
    }

    public String getMimeType() { return mimeType; }

    public int enable(boolean enabled) { this.enabled = enabled; return 0; }
}
