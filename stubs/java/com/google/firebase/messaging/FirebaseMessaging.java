// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging), which no
// public Maven registry serves. There is no push server behind it: tokens come only through
// deliverToken, and messages only through deliver.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null)
            instance = new FirebaseMessaging();
        return instance;
    }

    /** Hands a new token to the app's service, as the push service does when the token changes. */
    public void deliverToken(FirebaseMessagingService service, String token) {
        service.onNewToken(token);
    }

    /** Hands a received push message to the app's service. */
    public void deliver(FirebaseMessagingService service, RemoteMessage message) {
        service.onMessageReceived(message);
    }

    /** Accepted as asked; with no server here, topic messages come through deliver like any other. */
    public Task<Void> subscribeToTopic(String topic) {
        return new Task<>();
    }
}
