// Replacement for the SIP engine org.linphone.core, which no registry here serves (see README):
// the older form of an account, named only by the listener callback that the app overrides.
package org.linphone.core;

/**
 * Empty, unlike Linphone's ProxyConfig.
 */
public class ProxyConfig {
}
