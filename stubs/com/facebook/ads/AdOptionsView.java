/*
 * Stand-in for the ad service's SDK, which is not to be had here: the ad choices mark of a native ad.
 */
package com.facebook.ads;

import android.content.Context;
import android.widget.TextView;

public class AdOptionsView extends TextView {

    public AdOptionsView(Context context, NativeAd ad, NativeAdLayout layout) {
        // The ad and layout go unused here, unlike in the SDK.
        super(context);
        setText("AdChoices");
    }
}
