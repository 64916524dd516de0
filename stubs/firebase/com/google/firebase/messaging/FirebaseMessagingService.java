/*
 * Stand-in for Firebase Cloud Messaging's service, whose library does not resolve here and whose
 * servers can't be reached: it only gives PushMessagingService its base class. Nothing calls
 * onNewToken but the code that receives a token: here, the launch class.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
