/*
 * Looks up this app's PackageInfo through MyApplication.appContext and returns its version code or
 * package name. Each getter repeats the lookup.
 */
package com.valnonix.pkrewards.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.valnonix.pkrewards.MyApplication;

/**
 * The installed app's own version code and package name, read from its package info.
 */
public class AppConstants {

    public static Integer getAppVersion() {
        return getPackageInfo().versionCode;
    }

    public static String getAppPackage() {
        return getPackageInfo().packageName;
    }

    private static PackageInfo getPackageInfo() {
        try {
            // MyApplication.appContext must already be set when either getter runs, or this line
            // throws.
            return MyApplication.appContext.getPackageManager().getPackageInfo(MyApplication.appContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is of the running app's own package, so the checked exception is wrapped
            // unchecked and callers need not handle it.
            throw new IllegalStateException(e);
        }
    }
}
