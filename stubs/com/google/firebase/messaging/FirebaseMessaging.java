/*
 * Stand-in for Google's push service client, which is not to be had here. A topic subscription
 * is logged and answered at once with a completed Task of the real play-services-tasks.
 */
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        Log.i("FirebaseMessaging", "subscribeToTopic " + topic);
        // Completes at once; the real task waits on the server.
        return Tasks.forResult(null);
    }
}
