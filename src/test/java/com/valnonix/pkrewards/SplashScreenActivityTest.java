/*
 * Robolectric tests of the splash delay, run on the activity that the app's launcher intent
 * resolves to. Main-looper time is moved forward in steps that add up. With a stored FCM token the
 * list opens after exactly one second; without one it opens after five seconds. Back during the
 * wait opens nothing.
 */
package com.valnonix.pkrewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valnonix.pkrewards.util.AppPrefs;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    /**
     * The launcher entry is resolved from the package manager rather than naming the class, so the
     * tests also check that the splash is the launcher activity.
     */
    private Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, launcher).setup().get();
    }

    private Intent startedAfter(Activity activity, long millis) {
        // idleFor moves the fake clock forward, and each call adds to the time already spent, so
        // 900 then 100 reaches exactly 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensTheListAfterOneSecondWithAStoredToken() throws Exception {
        AppPrefs.setFcmToken("token-1");
        Activity splash = launch();
        assertEquals(SplashScreenActivity.class, splash.getClass());
        assertNull(startedAfter(splash, 900));
        Intent next = startedAfter(splash, 100);
        assertEquals(PostListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void waitsFiveSecondsWithoutAToken() throws Exception {
        Activity splash = launch();
        assertNull(startedAfter(splash, 4900));
        assertEquals(PostListActivity.class.getName(), startedAfter(splash, 100).getComponent().getClassName());
    }

    @Test
    public void backDuringTheDelayOpensNothing() throws Exception {
        Activity splash = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Back is pressed at 500 ms, well inside the shorter one-second delay.
        splash.onBackPressed();
        assertNull(startedAfter(splash, 6000));
        assertEquals(true, splash.isFinishing());
    }
}
