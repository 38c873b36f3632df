/*
 * Stand-in for the ad service's SDK, which is not to be had here: a native banner's listener.
 */
package com.facebook.ads;

public interface NativeAdListener extends AdListener {

    void onMediaDownloaded(Ad ad);
}
