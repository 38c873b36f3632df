/*
 * Stand-in for the ad service's SDK, which is not to be had here: one native ad, its texts made from its placement id and number.
 */
package com.facebook.ads;

import android.view.View;

import java.util.List;

public class NativeAd implements Ad {

    private final String placementId;
    private final int number;

    NativeAd(String placementId, int number) {
        this.placementId = placementId;
        this.number = number;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public String getAdvertiserName() {
        return "Advertiser " + number + " of " + placementId;
    }

    public String getSponsoredTranslation() {
        return "Sponsored";
    }

    public String getAdSocialContext() {
        return "Ad " + number;
    }

    public String getAdBodyText() {
        return "Native ad " + number + " from " + placementId;
    }

    public String getAdCallToAction() {
        return "Install";
    }

    public boolean hasCallToAction() {
        return true;
    }

    /**
     * Empty here: unlike the SDK, no view becomes clickable and no impression is logged.
     */
    public void registerViewForInteraction(NativeAdLayout layout, MediaView mediaView, MediaView iconView, List<View> clickableViews) {
    }
}
