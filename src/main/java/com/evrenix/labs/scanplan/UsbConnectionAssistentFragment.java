package com.evrenix.labs.scanplan;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evrenix.labs.scanplan.website_app.AppWebsiteFragment;

/**
 * In this Fragment we make sure that the HandScan device is connected properly
 * over USB.
 */
public class UsbConnectionAssistentFragment extends ConnectionBaseFragment {

    public static String TAG = "UsbConnectionAssistentFragment";
    private TextView txtView;

    private Handler handler;
    private static boolean firmwareConnectionEstablished;

    /**
     * Static, so it holds the application context of the most recently created instance. It is
     * null before any onCreate.
     */
    private static Context mContext;

    public static Context getSafeContext() {
        return mContext;
    }

    public UsbConnectionAssistentFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        mContext = getContext().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        if(container!=null) {
            container.clearDisappearingChildren();
        }

        View v = inflater.inflate(R.layout.usb_connection_assistent_fragment, container, false);
        txtView = v.findViewById(R.id.textView2);
        txtView.setText(getString(R.string.connecting_over_usb));
        // The view must be focusable and focused, or the key listener below gets no back events.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Go back to the WelcomeFragment
                    getFragmentManager().popBackStack(WelcomeFragment.TAG, 0);
                    return true;
                }

                return false;
            }
        } );

        return v;
    }

    @Override
    public void onResumeAndVisible() {
        startConnectionCheck(CheckMode.USB_CONNECTION, "");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStopAndVisible() {
        stopConnectionCheck();
    }

    @Override
    protected void onConnectionEstablished() {
        super.onConnectionEstablished();
        txtView.setText(getString(R.string.attached_successfully));
        // The type is set to WIFI after a USB check succeeds: the web app is reached at the Wi-Fi
        // address through the USB proxy.
        AppConfiguration.getInstance().setConnectionType(AppConfiguration.ConnectionType.WIFI);
        goToFragmentByName(new AppWebsiteFragment(),"AppWebsiteFragment");
    }

    @Override
    protected void onConnectionFailed() {
        super.onConnectionFailed();
    }

    @Override
    protected void onMaxConnectionTriesReached() {
        super.onMaxConnectionTriesReached();
        Toast.makeText(getActivity(), getString(R.string.reconnecting), Toast.LENGTH_SHORT).show();
        // Restarts at once, so checking repeats until a connection is made or the fragment stops.
        startConnectionCheck(CheckMode.USB_CONNECTION, "");
    }
}
