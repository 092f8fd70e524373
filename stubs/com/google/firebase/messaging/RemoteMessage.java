// Plain stand-in for Google's push service (com.google.firebase.messaging), which no registry here
// serves (see README): a push message, of which the app reads nothing.
package com.google.firebase.messaging;

/**
 * No getData() or other getters here, unlike Firebase's RemoteMessage.
 */
public class RemoteMessage {
}
