/*
 * Checks on a timer, with Volley, whether the device's web app answers. startConnectionCheck
 * stores the mode and address and schedules run one second later. Each run sends a GET to every
 * candidate URL at once. The first answer stops the check, stores its connection type in
 * AppConfiguration and calls onConnectionEstablished. A try fails only when all its URLs have
 * failed, and the check stops after mMaxConnectionTries failed tries. checkId is shared by the
 * handler and the Volley callbacks, so answers to a check that was stopped or restarted are
 * ignored.
 */
package com.evrenix.labs.scanplan;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evrenix.labs.scanplan.http_request.HttpRequest;
import com.evrenix.labs.scanplan.wifi_usb_proxy.Usb2WifiProxy;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the connection screens. It checks, on a timer, that the device's web app answers at the
 * addresses the check mode implies, and reports each outcome through the callbacks.
 */
public class ConnectionBaseFragment extends FragmentBase implements Runnable {

    private static final String TAG = "ConnectionBaseFragment";

    /**
     * Addresses per mode: USB_TETHERED_CONNECTION tries only the given address;
     * ALL_CONNECTION_TYPES tries the stored tethered address (when not empty), then the Wi-Fi one;
     * WIFI_CONNECTION and USB_CONNECTION try only the Wi-Fi address, and USB_CONNECTION also
     * starts the USB proxy before each try.
     */
    public enum CheckMode {
        USB_TETHERED_CONNECTION,
        WIFI_CONNECTION,
        USB_CONNECTION,
        ALL_CONNECTION_TYPES
    }

    /**
     * Pause before each try.
     */
    private static final int CHECK_INTERVAL_MS = 1000;

    /**
     * Read after every failed try, so a subclass can change it even while a check is running.
     */
    protected int mMaxConnectionTries = 5;

    /**
     * Created with no looper, so it uses the looper of the thread that builds the fragment, and
     * run executes on that thread.
     */
    private Handler handler = new Handler();
    private CheckMode checkMode;
    private String checkIp;
    private int tries;
    /**
     * Counts the checks started, so answers to a check that was stopped are dropped.
     */
    private int checkId;

    protected void startConnectionCheck(CheckMode mode, String ip) {
        stopConnectionCheck();
        checkMode = mode;
        checkIp = ip;
        // Resetting tries here gives each check its own budget of mMaxConnectionTries.
        tries = 0;
        handler.postDelayed(this, CHECK_INTERVAL_MS);
    }

    /**
     * checkId is raised before cancelling, so callbacks already on their way see a different id
     * and return without acting.
     */
    protected void stopConnectionCheck() {
        checkId++;
        handler.removeCallbacks(this);
        if (getActivity() != null) {
            // Removes only the requests tagged with this fragment; it is skipped once the fragment
            // has no activity.
            HttpRequest.getQueue(getActivity()).cancelAll(this);
        }
    }

    /**
     * The addresses to try for the mode, each with the connection type it stands for.
     */
    private Map<String, AppConfiguration.ConnectionType> addresses() {
        AppConfiguration configuration = AppConfiguration.getInstance();
        Map<String, AppConfiguration.ConnectionType> addresses = new LinkedHashMap<>();
        String tetheredIp = checkMode == CheckMode.USB_TETHERED_CONNECTION
                ? checkIp : configuration.getUsbTetheredIpAdress();
        if (checkMode == CheckMode.USB_TETHERED_CONNECTION
                || (checkMode == CheckMode.ALL_CONNECTION_TYPES && !tetheredIp.isEmpty())) {
            addresses.put(configuration.getWebsiteUrl(tetheredIp), AppConfiguration.ConnectionType.USB_TETHERED);
        }
        if (checkMode != CheckMode.USB_TETHERED_CONNECTION) {
            addresses.put(configuration.getWebsiteUrl(configuration.WIFI_IP_ADRESS), AppConfiguration.ConnectionType.WIFI);
        }
        return addresses;
    }

    /**
     * One try: asks every address at once. The first answer establishes the connection; the try
     * misses once no address answered.
     */
    @Override
    public void run() {
        if (checkMode == CheckMode.USB_CONNECTION) {
            Usb2WifiProxy.initUsb2WifiProxy(getActivity());
        }
        final int id = checkId;
        final Map<String, AppConfiguration.ConnectionType> addresses = addresses();
        // An array, so the anonymous listeners can raise it. Every error listener of this try
        // shares it.
        final int[] misses = {0};

        for (final Map.Entry<String, AppConfiguration.ConnectionType> address : addresses.entrySet()) {
            Log.d(TAG, "run: checking " + address.getKey());
            StringRequest request = new StringRequest(Request.Method.GET, address.getKey(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (id != checkId) {
                                return;
                            }
                            // Stopping first makes late answers from the other URLs stale, and
                            // keeps any further try from being scheduled.
                            stopConnectionCheck();
                            AppConfiguration.getInstance().setConnectionType(address.getValue());
                            onConnectionEstablished();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Only the error that brings misses up to the number of URLs counts as
                            // a failed try. Example with two URLs: the first error makes misses 1
                            // and returns; the second makes it 2 and goes on.
                            if (id != checkId || ++misses[0] < addresses.size()) {
                                return;
                            }
                            tries++;
                            onConnectionFailed();
                            // onConnectionFailed may stop or restart the check in a subclass, so
                            // the id is checked again before scheduling.
                            if (id != checkId) {
                                return;
                            }
                            if (tries >= mMaxConnectionTries) {
                                stopConnectionCheck();
                                onMaxConnectionTriesReached();
                            } else {
                                // The next try starts one second after this one's last failure.
                                handler.postDelayed(ConnectionBaseFragment.this, CHECK_INTERVAL_MS);
                            }
                        }
                    });
            // The tag lets stopConnectionCheck cancel exactly these requests.
            request.setTag(this);
            HttpRequest.getQueue(getActivity()).add(request);
        }
    }

    protected void onConnectionEstablished() {
        Log.i(TAG, "onConnectionEstablished: " + AppConfiguration.getInstance().getWebsiteIpAdress());
    }

    protected void onConnectionFailed() {
        Log.i(TAG, "onConnectionFailed: try " + tries + " of " + mMaxConnectionTries);
    }

    protected void onMaxConnectionTriesReached() {
        Log.i(TAG, "onMaxConnectionTriesReached: " + mMaxConnectionTries);
    }

    protected void goToUsbTetheredConnectionFragment() {
        goToFragmentByName(new UsbTetheredConnectionAssistentFragment(), UsbTetheredConnectionAssistentFragment.TAG);
    }

    protected void goToWifiConnectionFragment() {
        goToFragmentByName(new WifiConnectionAssistentFragment(), WifiConnectionAssistentFragment.TAG);
    }

    /**
     * Opens the system's tethering settings, where the user turns USB tethering on.
     */
    protected void goToTetherSettingsFragment() {
        // Opens the Settings app's tethering screen by naming its component directly.
        Intent intent = new Intent();
        intent.setClassName("com.android.settings", "com.android.settings.TetherSettings");
        startActivity(intent);
    }
}
