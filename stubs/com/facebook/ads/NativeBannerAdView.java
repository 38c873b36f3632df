/*
 * Stand-in for the ad service's SDK, which is not to be had here: renders a loaded native banner as
 * plain text made from its placement id, in the given colours and height.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class NativeBannerAdView {

    public enum Type {
        HEIGHT_100(100);

        final int height;

        Type(int height) {
            this.height = height;
        }
    }

    public static View render(Context context, NativeBannerAd ad, Type type, NativeAdViewAttributes attributes) {
        TextView view = new TextView(context);
        view.setText("Native banner: " + ad.getPlacementId());
        view.setGravity(Gravity.CENTER);
        // Only background and title colours apply here; the SDK also uses description and button
        // colours.
        view.setBackgroundColor(attributes.backgroundColor);
        view.setTextColor(attributes.titleTextColor);
        view.setMinHeight((int) (type.height * context.getResources().getDisplayMetrics().density));
        return view;
    }
}
