/*
 * Stand-in for the ad service's SDK, which is not to be had here: a banner, showing plain text made from its placement id once loaded.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView implements Ad {

    private final String placementId;
    private AdListener listener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        setGravity(Gravity.CENTER);
        setMinHeight((int) (adSize.height * context.getResources().getDisplayMetrics().density));
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        AdLoads.load(placementId, new Runnable() {
            @Override
            public void run() {
                setText("Ad: " + placementId);
                if (listener != null)
                    listener.onAdLoaded(AdView.this);
            }
        }, new AdLoads.Callback() {
            @Override
            public void onError(AdError error) {
                if (listener != null)
                    listener.onError(AdView.this, error);
            }
        });
    }
}
