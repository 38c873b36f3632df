/*
 * Replaces the app's Application under Robolectric. onCreate grants permissions, sets an active
 * Wi-Fi network and the secure device id, and registers a launchable activity for GAME_PACKAGE on
 * the shadowed system. It then rebinds AppPrefs' static editor to this run's preferences, and only
 * after that runs MyApplication.onCreate, so the app's start-up code already sees that device
 * state.
 */
package com.valnonix.pkrewards.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.valnonix.pkrewards.MyApplication;
import com.valnonix.pkrewards.util.AppPrefs;

import java.lang.reflect.Field;

import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The device's part under Robolectric, done before the app's own MyApplication starts: what a
 * device holds from install on. The network permissions are granted, the network is connected,
 * ANDROID_ID is set and the game is installed with a launcher activity.
 */
public class HostApplication extends MyApplication {

    public static final String GAME_PACKAGE = "com.jellybtn.cashkingmobile";
    public static final String ANDROID_ID = "robolectric-device-1";

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(android.Manifest.permission.INTERNET,
                android.Manifest.permission.ACCESS_NETWORK_STATE, android.Manifest.permission.ACCESS_WIFI_STATE);
        shadowOf((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        installGame();
        // This must run before super.onCreate so that anything MyApplication writes through
        // AppPrefs lands in this run's preferences, not in an earlier test's.
        startFreshProcess();
        super.onCreate();
    }

    /**
     * Robolectric keeps one class loader across tests where a device would start a new process,
     * so AppPrefs' editor, built once per class load, is bound here to this run's preferences.
     */
    private void startFreshProcess() {
        // Assigns the inherited appPreferences field directly, before MyApplication.onCreate runs.
        appPreferences = getSharedPreferences("my_app_preference", MODE_PRIVATE);
        try {
            Field editor = AppPrefs.class.getDeclaredField("editor");
            editor.setAccessible(true);
            // The field is static, so the target object is null. The value replaced is whatever an
            // earlier run in this class loader left there.
            editor.set(null, appPreferences.edit());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void installGame() {
        ComponentName game = new ComponentName(GAME_PACKAGE, GAME_PACKAGE + ".MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(getPackageManager()).addActivityIfNotPresent(game);
        // The MAIN/LAUNCHER filter is what lets a launch-intent lookup for GAME_PACKAGE find this
        // activity.
        shadowOf(getPackageManager()).addIntentFilterForActivity(game, launcher);
    }
}
