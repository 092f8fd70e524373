// Replacement for the SIP engine org.linphone.core, which no registry here serves (see README):
// a SIP transport, used as the URI's transport parameter.
package org.linphone.core;

/**
 * Linphone also has Dtls.
 */
public enum TransportType { Udp, Tcp, Tls }
