/*
 * Stand-in for the ad service's SDK, which is not to be had here: SDK start-up.
 */
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {

    /**
     * Does nothing here, unlike the SDK.
     */
    public static void initialize(Context context) {
    }
}
