// Plain stand-in for Google's push service (com.google.firebase.messaging), which no registry here
// serves (see README): a Service whose two callbacks the app overrides. Nothing delivers pushes;
// a test hands a message or a token to the callbacks.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {}

    public void onNewToken(String token) {}

    @Override public IBinder onBind(Intent intent) { return null; }
}
