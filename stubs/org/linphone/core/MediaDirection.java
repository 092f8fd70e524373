// Replacement for the SIP engine org.linphone.core, which no registry here serves (see README):
// an SDP media direction.
package org.linphone.core;

public enum MediaDirection { Inactive, SendOnly, RecvOnly, SendRecv }
