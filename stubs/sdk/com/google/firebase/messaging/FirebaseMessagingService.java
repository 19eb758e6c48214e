// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging;
// Firebase's servers can't be reached here): an android Service. Pushes don't arrive by
// themselves: the host delivers one by calling onMessageReceived(RemoteMessage) on the
// service (e.g. one made by Robolectric.setupService), and a new token by onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
