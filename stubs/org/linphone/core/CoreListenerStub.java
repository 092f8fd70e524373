// Replacement for the SIP engine org.linphone.core, which no registry here serves (see README):
// the callbacks that the app overrides, called on the main thread from Core.iterate().
package org.linphone.core;

/**
 * Linphone's listener has many more callbacks.
 */
public class CoreListenerStub {
    public void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state, String message) {}
    public void onRegistrationStateChanged(Core core, ProxyConfig config, RegistrationState state, String message) {}
    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {}
}
