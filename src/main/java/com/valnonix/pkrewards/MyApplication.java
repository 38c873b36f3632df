/*
 * Runs once per process start to set up shared state before any activity. It publishes the
 * application context and two private preference files through static fields, and configures the
 * networking library. It records the app version, device id and package in AppPrefs, starts the ad
 * SDK and subscribes to a messaging topic once. The static bannerType flag is read and flipped by
 * the post details screen to alternate ad formats.
 */
package com.valnonix.pkrewards;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.interceptors.HttpLoggingInterceptor;
import com.facebook.ads.AudienceNetworkAds;
import com.valnonix.pkrewards.util.AppConstants;
import com.valnonix.pkrewards.util.AppPrefs;
import com.valnonix.pkrewards.util.AppUtils;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

public class MyApplication extends Application {

    private static final String TAG = MyApplication.class.getSimpleName();
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;

    public static SharedPreferences appPreferences, otherPreferences;

    public static boolean debugLogging = false;

    public static String bannerType = "MediumRectangle";

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so classes in secondary dex files can load
        // during startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();
        appPreferences = getApplicationContext().getSharedPreferences("my_app_preference", MODE_PRIVATE);
        otherPreferences = getApplicationContext().getSharedPreferences("my_other_preference", MODE_PRIVATE);

        AndroidNetworking.initialize(appContext);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        AndroidNetworking.setBitmapDecodeOptions(options);

        AppPrefs.setAppVersionCode(AppConstants.getAppVersion());
        AppPrefs.setDeviceId(AppUtils.getDeviceId(getApplicationContext()));
        AppPrefs.setAppPackage(AppConstants.getAppPackage());

        // With debugLogging false as declared, request logging is off; setting it true logs full
        // request and response bodies.
        AndroidNetworking.enableLogging(debugLogging ? HttpLoggingInterceptor.Level.BODY
                : HttpLoggingInterceptor.Level.NONE);

        // A failure starting the ad SDK is only printed, so the rest of startup still runs.
        try {
            AudienceNetworkAds.initialize(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The flag is stored only in the success callback, so a failed subscription is tried again
        // on the next launch; the log line below runs as soon as the request is issued, before any
        // result.
        if (!AppPrefs.getIsSubscribe()) {
            FirebaseMessaging.getInstance().subscribeToTopic("pkrewards").addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    AppPrefs.setIsSubscribe(true);
                }
            });
            Log.e(TAG, "Subscribed to topic");
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
