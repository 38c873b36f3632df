/*
 * Tests the details screen of the second reward, id 102, opened from the list. It covers the claim
 * dialog's loading, success and error states as page URLs are replayed, opening the game or the
 * store, the result handed back to the list, and the toast shown without a network. Each test
 * starts a stub backend, opens the list, posts a notification under 102 and taps row 1, and the
 * backend is closed after each test. The WebView is read through its private field so that its
 * destroy calls can be checked.
 */
package com.valnonix.pkrewards;

import static com.valnonix.pkrewards.host.Start.backToList;
import static com.valnonix.pkrewards.host.Start.openDetails;
import static com.valnonix.pkrewards.host.Start.playRedirects;
import static com.valnonix.pkrewards.host.Start.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valnonix.pkrewards.PostListActivityTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.bfusion.pkrewards.R;
import com.valnonix.pkrewards.host.Backend;
import com.valnonix.pkrewards.host.HostApplication;
import com.valnonix.pkrewards.model.PkItem;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PostDetailsActivityTest {

    private static final String APPSFLYER = "https://app.appsflyer.com/com.jellybtn.cashkingmobile?pk=102";
    private Backend backend;
    private PostListActivity list;
    private Activity details;

    @Before
    public void openTheSecondReward() throws Exception {
        backend = new Backend();
        list = PostListActivityTest.openList();
        PostListActivityTest.rows(list);
        // Posting under the reward's id before the details open lets a test check that opening
        // them cancels this notification.
        notifications().notify(102, new Notification());
        details = openDetails(list, 1);
    }

    @After
    public void stopBackend() {
        backend.close();
    }

    private NotificationManager notifications() {
        return (NotificationManager) list.getSystemService(Activity.NOTIFICATION_SERVICE);
    }

    private Dialog claim() {
        details.findViewById(R.id.btn_claim).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private PkItem result() {
        // Reads the reward from the result intent the details set. That intent is null until a
        // result has been set.
        return (PkItem) shadowOf(details).getResultIntent().getSerializableExtra("pk_object");
    }

    private WebView webView() throws Exception {
        Field field = PostDetailsActivity.class.getDeclaredField("webView");
        field.setAccessible(true);
        return (WebView) field.get(details);
    }

    private String dialogTitle(Dialog dialog) {
        return text(dialog.getWindow().getDecorView(), R.id.tvTitle);
    }

    @Test
    public void aClaimShowsSuccessRecordsTheFirstViewOnlyAndUpReturnsTheReward() throws Exception {
        assertEquals("2M coins", text(details.getWindow().getDecorView(), R.id.txt_title));
        // Opening reward 102 has removed the notification posted under 102 in setup.
        assertNull(shadowOf(notifications()).getNotification(102));
        Dialog dialog = claim();
        // Kept so that a later check can confirm a second claim destroys this first WebView.
        WebView firstPage = webView();
        assertEquals(details.getString(R.string.loading), dialogTitle(dialog));
        // The claim page followed by the redirect to the game link is what turns the dialog to
        // success.
        playRedirects(details, "http://rewards.example/claim/102", APPSFLYER);
        assertEquals(details.getString(R.string.success), dialogTitle(dialog));
        assertEquals("Reward ready! Open the game to collect it.", text(dialog.getWindow().getDecorView(), R.id.txt_message));
        settle();

        // The primary button opens the game package with the final redirect URL as data, and
        // closes the dialog.
        dialog.findViewById(R.id.btn_primary).performClick();
        Intent game = shadowOf(details).getNextStartedActivity();
        assertEquals(HostApplication.GAME_PACKAGE, game.getComponent().getPackageName());
        assertEquals(APPSFLYER, game.getDataString());
        assertFalse(dialog.isShowing());

        claim();
        // A second claim destroys the previous WebView before making a new one.
        assertTrue(shadowOf(firstPage).wasDestroyCalled());
        playRedirects(details, APPSFLYER);
        settle();
        Toolbar toolbar = details.findViewById(R.id.toolbar);
        // The toolbar's ImageButton is its Up button, and clicking it sets RESULT_OK with the
        // updated reward.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        // After two claims the result's view count is "1000", as the test expects only the first
        // view to be recorded.
        assertEquals("1000", result().getViewCount());
        assertTrue(result().isRead());
        backToList(list, details);
        View row = ((RecyclerView) list.findViewById(R.id.list_view)).getChildAt(1);
        settle();
        // The list shows the returned count shortened, with "1000" displayed as "1k".
        assertEquals("1k", text(row, R.id.txt_view_count));
        // performDestroy runs the details' onDestroy, which must destroy the current WebView.
        ReflectionHelpers.callInstanceMethod(Activity.class, details, "performDestroy");
        assertTrue(shadowOf(webView()).wasDestroyCalled());
    }

    @Test
    public void aLinkToTheGameKeepsTheDialogUpAndCancellingStopsThePage() throws Exception {
        Dialog dialog = claim();
        // A link in the game's own scheme leaves the dialog up and cancellable. Cancelling it and
        // running the looper then destroys the page.
        playRedirects(details, "pk://com.jellybtn.cashkingmobile/reward/102");
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).isCancelable());
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView()).wasDestroyCalled());
    }

    @Test
    public void aPageErrorShowsTheErrorStateWithAToastUnlessTheSchemeIsUnsupported() throws Exception {
        Dialog dialog = claim();
        WebView webView = webView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // ERROR_UNSUPPORTED_SCHEME switches the dialog to the error title without a toast. Another
        // code, such as ERROR_CONNECT, also shows the server-error toast.
        client.onReceivedError(webView, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "unsupported", "pk://reward");
        assertEquals(details.getString(R.string.error), dialogTitle(dialog));
        assertNull(ShadowToast.getLatestToast());
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", "http://rewards.example/claim/102");
        assertEquals(details.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withoutTheGameTheStoreOpensAndBackReturnsTheRewardUnread() {
        // With the game removed, the claim shows the download toast and starts the store link
        // instead.
        PostListActivityTest.removeGame();
        claim();
        assertEquals(details.getString(R.string.download_pirate_king_app), ShadowToast.getTextOfLatestToast());
        assertEquals("https://pk.jellybtn.com/3tLvzK9", shadowOf(details).getNextStartedActivity().getDataString());
        details.onBackPressed();
        // Going back without a claim still returns reward 102, unread.
        assertEquals("102", result().getId());
        assertFalse(result().isRead());
    }

    @Test
    public void withoutANetworkAClaimOnlyShowsAToast() {
        // With no active network, the claim only shows the no-connection toast. No dialog is
        // created, so getLatestDialog gives null.
        shadowOf((ConnectivityManager) details.getSystemService(Activity.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(claim());
        assertEquals(details.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
    }
}
