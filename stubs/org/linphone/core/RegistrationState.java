// Replacement for the SIP engine org.linphone.core, which no registry here serves (see README):
// the state of an account's registration.
package org.linphone.core;

public enum RegistrationState { None, Progress, Ok, Cleared, Failed, Refreshing }
