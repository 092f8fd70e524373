// Replacement for the SIP engine org.linphone.core, which no registry here serves (see README):
// media encryption, kept as a setting (no media is sent).
package org.linphone.core;

/**
 * Linphone also has SRTP, ZRTP and DTLS.
 */
public enum MediaEncryption { None }
