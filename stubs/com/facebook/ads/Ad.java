/*
 * Stand-in for the ad service's SDK, which is not to be had here: the ad every listener is told of.
 */
package com.facebook.ads;

public interface Ad {

    String getPlacementId();
}
