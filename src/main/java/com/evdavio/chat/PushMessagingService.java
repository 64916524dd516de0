/*
 * Forwards each token FCM issues to PushRegistry.storeFcmToken, which stores it and may queue a
 * refresh job.
 */
package com.evdavio.chat;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Receives the FCM token and hands each new one to PushRegistry.
 */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        PushRegistry.storeFcmToken(this, token);
    }
}
