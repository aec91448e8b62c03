package com.evrenix.labs.scanplan;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Implements a basic splash screen
 *
 * Shows the app name and version and starts the WelcomeFragment after a predefined amount of time
 */
public class SplashScreenFragment extends FragmentBase implements Runnable  {
    public static String TAG = "SplashScreenFragment";

    public SplashScreenFragment() {
        // Required empty public constructor
    }

    private Handler handler;
    private boolean fragmentStopped = false;

    private String getVersionInfo() {
        String versionName = "";
        int versionCode = -1;
        try {
            PackageInfo packageInfo = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return String.format("ver. %s rev. %d", versionName, versionCode);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.splash_screen_fragment, container, false);

        ((TextView) v.findViewById(R.id.textView)).setText(getString(R.string.app_name_long));
        ((TextView) v.findViewById(R.id.appVersionTxt)).setText(new Version().getVersionInfo(getActivity()));

        return v;
    }

    @Override
    public void onResumeAndVisible() {
        // Cleared again on each resume; the run posted here is the only one queued.
        fragmentStopped = false;
        handler = new Handler();
        // Shows the splash for 1500 ms before moving on.
        handler.postDelayed(this, 1500);
    }

    @Override
    public void onStopAndVisible() {
        fragmentStopped = true;
        if (handler != null) {
            handler.removeCallbacks(this);
        }
    }

    /**
     * The callback is removed from the handler on stop; the flag also stops a navigation after the
     * fragment was stopped.
     */
    @Override
    public void run() {
        if (fragmentStopped) {
            return;
        }

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // The splash itself is never on the back stack, so back never returns to it. Back stack
        // name equals tag so getTopFragment and popBackStack(WelcomeFragment.TAG, 0) can find
        // WelcomeFragment.
        ft.replace(R.id.main_activity_fragment, new WelcomeFragment(), WelcomeFragment.TAG);
        ft.addToBackStack(WelcomeFragment.TAG);
        ft.commit();
    }
}
