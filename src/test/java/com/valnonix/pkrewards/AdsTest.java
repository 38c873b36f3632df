/*
 * Checks where the list and details screens place ads once the backend's ad settings have been
 * stored: native ads among the rows, the banner, the interstitial before the details, and the
 * details' big ad slot. Each test first opens the list twice through listWithStoredSettings. That
 * method closes the backend it is given before returning, so any later step that talks to a
 * backend starts a new one.
 */
package com.valnonix.pkrewards;

import static com.valnonix.pkrewards.PostListActivityTest.backend;
import static com.valnonix.pkrewards.PostListActivityTest.text;
import static com.valnonix.pkrewards.host.Start.idleUntil;
import static com.valnonix.pkrewards.host.Start.openDetails;
import static com.valnonix.pkrewards.host.Start.settle;
import static com.valnonix.pkrewards.host.Start.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bfusion.pkrewards.R;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.InterstitialAd;
import com.valnonix.pkrewards.host.Backend;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class AdsTest {

    /** Opens the list twice, so the second one starts with the ad settings the first stored. */
    private static PostListActivity listWithStoredSettings(Backend backend) throws Exception {
        // try-with-resources closes the given backend when this method returns, even on failure.
        try (Backend serving = backend) {
            // The first list only has to finish loading, which stores the ad settings the second
            // list reads at start.
            PostListActivityTest.rows(PostListActivityTest.openList());
            PostListActivity list = PostListActivityTest.openList();
            PostListActivityTest.rows(list);
            settle();
            return list;
        }
    }

    private static InterstitialAd interstitial(PostListActivity list) throws Exception {
        Field field = PostListActivity.class.getDeclaredField("interstitialAd");
        field.setAccessible(true);
        return (InterstitialAd) field.get(list);
    }

    @Test
    public void everySixthRowIsANativeAd() throws Exception {
        RecyclerView rows = PostListActivityTest.rows(listWithStoredSettings(new Backend()));
        // Six rewards plus one native ad after the fifth give 6 + 1 = 7 items. The ad sits at
        // position 5 and the sixth reward moves to 6.
        assertEquals(7, rows.getAdapter().getItemCount());
        View ad = rows.findViewHolderForAdapterPosition(5).itemView;
        assertEquals("Advertiser 1 of native-1", text(ad, R.id.native_ad_title));
        assertEquals("Native ad 1 from native-1", text(ad, R.id.native_ad_body));
        assertEquals("Ad 1", text(ad, R.id.native_ad_social_context));
        assertEquals("Sponsored", text(ad, R.id.native_ad_sponsored_label));
        assertEquals("Install", text(ad, R.id.native_ad_call_to_action));
        assertTrue(((ViewGroup) ad.findViewById(R.id.ad_choices_container)).getChildAt(0) instanceof AdOptionsView);
        assertEquals("500K coins", text(rows.findViewHolderForAdapterPosition(6).itemView, R.id.txt_title));
    }

    @Test
    public void theBannerShowsOnlyWhenItsSettingIsOn() throws Exception {
        PostListActivity list = listWithStoredSettings(new Backend());
        assertEquals("Ad: banner-1", texts(list.findViewById(R.id.bannerView)));
        // Built with "banner": false in place of "banner": true, so only the banner setting
        // differs from the first list.
        list = listWithStoredSettings(backend("\"banner\": true", "\"banner\": false"));
        assertFalse(list.findViewById(R.id.bannerView).isShown());
        // Switched off, the banner view is not just hidden; it holds no ad view at all.
        assertEquals(0, ((ViewGroup) list.findViewById(R.id.bannerView)).getChildCount());
    }

    @Test
    public void nothingShowsWhenAdsAreOff() throws Exception {
        PostListActivity list = listWithStoredSettings(backend("\"ad_open\": true", "\"ad_open\": false"));
        assertFalse(list.findViewById(R.id.bannerView).isShown());
        // Six items means rewards only, with no native ad row.
        assertEquals(6, ((RecyclerView) list.findViewById(R.id.list_view)).getAdapter().getItemCount());
        assertNull(interstitial(list));
        // listWithStoredSettings closed its backend, so opening the details needs a fresh one.
        try (Backend backend = new Backend()) {
            Activity details = openDetails(list, 0);
            settle();
            assertFalse(details.findViewById(R.id.bannerView).isShown());
            assertFalse(details.findViewById(R.id.bigBannerView).isShown());
        }
    }

    @Test
    public void emptyPlacementIdsEndInErrorsAndNoAds() throws Exception {
        // Every placement id is emptied, with the old value moved to an extra key so the JSON
        // stays valid; for example, "x_id": "abc" becomes "x_id": "", "unused": "abc".
        PostListActivity list = listWithStoredSettings(backend("_id\": \"", "_id\": \"\", \"unused\": \""));
        View banner = list.findViewById(R.id.bannerView);
        assertEquals(View.GONE, banner.getVisibility());
        // The banner's child exists but shows no text, and the banner itself is GONE rather than
        // merely not shown.
        assertEquals("", texts(((ViewGroup) banner).getChildAt(0)));
        assertEquals(6, ((RecyclerView) list.findViewById(R.id.list_view)).getAdapter().getItemCount());
        assertNull(interstitial(list));
    }

    @Test
    public void theInterstitialShowsBeforeTheDetailsAndANewOneLoads() throws Exception {
        PostListActivity list = listWithStoredSettings(new Backend());
        InterstitialAd shown = interstitial(list);
        assertTrue(shown.isAdLoaded());
        ((RecyclerView) list.findViewById(R.id.list_view)).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.btn_claim).performClick();
        // Right after the tap nothing has started yet. The interstitial comes first, and the
        // details start only once the looper runs.
        assertNull(shadowOf(list).peekNextStartedActivityForResult());
        idleUntil(() -> shadowOf(list).peekNextStartedActivityForResult() != null);
        assertEquals(777, shadowOf(list).getNextStartedActivityForResult().requestCode);
        // The interstitial is used up once shown. A different one replaces it and has loaded after
        // settling.
        assertTrue(shown.isAdInvalidated());
        settle();
        assertNotSame(shown, interstitial(list));
        assertTrue(interstitial(list).isAdLoaded());
    }

    @Test
    public void theDetailsShowTheBannerAndTakeTurnsWithTheirBigAd() throws Exception {
        PostListActivity list = listWithStoredSettings(new Backend());
        try (Backend backend = new Backend()) {
            Activity first = openDetails(list, 0);
            settle();
            Activity second = openDetails(list, 1);
            settle();
            assertEquals("Ad: banner-1", texts(second.findViewById(R.id.bannerView)));
            // Either screen may get the native banner while the other gets the rectangle, so both
            // orders are accepted.
            String one = texts(first.findViewById(R.id.bigBannerView));
            String two = texts(second.findViewById(R.id.bigBannerView));
            assertTrue(one + " / " + two, (one + two).equals("Native banner: native-banner-1Ad: rectangle-1")
                    || (one + two).equals("Ad: rectangle-1Native banner: native-banner-1"));
        }
    }
}
