/*
 * Handles the connection over Wi-Fi. Each time it becomes visible it starts the base class check
 * in Wi-Fi mode, and it stops the check when hidden or on back. Success moves on to
 * AppWebsiteFragment. Reaching max tries shows a toast and starts the check again, so retries go
 * on until a connection is made, the fragment is hidden or back is pressed.
 */
package com.evrenix.labs.scanplan;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evrenix.labs.scanplan.website_app.AppWebsiteFragment;

public class WifiConnectionAssistentFragment extends ConnectionBaseFragment implements Runnable {

    public static String TAG = "WifiConnectionAssistentFragment";
    private TextView txtView;
    private Handler handler;
    private static Context mContext;

    /**
     * Holds the application context from the last onCreate of any instance; it is null before the
     * first one.
     */
    public static Context getSafeContext() {
        return mContext;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this.getContext().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        if (container != null) {
            container.clearDisappearingChildren();
        }

        View view = inflater.inflate(R.layout.wifi_connection_assistent_fragment, container, false);

        txtView = view.findViewById(R.id.textView2);
        txtView.setText(getString(R.string.connecting_over_wifi));

        return view;
    }

    @Override
    public void onResumeAndVisible() {
        // Passes an empty address, unlike the USB flow, which passes the IP it found.
        startConnectionCheck(CheckMode.WIFI_CONNECTION, "");
    }

    @Override
    public void onStopAndVisible() {
        stopConnectionCheck();
    }

    @Override
    protected void onConnectionEstablished() {
        super.onConnectionEstablished();
        txtView.setText(getString(R.string.attached_successfully));
        goToFragmentByName(new AppWebsiteFragment(), "AppWebsiteFragment");
    }

    @Override
    protected void onMaxConnectionTriesReached() {
        super.onMaxConnectionTriesReached();
        Toast.makeText(getActivity(), getString(R.string.reconnecting), Toast.LENGTH_SHORT).show();
        // Restarts at once, with no prompt and no limit on rounds, unlike the USB flow, which asks
        // for tethering or returns to the welcome screen.
        startConnectionCheck(CheckMode.WIFI_CONNECTION, "");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Stops the check before leaving, so a late result cannot navigate away from the welcome
        // screen.
        stopConnectionCheck();
        goToWelcomeFragment();
    }
}
