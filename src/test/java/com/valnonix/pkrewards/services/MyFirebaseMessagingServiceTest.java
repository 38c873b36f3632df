/*
 * Tests of the push service, obtained through Start.pushService and fed RemoteMessages and new
 * tokens directly. Results are read from the shadow NotificationManager, from local broadcasts
 * caught by receive, from AppPrefs and from the FirebaseMessaging log lines. Data messages with a
 * numeric id and a non-empty message become notifications under that id that open the splash. A
 * message with a notification part is broadcast and shown under id 0. Some tests start a Backend
 * so that image URLs can be fetched.
 */
package com.valnonix.pkrewards.services;

import static com.valnonix.pkrewards.host.Start.pushService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.valnonix.pkrewards.SplashScreenActivity;
import com.valnonix.pkrewards.host.Backend;
import com.valnonix.pkrewards.host.Start;
import com.valnonix.pkrewards.util.AppPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Reads the arguments as key, value pairs. An odd count throws ArrayIndexOutOfBoundsException,
     * and a repeated key keeps its last value.
     */
    private static Map<String, String> data(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            data.put(pairs[i], pairs[i + 1]);
        return data;
    }

    private static void deliver(Map<String, String> data) throws Exception {
        // Sends a data-only message to the topic; the notification part is null.
        pushService().onMessageReceived(new RemoteMessage("/topics/pkrewards", data, null));
    }

    /** Collects the intents of one local broadcast action. */
    private List<Intent> receive(String action) {
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Adds the token that AppPrefs holds at delivery time as "stored", so a test can
                // see whether the token was saved before the broadcast went out. Receivers are
                // never unregistered.
                received.add(intent.putExtra("stored", AppPrefs.getFcmToken()));
            }
        }, new IntentFilter(action));
        return received;
    }

    @Test
    public void aDataMessagePostsANotificationUnderItsIdThatOpensTheSplash() throws Exception {
        // The Backend serves the image URLs while both messages are handled and is closed before
        // the assertions.
        try (Backend backend = new Backend()) {
            deliver(data("id", "7", "title", "New reward", "message", "50 free spins", "date_time", "2026-12-14 14:30:00",
                    "image", "http://images.example/upload/type_image/spins.png"));
            // This message has no date_time, and its image gives no picture, so it falls back to
            // the big-text style.
            deliver(data("id", "8", "title", "More", "message", "No picture", "image", "http://images.example/upload/type_image/none.png"));
        }
        Notification seven = shadowOf(notifications).getNotification(7);
        assertEquals("New reward", seven.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The date_time is read as UTC, giving the same millis that AppUtilsTest expects.
        assertEquals(1797258600000L, seven.when);
        assertEquals(Notification.BigPictureStyle.class.getName(), seven.extras.getString(Notification.EXTRA_TEMPLATE));
        Intent opens = shadowOf(seven.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), opens.getComponent().getClassName());
        // The flags must be exactly these two, so tapping the notification starts a fresh task at
        // the splash.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, opens.getFlags());
        assertEquals(Notification.BigTextStyle.class.getName(),
                shadowOf(notifications).getNotification(8).extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(notifications.getNotificationChannel("pkrewards_channel"));
    }

    @Test
    public void aNewTokenIsStoredBeforeItsBroadcastAndShortensTheSplash() throws Exception {
        List<Intent> received = receive("registrationComplete");
        pushService().onNewToken("token-42");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("token-42", received.get(0).getStringExtra("token"));
        // Both extras equal the new token, which shows it was stored before the broadcast.
        assertEquals("token-42", received.get(0).getStringExtra("stored"));
        Activity splash = Start.launch();
        // A stored token cuts the splash wait to one second, so an activity has started by 1000
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        assertNotNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aNotificationPartIsBroadcastAndShownUnderIdZero() throws Exception {
        List<Intent> received = receive("pushNotification");
        // No data fields and only a notification part: the body is broadcast as "message" and also
        // shown as a notification under id 0.
        pushService().onMessageReceived(new RemoteMessage("/topics/pkrewards", data(),
                new RemoteMessage.Notification("Hello", "A new reward is out")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("A new reward is out", received.get(0).getStringExtra("message"));
        Notification zero = shadowOf(notifications).getNotification(0);
        assertEquals("A new reward is out", zero.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(zero.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void testEmptyAndBadIdMessagesShowNothing() throws Exception {
        // Test messages are ignored, as are an empty message and a non-numeric id ("five"); none
        // of these posts a notification.
        deliver(data("test_notification", "1", "id", "3", "title", "Test", "message", "Ignored"));
        deliver(data("id", "4", "title", "Empty", "message", ""));
        deliver(data("id", "five", "title", "Bad id", "message", "Not shown"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void theTopicIsAskedUntilOneSubscriptionSucceeds() {
        // The first idle lets the subscription started at app start succeed and set the stored
        // flag.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppPrefs.getIsSubscribe());
        ((android.app.Application) app).onCreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Counts the subscribe requests logged under FirebaseMessaging. The second onCreate sees
        // the stored flag, so the count stays at 1.
        long asked = ShadowLog.getLogsForTag("FirebaseMessaging").stream()
                .filter(log -> log.type == Log.INFO && log.msg.equals("subscribeToTopic pkrewards")).count();
        assertEquals(1, asked);
    }
}
