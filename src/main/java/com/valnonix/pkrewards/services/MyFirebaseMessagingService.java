/*
 * Receives Firebase Cloud Messaging callbacks, turns them into system notifications that open the
 * splash screen, and stores the current registration token. onMessageReceived handles a message's
 * notification block and its data map separately, so one message carrying both can post two
 * notifications. Each path builds a splash-screen intent and hands it to NotificationHelper. The
 * notification path also sends a local "pushNotification" broadcast with the body. onNewToken
 * stores the token through AppPrefs and then broadcasts it locally as "registrationComplete".
 */
package com.valnonix.pkrewards.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.valnonix.pkrewards.SplashScreenActivity;
import com.valnonix.pkrewards.util.AppPrefs;
import com.valnonix.pkrewards.util.AppUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private final static String logTag = "MyFirebaseMessagingService";

    /**
     * Creates a new NotificationHelper for each call, and that helper reads its channel id from
     * the context's resources.
     */
    private void showNotification(Context context, String title, String message, Intent intent, String imageUrl, Integer id, Long dateTime) {
        AppUtils.logDebug(logTag, "showNotification => " + message);
        new NotificationHelper(context).showNotificationMessage(title, message, intent, imageUrl, id, dateTime);
    }

    private void handleNotification(String title, String message) {
        AppUtils.logDebug(logTag, "handleNotification title => " + title);
        AppUtils.logDebug(logTag, "handleNotification message => " + message);

        // The local broadcast goes out before the notification and even when the body is empty,
        // because only NotificationHelper skips empty messages.
        final Intent intent = new Intent("pushNotification");
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        NotificationHelper notificationHelper = new NotificationHelper(getApplicationContext());

        // CLEAR_TASK combined with NEW_TASK clears any existing task, so a tap restarts the app at
        // the splash screen.
        Intent intentResult = new Intent(getApplicationContext(), SplashScreenActivity.class);
        intentResult.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Uses the fixed id 0 and no image, so a later notification posted with id 0 replaces this
        // one, including a data message without an "id" key.
        notificationHelper.showNotificationMessage(title, message, intentResult, "", 0, System.currentTimeMillis());
    }

    private void handleDataMessage(String title, String message, String imageUrl, Integer id, Long dateTime) {

        final Intent intentResult = new Intent(getApplicationContext(), SplashScreenActivity.class);
        intentResult.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        showNotification(getApplicationContext(), title, message, intentResult, imageUrl, id, dateTime);
    }

    private void storeFcmToken(String newToken) {
        // A null token is stored as an empty string, so AppPrefs always receives a non-null value.
        if (newToken == null) {
            newToken = "";
        } else {
            AppUtils.logDebug(logTag, "NewFCMToken received");
        }
        AppPrefs.setFcmToken(newToken);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        AppUtils.logDebug(logTag, "Call onMessageReceived");
        if (message == null) {
            return;
        }
        AppUtils.logDebug(logTag, "getFrom => " + message.getFrom());
        AppUtils.logDebug(logTag, "onMessageReceived => " + message.getData());

        if (message.getNotification() != null) {
            String title = message.getNotification().getTitle();
            String body = message.getNotification().getBody();
            handleNotification(title, body);
        }

        if (message.getData().size() > 0) {
            try {

                // A "test_notification" key stops only the data path, so a notification block in
                // the same message has already been shown above.
                if (message.getData().containsKey("test_notification")) {
                    return;
                }
                String title = message.getData().get("title");
                String body = message.getData().get("message");
                String imageUrl = "";
                // Defaults for absent keys are id 0 and the current time as the timestamp.
                Integer id = 0;
                Long dateTime = System.currentTimeMillis();
                if (message.getData().containsKey("id")) {
                    // A non-numeric id such as "abc" makes Integer.valueOf throw
                    // NumberFormatException, which the catch below swallows, so no data
                    // notification is posted.
                    id = Integer.valueOf(message.getData().get("id"));
                }
                if (message.getData().containsKey("date_time")) {
                    String dateTimeStr = message.getData().get("date_time");
                    dateTime = AppUtils.parseDateToMillis(dateTimeStr);
                }
                if (message.getData().containsKey("image")) {
                    imageUrl = message.getData().get("image");
                }
                AppUtils.logDebug(logTag, "Title = "
                        + title + ", Message = "
                        + body + ", Image = " + imageUrl + ", Id = " + id + " DateTime = " + dateTime);
                // Title and body are null when their keys are missing, and NotificationHelper
                // posts nothing when the body is null or empty.
                handleDataMessage(title, body, imageUrl, id, dateTime);

            } catch (Exception e) {
                e.printStackTrace();

            }

        }
    }

    // Receives a new FCM token
    @Override
    public void onNewToken(String token) {
        // The token is stored before the broadcast, and the broadcast carries the raw value, which
        // may be null while the stored value is "".
        super.onNewToken(token);
        storeFcmToken(token);
        // Broadcast FCMToken to registered receivers
        final Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
