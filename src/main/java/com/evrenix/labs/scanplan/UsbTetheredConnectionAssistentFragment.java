/*
 * Guides a connection over USB tethering. When the fragment becomes visible, it looks for a
 * network interface named like a USB tethering interface. If one is found, it runs a
 * HandScanIpExplorer task, which reports a JSON answer through onAnswerReceived; the IP in that
 * answer is stored in AppConfiguration and handed to the base class connection check. If tethering
 * is off, the first attempt shows a toast, registers a tether state receiver and opens the
 * tethering settings, and a second attempt returns to the welcome screen. The static
 * settingsActivityStarted flag ties the receiver to the next resume, so that resume scans for the
 * IP instead of asking again.
 */
package com.evrenix.labs.scanplan;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evrenix.labs.scanplan.website_app.AppWebsiteFragment;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class UsbTetheredConnectionAssistentFragment extends ConnectionBaseFragment implements HandScanIpExplorer.Callback {
    public static String TAG = "UsbTetheredConnectionAssistentFragment";
    private TextView txtView;
    /**
     * Only its nullness is used: null means tethering has not yet been requested by this instance,
     * and non-null makes the next request give up and go to the welcome screen.
     */
    private Dialog activateUsbTetheringDialog = null;
    /**
     * Static, so it survives the fragment being rebuilt while the settings screen is in front; the
     * receiver sets it, while stopping, reaching max tries and askTetheringOrReconnect clear it.
     */
    private static boolean settingsActivityStarted  = false;
    private static Context mContext;
    private BroadcastReceiver mReceiver;
    private HandScanIpExplorer handScanIpExplorerTask;

    /**
     * Gives the application context taken in the most recent onCreate of any instance, or null
     * before the first one.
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

        View view = inflater.inflate(R.layout.usb_connection_assistent_fragment, container, false);

        txtView = view.findViewById(R.id.textView2);
        txtView.setText(getString(R.string.connecting_over_usb));


        return view;
    }


    @Override
    public void onResumeAndVisible() {
        // Each time the fragment becomes visible, tethering is checked again, so coming back from
        // the settings screen with tethering on goes straight to the IP scan.
        if(isUsbTetheringActive()){
            startHandScanIpExplorer();
        } else {
            askTetheringOrReconnect();
        }

    }

    @Override
    public void onStopAndVisible() {
        // The connection check and the running scan are both stopped, so no callback arrives while
        // the fragment is hidden; the cleared flag makes the next resume ask for tethering again.
        stopConnectionCheck();
        settingsActivityStarted = false;

        if(handScanIpExplorerTask != null)
            handScanIpExplorerTask.cancel(true);
    }

    /**
     * Returns true at the first interface whose display name starts with "usb" or "rndis", whether
     * or not it has addresses, which are only logged. Any exception during enumeration is
     * swallowed and reported as false.
     */
    private boolean isUsbTetheringActive() {
        try {
            String msg = "";
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                msg += intf.getDisplayName() + " ";
                if(intf.getDisplayName().startsWith("usb") || intf.getDisplayName().startsWith("rndis")) {
                    for (InetAddress inetAddress : Collections.list(intf.getInetAddresses())) {

                        String ip = inetAddress.getHostAddress().toUpperCase();
                        Log.d(TAG, "--------------" + ip);
                    }
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }


    private void askForUsbTethering() {
        // On the first call, the receiver is registered before the settings screen opens, so a
        // tether change made there is caught.
        if(activateUsbTetheringDialog == null) {
            Toast msg = Toast.makeText(getActivity(), getString(R.string.activate_usb_tethering), Toast.LENGTH_LONG);
            msg.show();

            startUsbTetheringBroadcastReceiver();
            goToTetherSettingsFragment();
            activateUsbTetheringDialog = new Dialog(getActivity());

        } else {
            stopConnectionCheck();
            goToWelcomeFragment();
        }
    }

    private void startUsbTetheringBroadcastReceiver() {
        // Unregisters the old receiver first, so at most one receiver from this fragment is
        // registered at a time.
        if(mReceiver != null){
            getActivity().unregisterReceiver(mReceiver);
        }

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();

                boolean status = false;
                if (bundle != null) {
                    // Every extra holding a string list is logged, but only "tetherArray" and
                    // "activeArray" count. For example, activeArray [rndis0] sets status, while an
                    // [usb0] under any other key is ignored.
                    for (String key : bundle.keySet()) {
                        ArrayList<String> arrayList = bundle.getStringArrayList(key);
                        if (arrayList == null) {
                            continue;
                        }

                        boolean usbTethering = arrayList.contains("usb0") || arrayList.contains("rndis0");
                        if (key.equals("tetherArray") || key.equals("activeArray")) {
                            // tethered if arrayList is nonempty && contains at least one interface name consistent with USB tethering
                            if (arrayList.size() > 0 && usbTethering) {
                                status = true;
                            }
                        }
                        Log.d(TAG, "------------------------------");
                        Log.d(TAG, arrayList.toString());
                    }
                }

                if(status){
                    // Set before MainActivity is brought forward, so the resume that follows takes
                    // the IP scan path in askTetheringOrReconnect.
                    settingsActivityStarted = true;

                    Intent i = new Intent(context, MainActivity.class);
                    // REORDER_TO_FRONT brings an already running MainActivity to the front of its
                    // task instead of stacking a new copy.
                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    context.startActivity(i);
                }
            }
        };

        IntentFilter filter = new IntentFilter("android.net.conn.TETHER_STATE_CHANGED");
        getActivity().registerReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here and nulling the field keeps the receiver from outliving the fragment.
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    @Override
    protected void onConnectionEstablished() {
        super.onConnectionEstablished();
        txtView.setText(getString(R.string.attached_successfully));
        goToFragmentByName(new AppWebsiteFragment(), "AppWebsiteFragment");
    }

    @Override
    protected void onConnectionFailed() {
        super.onConnectionFailed();
        txtView.setText(getString(R.string.connecting_over_usb_tethering));

    }

    @Override
    protected void onMaxConnectionTriesReached() {
        super.onMaxConnectionTriesReached();
        // With the flag cleared, askTetheringOrReconnect prompts for tethering if this instance
        // has not asked yet, and otherwise returns to the welcome screen.
        settingsActivityStarted = false;
        askTetheringOrReconnect();
    }

    private void askTetheringOrReconnect() {
        // A set flag is consumed here, so only one resume after a detected tether change skips the
        // prompt.
        if (!settingsActivityStarted) {
            askForUsbTethering();
        } else {
            settingsActivityStarted = false;
            startHandScanIpExplorer();
        }
    }

    private void startHandScanIpExplorer() {
        Log.i(TAG, "startHandScanIpExplorer: Starting handscan ip explorer!");
        HandScanIpExplorer.TaskInput taskInput = new HandScanIpExplorer.TaskInput();
        taskInput.callback = this;
        // A new task is made on every call, and the field keeps it so onStopAndVisible can cancel
        // it.
        handScanIpExplorerTask = new HandScanIpExplorer();
        handScanIpExplorerTask.execute(taskInput);
    }

    @Override
    public void onAnswerReceived(String response, String errorMessage) {
        Log.i(TAG, "onAnswerReceived: Answer received from the server!");
        // On a null response, only the error is shown, and only if the fragment is visible; no
        // retry is started and the task reference is kept.
        if(response == null) {
            if (isVisible())
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();

            return;
        }

        handScanIpExplorerTask = null;

        try {
            JSONObject jsonObject = new JSONObject(response);
            // Expects an object with an "ip" key; a missing key or bad JSON throws JSONException,
            // which is only printed, so no connection check starts.
            String ip = jsonObject.get("ip").toString();

            Toast.makeText(getActivity(),"Found the ip: " + ip, Toast.LENGTH_SHORT).show();
            AppConfiguration.getInstance().setUsbTetheredIpAdress(ip);
            // The found IP is saved in the configuration before it is passed to the base class
            // check in USB tethered mode.
            startConnectionCheck(CheckMode.USB_TETHERED_CONNECTION, ip);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgress(Integer value) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Stops the check before leaving, so no result arrives for a fragment that is no longer
        // shown.
        stopConnectionCheck();
        goToWelcomeFragment();
    }

}
