/*
 * Static helpers used across the app: compact number and local date formatting for list rows, a
 * hash of the app's signing certificate, the device's ANDROID_ID, debug logging, and share, rate
 * and store-opening intents. The store and share helpers read the saved package name and download
 * URL from AppPrefs, and shareApp and rateApp prefer a stored download URL. Failures in formatting
 * and hashing are printed and turned into fallback values instead of being thrown.
 */
package com.valnonix.pkrewards.util;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.bfusion.pkrewards.R;
import com.valnonix.pkrewards.MyApplication;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AppUtils {

    /**
     * Suffixes for thousands, millions, billions and trillions, indexed by how many times
     * shortenNumber has moved to the next unit.
     */
    private static char[] suffixes = new char[]{'k', 'm', 'b', 't'};

    /**
     * Truncates to one decimal of the next unit instead of rounding: 1234 gives 12 hundreds, then
     * 1.2, so "1.2k", and 1999 gives "1.9k". A result of 1000 or more recurses with the next
     * suffix, so 1234567 gives 1234.5, then "1.2m".
     */
    private static String shortenNumber(double number, int suffixIndex) {
        double result = (double) ((long) number / 100L) / 10.0D;
        // Whole values and values above 99.9 drop the decimal: 5000 gives "5k", and 123456 gives
        // 123.4, shown as "123k".
        boolean isRound = result * 10.0D % 10.0D == 0.0D;
        return result < 1000.0D ? (!(result > 99.9D) && !isRound ? "" + result : "" + (int) result * 10 / 10) + "" + suffixes[suffixIndex] : shortenNumber(result, suffixIndex + 1);
    }

    /**
     * Returns the fixed default when the package or digest lookup fails or the package has no
     * signatures; with several signatures the loop keeps only the last one's value.
     */
    public static String getAppHashKey(Context context) {
        String hashKey = "DEFAULT_HASH_KEY";

        try {
            @SuppressLint("PackageManagerGetSignatures") PackageInfo packageInfo;
            packageInfo = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;

            for (Signature signature : signatures) {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                // SHA-1 digest of the signing certificate, Base64 encoded, then passed through
                // HashEncoder.
                hashKey = HashEncoder.getInstance().encode(Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return hashKey;
    }

    /**
     * Values below 1000, negatives included, come back as plain digits; a null argument throws
     * when it is unboxed.
     */
    public static String formatNumber(Integer number) {
        return number >= 1000 ? shortenNumber(number, 0) : String.valueOf(number);
    }

    /**
     * Reads the input as a UTC "yyyy-MM-dd HH:mm:ss" time and prints it in the device's zone as
     * "dd-MM-yyyy hh:mm a", so 18:30 UTC on a UTC+2 device prints 08:30 PM. Returns "" when
     * parsing fails.
     */
    public static String formatDate(String stringDate) {
        String formattedDate = "";
        try {
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            final Date dateObj = simpleDateFormat.parse(stringDate);
            simpleDateFormat.setTimeZone(TimeZone.getDefault());
            formattedDate = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.ENGLISH).format(simpleDateFormat.parse(simpleDateFormat.format(dateObj)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void logDebug(String tag, String text) {
        // Logs at error level, and only while MyApplication.debugLogging is on.
        if (MyApplication.debugLogging)
            Log.e(tag, " = " + text);
    }

    /**
     * Parses the same UTC format as formatDate but returns epoch milliseconds; unparseable input
     * yields the current time instead.
     */
    public static Long parseDateToMillis(String stringDate) {
        Long returnMillis = System.currentTimeMillis();
        try {
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            final Date dateObj = simpleDateFormat.parse(stringDate);
            simpleDateFormat.setTimeZone(TimeZone.getDefault());
            returnMillis = simpleDateFormat.parse(simpleDateFormat.format(dateObj)).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnMillis;
    }

    /**
     * Shares the stored download URL when one is set, otherwise a Play Store web link built from
     * the saved package name.
     */
    public static void shareApp(Context fromContext) {
        String defaultShareUrl = "https://play.google.com/store/apps/details?id=" + AppPrefs.getSavedPackageName();
        String shareAppUrl = defaultShareUrl;

        if (!AppPrefs.getDownloadUrl().equals(""))
            shareAppUrl = AppPrefs.getDownloadUrl();

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, fromContext.getString(R.string.app_name) + " " + fromContext.getString(R.string.share_string));
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareAppUrl);
        sendIntent.setType("text/plain");
        fromContext.startActivity(Intent.createChooser(sendIntent, fromContext.getString(R.string.share_via)));
    }

    /**
     * Tries the market: scheme first and falls back to the Play Store web page when no app on the
     * device handles that scheme.
     */
    public static void openInMarket(Context fromContext) {
        Uri uri = Uri.parse("market://details?id=" + AppPrefs.getSavedPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            fromContext.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            fromContext.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + AppPrefs.getSavedPackageName())));
        }
    }

    /**
     * A stored download URL wins; otherwise it uses the same market-then-web fallback as
     * openInMarket. The early return keeps a successful market launch from being followed by a
     * second one. Opening the download URL has no catch, so an ActivityNotFoundException from it
     * reaches the caller.
     */
    public static void rateApp(Context fromContext) {
        Intent openIntent;

        if (!AppPrefs.getDownloadUrl().equals(""))
            openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppPrefs.getDownloadUrl()));
        else {
            Uri uri = Uri.parse("market://details?id=" + AppPrefs.getSavedPackageName());
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                fromContext.startActivity(marketIntent);
                return;
            } catch (ActivityNotFoundException e) {
                openIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + AppPrefs.getSavedPackageName()));
            }
        }
        fromContext.startActivity(openIntent);
    }
}
