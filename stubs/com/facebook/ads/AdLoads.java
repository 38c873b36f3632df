/*
 * Stand-in for the ad service's SDK, which is not to be had here: how every ad of the stand-in
 * loads. A load answers later on the main thread: loaded when the placement id is not empty, an
 * AdError when it is.
 */
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

final class AdLoads {

    private AdLoads() {
    }

    static void load(final String placementId, final Runnable loaded, final Callback failed) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Unlike the SDK, nothing is requested: any non-empty placement id loads.
                if (placementId != null && !placementId.isEmpty())
                    loaded.run();
                else
                    failed.onError(new AdError("No fill: the placement id is empty"));
            }
        });
    }

    interface Callback {
        void onError(AdError error);
    }
}
