/*
 * Hosts every screen in one container. On first start it places the splash screen there, and later
 * screens are found through the back stack. It routes the back key and activity results to
 * whichever fragment tops the back stack. On Android 6.0 and later, at each start, it asks for
 * location, camera and storage permissions while location or camera is not granted.
 */
package com.evrenix.labs.scanplan;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;

/**
 * At app start this Activity starts the initial Fragment which is the SplashScreenFragment.
 * <p>
 * This activity provides all fragments with functions such as getTopFragment().
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    /**
     * Request code passed with the permission request made in onStart.
     */
    private static final int INITIAL_REQUEST = 1337;
    private static final int CAMERA_REQUEST = INITIAL_REQUEST + 1;
    private static final int CONTACTS_REQUEST = INITIAL_REQUEST + 2;
    private static final int LOCATION_REQUEST = INITIAL_REQUEST + 3;

    /**
     * Requested as one batch: onStart asks for all four whenever location or camera is not
     * granted.
     */
    private static final String[] INITIAL_PERMS={
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final String[] LOCATION_PERMS={
            Manifest.permission.ACCESS_FINE_LOCATION
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

            // if fragment already exists do nothing, else start new fragment
            if (fm.findFragmentByTag(SplashScreenFragment.TAG) == null) {
                // After recreation the fragment manager has already restored the splash fragment
                // under its tag, so it is not replaced a second time. The commit runs either way.
                ft.replace(R.id.main_activity_fragment, new SplashScreenFragment(), SplashScreenFragment.TAG);

            }

            ft.commit();
    }

    @Override
    protected void onStart() {
        super.onStart();



        // checkSelfPermission and requestPermissions exist only from API 23, so older versions
        // skip this and rely on install-time grants.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!canAccessLocation()) {
                requestPermissions(INITIAL_PERMS, INITIAL_REQUEST);
            } else if (!canTakePictures()) {
                requestPermissions(INITIAL_PERMS, INITIAL_REQUEST);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returns the {@link Fragment} on top of the back stack, or null if the back stack is empty.
     */
    protected Fragment getTopFragment() {
        // Index of the newest entry: with three entries this is 2, and an empty stack gives -1.
        int count = getSupportFragmentManager().getBackStackEntryCount() - 1;
        Log.d(TAG, "getTopFragment: count=" + count);

        if (count == -1) {
            // no fragments in back stack
            return null;
        }

        FragmentManager.BackStackEntry backStackEntry = getSupportFragmentManager().getBackStackEntryAt(count);
        String tag = backStackEntry.getName();
        // The entry's name is used as a fragment tag, so this finds the fragment only when it was
        // added under a tag equal to its back-stack name, as the splash screen does for
        // WelcomeFragment.
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Fragment f = this.getTopFragment();
            // Back is consumed only when the top fragment is a FragmentBase. With an empty back
            // stack, as on the splash screen, or with any other fragment, the default handling
            // runs.
            if (f instanceof FragmentBase) {
                FragmentBase fb = (FragmentBase) f;
                fb.onBackPressed();

                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private boolean canAccessLocation() {
        return(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    private boolean canTakePictures() {
        return(hasPermission(Manifest.permission.CAMERA));
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasPermission(String perm) {
        // Annotated for API 23 because checkSelfPermission exists only from there. The calls in
        // onStart sit behind the version check.
        return(PackageManager.PERMISSION_GRANTED==checkSelfPermission(perm));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of requests the activity itself started, such as speech detection, belong to
        // the screen on top.
        Fragment top = getTopFragment();
        // With an empty back stack the result is not passed on.
        if (top != null) {
            top.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                            int[] grantResults) {


        if (requestCode==LOCATION_REQUEST) {
            canAccessLocation();
        }
    }

}
