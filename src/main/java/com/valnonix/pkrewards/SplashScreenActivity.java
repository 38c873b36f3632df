/*
 * Shows a splash screen, then opens PostListActivity and finishes itself. The delay is 1 second
 * once an FCM token is stored and 5 seconds otherwise. onCreate and onPause arm the shouldLaunch
 * flag, and onResume posts one delayed launch per arming. onPause removes a pending launch, and a
 * back press cancels it and closes the screen.
 */
package com.valnonix.pkrewards;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.valnonix.pkrewards.util.AppPrefs;

public class SplashScreenActivity extends Activity {

    private static final String TAG = SplashScreenActivity.class.getSimpleName();
    private Handler handler = new Handler();
    private Runnable launchRunnable;
    /**
     * Armed in onCreate and onPause and cleared in onResume, so each resume that follows either
     * one posts exactly one launch.
     */
    private Boolean shouldLaunch = false;

    @Override
    public void onBackPressed() {
        // Removing the pending launch keeps PostListActivity from opening after the user has
        // backed out.
        if (handler != null && launchRunnable != null) {
            handler.removeCallbacks(launchRunnable);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shouldLaunch = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A launch still pending is posted again, with its full delay, when the screen resumes
        if (launchRunnable != null) {
            handler.removeCallbacks(launchRunnable);
        }
        shouldLaunch = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shouldLaunch) {
            shouldLaunch = false;
            // Wait longer while no FCM token has been stored yet
            int delay = (!AppPrefs.getFcmToken().equals("")) ? 1000 : 5000;
            launchRunnable = new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getApplicationContext(), PostListActivity.class);
                    startActivity(intent);
                    // Finishing means a back press from the list does not return to the splash
                    // screen.
                    finish();
                }
            };
            handler.postDelayed(launchRunnable, delay);
        }
    }
}
