/*
 * Stand-in for the ad service's SDK, which is not to be had here: test device registration, which a stand-in has no use for.
 */
package com.facebook.ads;

import java.util.List;

public class AdSettings {

    public static void addTestDevices(List<String> deviceHashes) {
    }
}
