/*
 * Robolectric tests that open PostListActivity against a local Backend and check what the list
 * shows and stores. Each test creates its Backend, sometimes from an edited copy of
 * stubs/backend/data.json, then opens the activity and waits through idleUntil or settle from
 * Start. The assertions read views, AppPrefs, toasts and the intents the activity started. The
 * backend field is shared by the test and the @After method, which closes it. The order matters: a
 * Backend created after openList only answers later requests, which the retry test depends on.
 */
package com.valnonix.pkrewards;

import static com.valnonix.pkrewards.host.Start.idleUntil;
import static com.valnonix.pkrewards.host.Start.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bfusion.pkrewards.R;
import com.valnonix.pkrewards.host.Backend;
import com.valnonix.pkrewards.host.HostApplication;
import com.valnonix.pkrewards.util.AppPrefs;
import com.valnonix.pkrewards.util.AppUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PostListActivityTest {

    /**
     * Set by each test and closed in stopBackend, so one test's server never serves the next test.
     */
    private Backend backend;

    @After
    public void stopBackend() {
        // A test that fails before it creates a Backend leaves this null.
        if (backend != null)
            backend.close();
    }

    /** The backend stand-in on a copy of its data file with one text replaced. */
    static Backend backend(String text, String replacement) throws Exception {
        // Writes to a new temp file, so the shared data.json is never changed. String.replace
        // swaps every occurrence. If the text is absent, the copy is left as it was and nothing
        // reports it.
        Path data = Files.createTempFile("data", ".json");
        // The path is relative to the working directory, so the tests must run from the project
        // root.
        String json = new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")), "UTF-8");
        Files.write(data, json.replace(text, replacement).getBytes("UTF-8"));
        return new Backend(data.toFile());
    }

    static PostListActivity openList() {
        // setup() drives the activity through create, start, resume and visible, so its first
        // request is already on its way when this returns.
        return Robolectric.buildActivity(PostListActivity.class).setup().get();
    }

    /**
     * Returns only after at least one row has been laid out, so a caller can read getChildAt(0)
     * right away.
     */
    static RecyclerView rows(PostListActivity list) throws InterruptedException {
        RecyclerView rows = list.findViewById(R.id.list_view);
        idleUntil(() -> rows.getChildCount() > 0);
        return rows;
    }

    /**
     * Removes the game's MainActivity from the shadow package manager, so the activity finds the
     * game missing.
     */
    static void removeGame() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeActivity(
                new ComponentName(HostApplication.GAME_PACKAGE, HostApplication.GAME_PACKAGE + ".MainActivity"));
    }

    static String text(View row, int id) {
        // Throws ClassCastException if the id is not a TextView in the row.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheRewardsAndStoresTheBackendSettings() throws Exception {
        backend = new Backend();
        PostListActivity list = openList();
        View first = rows(list).getChildAt(0);

        assertEquals("25 free spins", text(first, R.id.txt_title));
        // The expected text goes through formatDate too, because the shown time depends on the
        // default time zone of the JVM.
        assertEquals(AppUtils.formatDate("2026-12-14 14:30:00"), text(first, R.id.txt_posted_on));
        // The view count from the data is shortened by formatNumber, which truncates (1299 gives
        // "1.2k").
        assertEquals("1.2k", text(first, R.id.txt_view_count));
        // The unread colour shows that no view has been recorded yet for this post.
        assertEquals(ContextCompat.getColor(list, R.color.colorListUnread),
                ((ColorDrawable) first.findViewById(R.id.linear_main).getBackground()).getColor());
        // These values come from the backend's answer and are kept in AppPrefs for later screens.
        assertEquals("1", AppPrefs.getUserId());
        assertEquals("http://backend.example/download/pkrewards.apk", AppPrefs.getDownloadUrl());
        assertTrue(AppPrefs.getClaimNow());
        assertTrue(AppPrefs.getAdOpen());
        assertEquals("native-1", AppPrefs.getFbNativeId());
    }

    @Test
    public void anOldVersionGetsTheUpdateScreen() throws Exception {
        // Raising the minimum version to 2 puts this build below it, so the activity shows the
        // update layout instead of the list.
        backend = backend("\"min_app_version\": 1", "\"min_app_version\": 2");
        PostListActivity list = openList();
        View app = list.findViewById(R.id.linear_app_layout);
        idleUntil(app::isShown);
        assertEquals(list.getString(R.string.update_now), text(list.getWindow().getDecorView(), R.id.app_action));
        list.findViewById(R.id.app_action).performClick();
        // Update opens the store page for this package through a market: URI, not the download
        // URL.
        assertEquals("market://details?id=com.bfusion.pkrewards", shadowOf(list).getNextStartedActivity().getDataString());
    }

    @Test
    public void anotherPackageGetsTheDownloadScreenFromTheData() throws Exception {
        // With a package name that differs from the app's own, the activity shows the download
        // layout. It also stores the name it was given.
        backend = backend("\"package_name\": \"com.bfusion.pkrewards\"", "\"package_name\": \"com.bfusion.pkrewards2\"");
        PostListActivity list = openList();
        View app = list.findViewById(R.id.linear_app_layout);
        idleUntil(app::isShown);
        assertEquals("This app is no longer served. Download the new one.", text(app, R.id.app_description));
        assertEquals(list.getString(R.string.download_now), text(app, R.id.app_action));
        assertEquals("com.bfusion.pkrewards2", AppPrefs.getSavedPackageName());
    }

    @Test
    public void aDeviceWithoutIdGetsTheMessageAsAToast() throws Exception {
        backend = new Backend();
        // An empty device id makes the backend answer with an error message, which the activity
        // shows as a toast.
        AppPrefs.setDeviceId("");
        openList();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("device_id is required", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutTheGameNothingIsRequested() throws Exception {
        backend = new Backend();
        removeGame();
        // When the game is missing, the activity stops before any request. The user id keeps its
        // stored "0" and pull-to-refresh is disabled.
        PostListActivity list = openList();
        settle();
        assertTrue(list.findViewById(R.id.linear_no_game).isShown());
        assertFalse(list.findViewById(R.id.swipeRefreshLayout).isEnabled());
        assertEquals("0", AppPrefs.getUserId());
    }

    @Test
    public void aFailedRequestIsTriedAgainAfterThreeSecondsAndAFailedRefreshStopsItsSpinner() throws Exception {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        PostListActivity list = openList();
        settle();
        backend = new Backend();
        settle();
        // After the failure the loader is still showing, because a retry is pending and no error
        // has replaced it.
        assertTrue(list.findViewById(R.id.linear_loader).isShown());
        // Two more seconds of main-looper time let the delayed retry run, and this time the
        // Backend answers it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("25 free spins", text(rows(list).getChildAt(0), R.id.txt_title));

        // The proxy port is pointed at 9 again before the refresh, so that this request fails; the
        // test only waits for the spinner to be cleared.
        System.setProperty("https.proxyPort", "9");
        SwipeRefreshLayout swipe = refresh(list);
        idleUntil(() -> !swipe.isRefreshing());
    }

    @Test
    public void anAnswerWithoutAnExpectedFieldShowsAServerErrorInPlaceOfTheLoader() throws Exception {
        // Renaming the claim_now key leaves the answer without a field the activity reads. The
        // activity then shows server_error, hides the loader and keeps the list area visible.
        backend = backend("\"claim_now\"", "\"claim_later\"");
        PostListActivity list = openList();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(list.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        assertFalse(list.findViewById(R.id.linear_loader).isShown());
        assertTrue(list.findViewById(R.id.swipeRefreshLayout).isShown());
    }

    /** Pulls the list down, as a user does. */
    private static SwipeRefreshLayout refresh(PostListActivity list) throws Exception {
        // setRefreshing(true) alone never calls the OnRefreshListener, so the private mListener is
        // read by reflection and called directly. If that field is renamed, this throws
        // NoSuchFieldException.
        SwipeRefreshLayout swipe = list.findViewById(R.id.swipeRefreshLayout);
        swipe.setRefreshing(true);
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        return swipe;
    }

    @Test
    public void pullToRefreshReloadsFromTheTop() throws Exception {
        backend = new Backend();
        PostListActivity list = openList();
        RecyclerView rows = rows(list);
        // Records a view of post 101 for user 1 directly at the API, outside the app, so the
        // reload must return the first row as read.
        HttpURLConnection view = (HttpURLConnection) new URL("https://rewards.example/api/pk_view.php").openConnection();
        view.setDoOutput(true);
        try (OutputStream out = view.getOutputStream()) {
            out.write("user_id=1&pk_id=101".getBytes("UTF-8"));
        }
        assertEquals(200, view.getResponseCode());
        // Scrolling down first shows that the refresh both reloads the data and brings the list
        // back to position 0.
        rows.scrollToPosition(5);
        settle();

        SwipeRefreshLayout swipe = refresh(list);
        idleUntil(() -> !swipe.isRefreshing());
        settle();

        assertEquals(0, ((LinearLayoutManager) rows.getLayoutManager()).findFirstVisibleItemPosition());
        assertEquals(ContextCompat.getColor(list, R.color.colorListRead),
                ((ColorDrawable) rows.getChildAt(0).findViewById(R.id.linear_main).getBackground()).getColor());
    }

    @Test
    public void theMenuSharesAndRatesTheDownloadUrl() throws Exception {
        backend = new Backend();
        PostListActivity list = openList();
        // Waiting for the rows ensures the download URL from the answer is already in AppPrefs
        // before the menu reads it.
        rows(list);
        shadowOf(list).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(list).getNextStartedActivity();
        // The share item starts a chooser, and the real ACTION_SEND intent is carried inside it as
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://backend.example/download/pkrewards.apk", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(list).clickMenuItem(R.id.action_rate_us);
        // Rate us opens the stored download URL, unlike the update button, which opens a market:
        // URI.
        assertEquals("http://backend.example/download/pkrewards.apk", shadowOf(list).getNextStartedActivity().getDataString());
    }
}
