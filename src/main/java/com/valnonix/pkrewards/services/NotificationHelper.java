/*
 * Builds and posts a system notification from a title, HTML-formatted text, a tap intent and an
 * optional image URL. showNotificationMessage is the entry point: it drops empty bodies and wraps
 * the intent in a PendingIntent keyed by the notification id. It then downloads the image over
 * HTTP when the URL looks valid and passes everything to showNotification. That method creates the
 * channel on Android O and later, sets the style, lights, vibration, priority and visibility
 * according to API level, and plays the default sound itself before posting. The feature flags are
 * set only in the constructor, where all of them are on.
 */
package com.valnonix.pkrewards.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;

import com.bfusion.pkrewards.R;
import com.valnonix.pkrewards.util.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotificationHelper {
    private static String logTag = NotificationHelper.class.getSimpleName();

    private Context context;

    /**
     * Read once from a string resource and used both for the builder and for the channel created
     * on O and later, so both always name the same channel.
     */
    private String channelId;
    private boolean enabled;
    private boolean vibrate;
    private boolean playSound;
    private boolean showLights;
    private int ledColor;
    /**
     * LED blink timing in milliseconds: 3 s on, then 3 s off.
     */
    private int ledOnMs = 3000;
    private int ledOffMs = 3000;

    /**
     * Alternating delay and vibrate durations in milliseconds: wait 0, vibrate 300, pause 400,
     * vibrate 300, about 1 s in total.
     */
    private long[] vibratePattern = new long[]{
            0L, 300L, 400L, 300L
    };

    NotificationHelper(Context context) {
        this.context = context;
        this.enabled = true;
        this.playSound = true;
        this.vibrate = true;
        this.showLights = true;
        this.ledColor = Color.RED;
        this.channelId = context.getResources().getString(R.string.notificationChannelId);
    }

    /**
     * Opens a blocking HTTP connection and decodes the response stream. Any IOException, such as
     * an unreachable host, returns null, so the caller falls back to the text style. The finally
     * block disconnects the connection on every path.
     */
    private Bitmap loadBitmap(String src) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The sound is played here because the channel on O and later is created without sound. The
     * tone falls back from notification to alarm to ringtone and plays nothing if all three are
     * null. Any exception during playback is printed and ignored.
     */
    private void playDefaultRingtone() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (notification == null) {
                // Backup plan
                notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            }
            if (notification == null) {
                // Backup plan 2
                notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
            if (notification != null) {
                Ringtone r = RingtoneManager.getRingtone(context, notification);
                r.play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showNotification(NotificationCompat.Builder notificationBuilder, String title, String message, PendingIntent intent, Bitmap bitmap, Integer id, Long dateTime) {
        AppUtils.logDebug(logTag, "showNotification");
        if (!enabled) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel's visible name and description come from this notification's title and
            // message. Re-creating an existing id can update those, but its importance is fixed by
            // the first creation.
            NotificationChannel channel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(message);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Disable channel sound.
            channel.setSound(null, null);

            // On O and later the device vibrates immediately, before posting, and the -1 plays the
            // waveform once without repeating.
            if (vibrate) {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    vibrator.vibrate(VibrationEffect.createWaveform(vibratePattern, -1));
                }
            }
            notificationManager.createNotificationChannel(channel);
        }

        // Title and message are parsed as HTML, so tags such as <b> are rendered while plain text
        // passes unchanged. setWhen shows the dateTime passed in.
        notificationBuilder = notificationBuilder
                .setTicker(Html.fromHtml(title))
                .setAutoCancel(true)
                .setChannelId(channelId)
                .setContentTitle(Html.fromHtml(title))
                .setContentText(Html.fromHtml(message))
                .setContentIntent(intent).setWhen(dateTime)
                .setSmallIcon(R.drawable.stat_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setShowWhen(true);

        // A downloaded image selects the expanded picture style with the message as its summary.
        // Otherwise the full message is shown as expanded text.
        if (bitmap != null) {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.setBigContentTitle(Html.fromHtml(title));
            bigPictureStyle.setSummaryText(Html.fromHtml(message));
            bigPictureStyle.bigPicture(bitmap);

            notificationBuilder.setStyle(bigPictureStyle);
        } else {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(Html.fromHtml(message));
            notificationBuilder.setStyle(bigTextStyle);
        }

        if (showLights) {
            notificationBuilder.setLights(ledColor, ledOnMs, ledOffMs);
        }
        if (vibrate) {
            notificationBuilder.setVibrate(vibratePattern);
        }
        // On O and later the channel importance governs prominence. Below O the builder's priority
        // and visibility apply, and before Lollipop no visibility is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = notificationBuilder
                    .setPriority(5)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);

            notificationBuilder = notificationBuilder
                    .setVisibility(Notification.VISIBILITY_PUBLIC);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationBuilder = notificationBuilder
                    .setPriority(4);
            notificationBuilder = notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder = notificationBuilder
                    .setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        Notification notification = notificationBuilder.build();

        if (notificationManager != null) {
            if (playSound) {
                playDefaultRingtone();
            }
            if (vibrate) {
                // OR-ing keeps any existing default bits while adding the system vibration.
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
            // Posting with an id that is already shown replaces that notification, so messages
            // sharing an id, such as the default 0, do not stack.
            notificationManager.notify(id, notification);
        }
    }

    void showNotificationMessage(String title, String message, Intent intent, String imageUrl, Integer id, Long dateTime) {
        AppUtils.logDebug(logTag, "showNotificationMessage => " + title + " , " + message);
        // Check for empty push message
        if (TextUtils.isEmpty(message)) {
            return;
        }
        // Creates Notification Builder
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);

        // The notification id is the request code, so each notification keeps its own extras, and
        // FLAG_UPDATE_CURRENT only updates the one that it replaces.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap image = null;
        // The URL must be longer than 4 characters and match Patterns.WEB_URL. For example, "abc"
        // skips the download and leaves image null.
        if (!TextUtils.isEmpty(imageUrl)) {
            if (imageUrl.length() > 4 && Patterns.WEB_URL.matcher(imageUrl).matches()) {
                image = loadBitmap(imageUrl);
            }
        }

        showNotification(notificationBuilder, title, message, resultPendingIntent, image, id, dateTime);
    }
}
