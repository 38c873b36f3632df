/*
 * Stand-in for the ad service's SDK, which is not to be had here: banner sizes, in dp of height.
 */
package com.facebook.ads;

public enum AdSize {
    /**
     * The SDK also has other sizes, such as BANNER_HEIGHT_90.
     */
    BANNER_HEIGHT_50(50),
    RECTANGLE_HEIGHT_250(250);

    final int height;

    AdSize(int height) {
        this.height = height;
    }
}
