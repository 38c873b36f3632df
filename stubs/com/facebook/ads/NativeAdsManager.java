/*
 * Stand-in for the ad service's SDK, which is not to be had here: loads native ads for a list;
 * nextNativeAd gives a new ad on each call.
 */
package com.facebook.ads;

import android.content.Context;

public class NativeAdsManager {

    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError adError);
    }

    private final String placementId;
    private Listener listener;
    private int served;

    public NativeAdsManager(Context context, String placementId, int adsRequested) {
        // adsRequested is ignored here, while the SDK loads up to that many ads.
        this.placementId = placementId;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAds() {
        AdLoads.load(placementId, new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onAdsLoaded();
            }
        }, new AdLoads.Callback() {
            @Override
            public void onError(AdError error) {
                if (listener != null)
                    listener.onAdError(error);
            }
        });
    }

    public NativeAd nextNativeAd() {
        return new NativeAd(placementId, ++served);
    }
}
