/*
 * Loads Audience Network ads into the app's screens, each method first registering test devices
 * and reading its ad unit id from AppPrefs. The three banner-style methods put an ad view into a
 * given RelativeLayout and show or hide that layout from the load callbacks. loadNativeAds instead
 * configures a PostAdapter: it sets the ad spacing at once, and hands the NativeAdsManager to the
 * adapter and refreshes the list only after ads load. Exceptions inside each method are printed
 * and not rethrown, so a failure leaves the screen without ads.
 */
package com.valnonix.pkrewards.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RelativeLayout;

import com.bfusion.pkrewards.R;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdViewAttributes;
import com.facebook.ads.NativeAdsManager;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.valnonix.pkrewards.adapter.PostAdapter;

import java.util.ArrayList;
import java.util.List;

public class AdLoader {

    /**
     * The view is added before the request; the layout is hidden on error and shown once an ad
     * loads, so a failed slot takes no space.
     */
    public static void loadBannerAd(Context context, final RelativeLayout layout) {
        try {
            addTestDevices();

            // The unit id is empty when nothing is stored; the banner uses the 50-high size.
            AdView adView = new AdView(context, AppPrefs.getFbBannerId(), AdSize.BANNER_HEIGHT_50);
            layout.addView(adView);
            adView.setAdListener(new AdListener() {
                @Override
                public void onError(com.facebook.ads.Ad ad, AdError adError) {
                    layout.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded(com.facebook.ads.Ad ad) {
                    layout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdClicked(com.facebook.ads.Ad ad) {

                }

                @Override
                public void onLoggingImpression(com.facebook.ads.Ad ad) {

                }
            });
            // Request an ad
            adView.loadAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the plain banner, no view exists until the ad loads: onAdLoaded renders one from the
     * loaded ad and only then adds it.
     */
    public static void loadNativeBannerAd(Context context, final RelativeLayout layout) {
        try {
            addTestDevices();

            final NativeBannerAd nativeBannerAd = new NativeBannerAd(context, AppPrefs.getFbNativeBannerId());
            nativeBannerAd.setAdListener(new NativeAdListener() {
                @Override
                public void onError(com.facebook.ads.Ad ad, AdError adError) {
                    layout.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded(com.facebook.ads.Ad ad) {
                    // Inflate Native Banner Ad into Container
                    NativeAdViewAttributes attribs = new NativeAdViewAttributes(context)
                            .setBackgroundColor(ContextCompat.getColor(context, R.color.color_white))
                            .setTitleTextColor(ContextCompat.getColor(context, R.color.color_black))
                            .setDescriptionTextColor(ContextCompat.getColor(context, R.color.color_dark_gray))
                            .setButtonColor(ContextCompat.getColor(context, R.color.btn_primary))
                            .setButtonBorderColor(ContextCompat.getColor(context, R.color.btn_primary))
                            .setButtonTextColor(ContextCompat.getColor(context, R.color.color_white));

                    // Renders the 100-high template with the colors built above; the layout
                    // becomes visible only after the view is in it.
                    View adView = NativeBannerAdView.render(context, nativeBannerAd, NativeBannerAdView.Type.HEIGHT_100, attribs);
                    layout.addView(adView);
                    layout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdClicked(com.facebook.ads.Ad ad) {

                }

                @Override
                public void onLoggingImpression(com.facebook.ads.Ad ad) {

                }

                @Override
                public void onMediaDownloaded(com.facebook.ads.Ad ad) {

                }
            });
            // Request an ad
            nativeBannerAd.loadAd();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as loadBannerAd, using the medium banner unit id and the 250-high rectangle size.
     */
    public static void loadRectangleAd(Context context, final RelativeLayout layout) {
        try {
            addTestDevices();

            AdView adView = new AdView(context, AppPrefs.getFbMediumBannerId(), AdSize.RECTANGLE_HEIGHT_250);
            layout.addView(adView);
            adView.setAdListener(new AdListener() {
                @Override
                public void onError(com.facebook.ads.Ad ad, AdError adError) {
                    layout.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded(com.facebook.ads.Ad ad) {
                    layout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdClicked(com.facebook.ads.Ad ad) {

                }

                @Override
                public void onLoggingImpression(com.facebook.ads.Ad ad) {

                }
            });
            // Request an ad
            adView.loadAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadNativeAds(Context context, final PostAdapter adapter) {
        try {
            addTestDevices();

            // The stored default count of 5 gives interval 6, so five posts, then one ad. The
            // count must be at least 1, because the adapter needs an interval above 1.
            adapter.setAdInterval(AppPrefs.getFbNativeCount() + 1);

            // Requests up to 3 native ads for the unit id stored in AppPrefs.
            final NativeAdsManager adsManager = new NativeAdsManager(context, AppPrefs.getFbNativeId(), 3);
            adsManager.loadAds();
            adsManager.setListener(new NativeAdsManager.Listener() {
                @Override
                public void onAdsLoaded() {
                    try {
                        adapter.setAdsManager(adsManager);
                        // Needed because turning ads on changes the adapter's row count and view
                        // types.
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAdError(AdError adError) {
                    // On error the adapter never gets the manager, so the list keeps showing posts
                    // only.
                    AppUtils.logDebug("NativeAds", "Error : " + adError.getErrorMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the listed hashes as test devices before each load; any failure is printed and
     * ignored so the ad request still goes ahead.
     */
    private static void addTestDevices() {
        try {
            List<String> testDevices = new ArrayList<>();
            testDevices.add("YOUR_TEST_DEVICE_HASH");
            AdSettings.addTestDevices(testDevices);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
