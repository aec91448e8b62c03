/*
 * Checks MainActivity's start: the splash screen with its title and version, the switch to the
 * welcome screen at 1.5 s, the runtime permission request, and that back on the welcome screen
 * finishes the activity.
 */
package com.evrenix.labs.scanplan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void splashMovesOnToWelcomeAfterOneAndAHalfSeconds() {
        // setup() takes the activity through create, start and resume, so the splash is already
        // committed.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(SplashScreenFragment.TAG) != null);
        assertEquals("ScanPlan HandScan", ((TextView) activity.findViewById(R.id.textView)).getText().toString());
        assertEquals("ver. 1.0 rev. 1", ((TextView) activity.findViewById(R.id.appVersionTxt)).getText().toString());
        // At 1400 ms the top fragment is still null. The next 100 ms reach 1500 ms, when
        // WelcomeFragment becomes the first back stack entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(activity.getTopFragment());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.getTopFragment() instanceof WelcomeFragment);
        assertEquals(WelcomeFragment.TAG, activity.getSupportFragmentManager().getBackStackEntryAt(0).getName());
    }

    @Test
    public void asksForMissingPermissionsOnStart() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With nothing granted, all four permissions are asked for in one request, in this order.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Granting location and camera is enough for a newly built activity to make no request at
        // all.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void backOnWelcomeFinishes() {
        MainActivity activity = TestSupport.startAtWelcome();
        // Going through dispatchKeyEvent uses the activity's own key handling, as a real key press
        // would.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
