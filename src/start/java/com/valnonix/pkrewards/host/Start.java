/*
 * Drives the app end to end in one Robolectric test. It serves the stub backend for the whole run,
 * opens the launcher screen, advances the main looper past the splash, waits for the list to
 * finish loading and prints its visible state, then opens the app a second time. Its public static
 * helpers, for launching, opening started activities, idling the looper, tapping into the details,
 * replaying page loads and reading texts, are also used by the test classes, which rely on their
 * behaviour. Output goes to standard out, and the PNGs go under target/start.
 */
package com.valnonix.pkrewards.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bfusion.pkrewards.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valnonix.pkrewards.model.PkItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric, run by ./start (not part of the test run): the backend
 * stand-in is started, the manifest's launcher activity opens, the splash delay passes and the
 * list screen is printed. The app is opened once more, so that the settings the backend gave
 * apply, and the list is saved as target/start/list.png. With claim.row set, that row's reward is
 * opened and claimed, and the list is shown again. With push.data set (a JSON object), that data
 * message is delivered to the app's push service and the notifications are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class Start {

    @Test
    public void start() throws Exception {
        // backend.data chooses the data file. The backend stays up until every step, including
        // claim and push, is done.
        try (Backend backend = new Backend(new File(System.getProperty("backend.data", "stubs/backend/data.json")))) {
            Activity list = showList(launch());
            // Finishing the first list before launching again leaves only the second one in use.
            list.finish();
            System.out.println("-- the app opened again, with the settings the backend gave");
            list = showList(launch());
            save(list.getWindow().getDecorView(), "list");
            String row = System.getProperty("claim.row", "");
            if (!row.isEmpty())
                claim(list, Integer.parseInt(row));
            String push = System.getProperty("push.data", "");
            if (!push.isEmpty())
                push(new JSONObject(push));
        }
    }

    /** Delivers a data message, as the push service would, and prints the notification it posts. */
    private static void push(JSONObject json) throws Exception {
        Map<String, String> data = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Data message values are strings, so each JSON value is read with getString.
            data.put(key, json.getString(key));
        }
        // The service is called directly, as the platform would call it on a data message, so any
        // notification it posts lands in the shadow manager read below.
        pushService().onMessageReceived(new RemoteMessage("/topics/pkrewards", data, null));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println("== notifications");
        // Prints every notification posted so far, not only the one from this message. Each line
        // gives the title, text, post time, style template and the short class name of the
        // activity a tap opens.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            Bundle extras = notification.extras;
            // Each notification needs a content intent naming a component, or this line throws.
            System.out.println(extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " | " + new Date(notification.when) + " | " + extras.getString(Notification.EXTRA_TEMPLATE)
                    + " | opens " + shadowOf(notification.contentIntent).getSavedIntent().getComponent().getShortClassName());
        }
    }

    /** The service the manifest registers for the push service's messages, created as the system does. */
    public static FirebaseMessagingService pushService() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Finds the service by the messaging event action, so the class the manifest registers is
        // found rather than a fixed name. If none is registered, resolveService gives null and
        // this line throws.
        String name = app.getPackageManager().resolveService(event, 0).serviceInfo.name;
        return Robolectric.buildService(Class.forName(name).asSubclass(FirebaseMessagingService.class)).create().get();
    }

    private static Activity showList(Activity splash) throws Exception {
        // Lets five seconds of looper time pass for the splash screen, then takes the activity it
        // started.
        Activity list = next(splash, 5000);
        RecyclerView rows = list.findViewById(R.id.list_view);
        // Loading counts as done once rows appear, the app or no-game layout shows, or the loader
        // hides. The wait fails after ten seconds.
        idleUntil(() -> rows.getChildCount() > 0 || list.findViewById(R.id.linear_app_layout).isShown()
                || list.findViewById(R.id.linear_no_game).isShown() || !list.findViewById(R.id.linear_loader).isShown());
        settle();
        System.out.println("== " + list.getClass().getSimpleName());
        // Prints the latest toast of this test, which after the second launch may still be one
        // from the first.
        if (ShadowToast.getLatestToast() != null)
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        printList(list);
        return list;
    }

    /**
     * Taps the claim button of the given row, shows the details, claims the reward there with the
     * page's redirects played, and goes back to the list.
     */
    private static void claim(Activity list, int row) throws Exception {
        Activity details = openDetails(list, row);
        settle();
        System.out.println("== " + details.getClass().getSimpleName());
        System.out.println(texts(details.getWindow().getDecorView()));
        save(details.getWindow().getDecorView(), "details");

        details.findViewById(R.id.btn_claim).performClick();
        // Read right after the click, so this is the dialog the claim opened, if one showed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
        PkItem item = (PkItem) details.getIntent().getSerializableExtra("pk_object");
        // After the reward's own URL, a second URL carrying pk set to the reward id is played as
        // the final redirect.
        playRedirects(details, item.getUrl(), "https://app.appsflyer.com/com.jellybtn.cashkingmobile?pid=rewards&pk=" + item.getId());
        settle();
        System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
        System.out.println(texts(details.getWindow().getDecorView()));
        save(dialog.getWindow().getDecorView(), "dialog");

        // onBackPressed sets the details' result, and backToList then passes that result to the
        // list.
        details.onBackPressed();
        backToList(list, details);
        settle();
        System.out.println("== back on the list");
        printList(list);
    }

    /** Taps a row's claim button and opens the screen the list then starts, after any interstitial. */
    public static Activity openDetails(Activity list, int row) throws Exception {
        RecyclerView rows = list.findViewById(R.id.list_view);
        // Pops every leftover for-result start from earlier taps, together with one plain started
        // intent per entry. The start waited for below can then only come from this tap.
        while (shadowOf(list).getNextStartedActivityForResult() != null)
            shadowOf(list).getNextStartedActivity();
        rows.getChildAt(row).findViewById(R.id.btn_claim).performClick();
        // The start may come later, after an interstitial closes, hence the wait rather than a
        // direct read.
        idleUntil(() -> shadowOf(list).peekNextStartedActivityForResult() != null);
        return open(shadowOf(list).getNextStartedActivityForResult().intent);
    }

    /** Hands the result of a finished details screen to the list, as the system does. */
    public static void backToList(Activity list, Activity details) {
        // Runs the list's onActivityResult with the code and data the details set. The details
        // activity itself is not finished or destroyed here.
        shadowOf(list).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
    }

    /** The host's part of a page load: the WebView that the claim made is told of each URL in turn. */
    public static void playRedirects(Activity details, String... urls) throws Exception {
        // Reads the private field by name, so the activity must declare a field called webView
        // holding the WebView of the latest claim.
        Field field = details.getClass().getDeclaredField("webView");
        field.setAccessible(true);
        WebView webView = (WebView) field.get(details);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        for (String url : urls) {
            // A URL the client overrides counts as not loaded and gets no onPageFinished. For
            // example, with two URLs where the second is overridden, only the first is reported as
            // finished.
            if (!client.shouldOverrideUrlLoading(webView, url))
                client.onPageFinished(webView, url);
        }
    }

    /** Opens the activity the manifest names as the launcher. */
    public static Activity launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Lets the given time pass, then opens the activity that the screen started. */
    public static Activity next(Activity from, long millis) throws ClassNotFoundException {
        // Advances the main looper's clock, running delayed work such as the splash timer, before
        // the started intent is taken. If nothing was started, open receives null and throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return open(shadowOf(from).getNextStartedActivity());
    }

    public static Activity open(Intent intent) throws ClassNotFoundException {
        // setup() takes the activity through create, start, resume and visible, so the returned
        // activity is on screen.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper until the condition holds, for answers that come from other threads. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Real time bounds the wait, since the answers come over real sockets from the backend
        // process.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives background threads real time to post their results before the next
            // idle.
            Thread.sleep(10);
        }
    }

    /** Gives images and ads a moment to arrive. */
    public static void settle() throws InterruptedException {
        // Runs 100 rounds of 10 ms looper time plus 10 ms real sleep, about one second of each,
        // whether or not anything is pending.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    static void printList(Activity list) {
        // Prints each of the four panels only when it is shown, under its resource entry name.
        for (int id : new int[]{R.id.linear_loader, R.id.linear_app_layout, R.id.linear_no_game, R.id.bannerView})
            if (list.findViewById(id).isShown())
                System.out.println(list.getResources().getResourceEntryName(id) + ": " + texts(list.findViewById(id)));
        RecyclerView rows = list.findViewById(R.id.list_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            View main = row.findViewById(R.id.linear_main);
            // A row without linear_main is taken to be an ad row.
            if (main == null) {
                System.out.println("ad row: " + texts(row));
                continue;
            }
            // The row background must be a plain ColorDrawable. A row counts as read when its
            // colour equals colorListRead.
            int color = ((ColorDrawable) main.getBackground()).getColor();
            boolean read = color == ContextCompat.getColor(list, R.color.colorListRead);
            System.out.println("row: " + texts(row) + (read ? " [read]" : " [unread]"));
        }
    }

    /** The texts of the shown views under this one, joined by " | ". */
    public static String texts(View view) {
        // Hidden views and everything under them are left out. A TextView gives its own text
        // without descending further.
        if (!view.isShown())
            return "";
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                // Empty results are skipped, so separators never double; for example, children
                // giving "A", "" and "B" yield "A | B".
                if (!text.isEmpty())
                    out.append(out.length() > 0 ? " | " : "").append(text);
            }
        }
        return out.toString();
    }

    static void save(View root, String name) throws IOException {
        // The view must already be laid out, since a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
