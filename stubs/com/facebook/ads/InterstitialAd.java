/*
 * Stand-in for the ad service's SDK, which is not to be had here: a full-screen ad. show() reports
 * it dismissed, later on the main thread; a destroyed ad is invalidated.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {

    private final String placementId;
    private AbstractAdListener listener;
    private boolean loaded;
    private boolean invalidated;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public void setAdListener(AbstractAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        AdLoads.load(placementId, new Runnable() {
            @Override
            public void run() {
                loaded = true;
                listener.onAdLoaded(InterstitialAd.this);
            }
        }, new AdLoads.Callback() {
            @Override
            public void onError(AdError error) {
                listener.onError(InterstitialAd.this, error);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return invalidated;
    }

    public boolean show() {
        if (!loaded || invalidated)
            return false;
        // Nothing is displayed; the SDK shows the ad and reports dismissal once the user closes
        // it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInterstitialDismissed(InterstitialAd.this);
            }
        });
        return true;
    }

    public void destroy() {
        // Only destroy invalidates here; the SDK also invalidates expired ads.
        invalidated = true;
    }
}
