/*
 * Stand-in for the ad service's SDK, which is not to be had here: a native banner, rendered by NativeBannerAdView.
 */
package com.facebook.ads;

import android.content.Context;

public class NativeBannerAd implements Ad {

    private final String placementId;
    private NativeAdListener listener;

    public NativeBannerAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        AdLoads.load(placementId, new Runnable() {
            @Override
            public void run() {
                listener.onAdLoaded(NativeBannerAd.this);
            }
        }, new AdLoads.Callback() {
            @Override
            public void onError(AdError error) {
                listener.onError(NativeBannerAd.this, error);
            }
        });
    }
}
