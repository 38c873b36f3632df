/*
 * Typed getters and setters over the app's SharedPreferences, which are held in
 * MyApplication.appPreferences. Setters write through one shared editor with apply(), which saves
 * asynchronously. Getters read the preferences directly and supply a default for any missing key.
 * The values cover user and device data, app version and sharing data, which ad kinds are enabled
 * along with their unit ids, and claim and FCM token settings.
 */
package com.valnonix.pkrewards.util;

import android.content.SharedPreferences;

import com.valnonix.pkrewards.MyApplication;

public class AppPrefs {

    /**
     * Created when the class is first used, so MyApplication.appPreferences must already be set by
     * then. Every setter shares this one editor, so each apply() also writes any other pending
     * puts made through it.
     */
    private static SharedPreferences.Editor editor = getSharedPrefs().edit();

    public static void setUserId(String value) {
        editor.putString("UserID", value).apply();
    }

    /**
     * Returns "0" rather than an empty string when no user id was saved.
     */
    public static String getUserId() {
        return getSharedPrefs().getString("UserID", "0");
    }

    public static void setPackageName(String value) {
        editor.putString("PackageName", value).apply();
    }

    /**
     * Returns the running app's package, not the value saved by setPackageName;
     * getSavedPackageName reads the saved one and falls back to this.
     */
    public static String getPackageName() {
        return MyApplication.appContext.getPackageName();
    }

    public static String getSavedPackageName() {
        return getSharedPrefs().getString("PackageName", MyApplication.appContext.getPackageName());
    }

    public static void setDownloadUrl(String value) {
        editor.putString("DownloadURL", value).apply();
    }

    public static String getDownloadUrl() {
        return getSharedPrefs().getString("DownloadURL", "");
    }

    public static void setAppPackage(String value) {
        editor.putString("AppPackage", value).apply();
    }

    public static String getAppPackage() {
        return getSharedPrefs().getString("AppPackage", "");
    }

    public static void setDeviceId(String value) {
        editor.putString("DeviceID", value).apply();
    }

    public static String getDeviceId() {
        return getSharedPrefs().getString("DeviceID", "");
    }

    /**
     * This and the other Boolean setters unbox their argument when putting it, so passing null
     * throws NullPointerException.
     */
    public static void setIsSubscribe(Boolean value) {
        editor.putBoolean("IsSubscribe", value).apply();
    }

    public static Boolean getIsSubscribe() {
        return getSharedPrefs().getBoolean("IsSubscribe", false);
    }

    public static void setHashKey(String value) {
        editor.putString("HashKey", value).apply();
    }

    public static String getHashKey() {
        return getSharedPrefs().getString("HashKey", "");
    }

    public static void setAppVersionCode(Integer value) {
        editor.putInt("AppVersionCode", value).apply();
    }

    /**
     * Defaults to 1 when no version code was saved.
     */
    public static Integer getAppVersionCode() {
        return getSharedPrefs().getInt("AppVersionCode", 1);
    }

    public static void setFbBanner(Boolean value) {
        editor.putBoolean("FB_Banner", value).apply();
    }

    /**
     * The FB_ flags are stored switches for each ad kind, and every one is off until set.
     */
    public static Boolean getFbBanner() {
        return getSharedPrefs().getBoolean("FB_Banner", false);
    }

    public static void setFbInterstitial(Boolean value) {
        editor.putBoolean("FB_Interstitial", value).apply();
    }

    public static Boolean getFbInterstitial() {
        return getSharedPrefs().getBoolean("FB_Interstitial", false);
    }

    public static void setFbNative(Boolean value) {
        editor.putBoolean("FB_Native", value).apply();
    }

    public static Boolean getFbNative() {
        return getSharedPrefs().getBoolean("FB_Native", false);
    }

    public static void setFbMediumBanner(Boolean value) {
        editor.putBoolean("FB_MediumBanner", value).apply();
    }

    public static Boolean getFbMediumBanner() {
        return getSharedPrefs().getBoolean("FB_MediumBanner", false);
    }

    public static void setFbNativeBanner(Boolean value) {
        editor.putBoolean("FB_NativeBanner", value).apply();
    }

    public static Boolean getFbNativeBanner() {
        return getSharedPrefs().getBoolean("FB_NativeBanner", false);
    }

    public static void setFbBannerId(String value) {
        editor.putString("FB_BannerId", value).apply();
    }

    /**
     * Ad unit ids default to an empty string, and AdLoader passes what these return straight to
     * the ad objects.
     */
    public static String getFbBannerId() {
        return getSharedPrefs().getString("FB_BannerId", "");
    }

    public static void setFbInterstitialId(String value) {
        editor.putString("FB_InterstitialId", value).apply();
    }

    public static String getFbInterstitialId() {
        return getSharedPrefs().getString("FB_InterstitialId", "");
    }

    public static void setFbNativeId(String value) {
        editor.putString("FB_NativeId", value).apply();
    }

    public static String getFbNativeId() {
        return getSharedPrefs().getString("FB_NativeId", "");
    }

    public static void setFbMediumBannerId(String value) {
        editor.putString("FB_MediumBannerId", value).apply();
    }

    public static String getFbMediumBannerId() {
        return getSharedPrefs().getString("FB_MediumBannerId", "");
    }

    public static void setFbNativeBannerId(String value) {
        editor.putString("FB_NativeBannerId", value).apply();
    }

    public static String getFbNativeBannerId() {
        return getSharedPrefs().getString("FB_NativeBannerId", "");
    }

    /**
     * This class only reads this key; the default of 5 becomes an adapter interval of 6 in
     * AdLoader.
     */
    public static Integer getFbNativeCount() {
        return getSharedPrefs().getInt("FB_NativeCount", 5);
    }

    public static void setClaimNow(Boolean value) {
        editor.putBoolean("ClaimNow", value).apply();
    }

    public static Boolean getClaimNow() {
        return getSharedPrefs().getBoolean("ClaimNow", false);
    }

    public static void setClaimMessage(String value) {
        editor.putString("ClaimMessage", value).apply();
    }

    public static String getClaimMessage() {
        return getSharedPrefs().getString("ClaimMessage", "");
    }

    public static void setAdOpen(Boolean value) {
        editor.putBoolean("AdOpen", value).apply();
    }

    public static Boolean getAdOpen() {
        return getSharedPrefs().getBoolean("AdOpen", false);
    }

    public static void setFcmToken(String value) {
        editor.putString("FcmToken", value).apply();
    }

    public static String getFcmToken() {
        return getSharedPrefs().getString("FcmToken", "");
    }

    /**
     * Every getter calls this instead of caching, and values put with apply() are in the in-memory
     * preferences at once, so a read right after a set sees the new value.
     */
    private static SharedPreferences getSharedPrefs() {
        return MyApplication.appPreferences;
    }
}
