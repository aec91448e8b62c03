/*
 * Runs the inherited connection check across all connection types when the screen becomes visible,
 * and shows its progress in a single text view. A success moves on to AppWebsiteFragment. When the
 * try limit is reached, the type given through setConnectType picks the USB or Wi-Fi assistant
 * screen. A developer flag skips the check altogether. Stopping the screen or pressing back stops
 * the check, and back also returns to the welcome screen.
 */
package com.evrenix.labs.scanplan;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evrenix.labs.scanplan.website_app.AppWebsiteFragment;

public class InitialConnectionFragment extends ConnectionBaseFragment {

    private Dialog connectionTypeDialog = null;
    private TextView txtView;

    public static String TAG = "InitialConnectionFragment";

    /**
     * Starts as UNKNOWN, and unless setConnectType changes it, reaching the try limit navigates
     * nowhere and the screen stays as it is.
     */
    private AppConfiguration.ConnectionType connectionType = AppConfiguration.ConnectionType.UNKNOWN;

    public void setConnectType(AppConfiguration.ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public InitialConnectionFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(container!=null) {
            container.clearDisappearingChildren();
        }

        // Sets the inherited try limit here in onCreateView, which runs before onResumeAndVisible
        // starts the check.
        mMaxConnectionTries = 1;

        View v = inflater.inflate(R.layout.initial_connection_fragment,container,false);
        // The connection callbacks below write to this view, so they rely on onCreateView having
        // run before any check reports back.
        txtView = v.findViewById(R.id.textView2);
        txtView.setText(getString(R.string.attaching_to_handscan));
        return v;
    }

    @Override
    public void onResumeAndVisible() {
        Log.d(TAG, "onResumeAndVisible: Starting connection checks");

        // With the developer flag set, no check runs at all: the screen treats the connection as
        // made and navigates straight on.
        if(AppConfiguration.getInstance().DEVELOPER_CHECK_UPDATE_OVER_WIFI) {
            Toast.makeText(getActivity(),"Developer mode!",Toast.LENGTH_SHORT).show();
            onConnectionEstablished();
        }else {
            startConnectionCheck(CheckMode.ALL_CONNECTION_TYPES, "");
        }

    }

    @Override
    public void onStopAndVisible() {
        Log.d(TAG, "onResumeAndVisible: Stopping connection checks");
        stopConnectionCheck();
    }

    @Override
    protected void onConnectionEstablished() {
        super.onConnectionEstablished();
        // The success text is set before the transaction replaces this screen with the web app
        // fragment.
        txtView.setText(getString(R.string.attached_successfully));
        goToFragmentByName(new AppWebsiteFragment(),"AppWebsiteFragment");
    }

    @Override
    protected void onConnectionFailed() {
        super.onConnectionFailed();
        // A failed try puts the waiting text back, undoing the success text if it was shown.
        txtView.setText(getString(R.string.attaching_to_handscan));
    }

    @Override
    protected void onMaxConnectionTriesReached() {
        super.onMaxConnectionTriesReached();

        // UNKNOWN matches neither branch, so nothing happens in that case.
        if(connectionType == AppConfiguration.ConnectionType.USB_TETHERED) {
            goToUsbTetheredConnectionFragment();
        }else if(connectionType == AppConfiguration.ConnectionType.WIFI) {
            goToWifiConnectionFragment();
        }

    }

    /**
     * The list position picks the screen: 0 opens the USB assistant, 1 the Wi-Fi one, and any
     * other index restarts the all-types check. The order of entries in connection_modes must
     * match these indexes.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.choose_connection_type))
                .setItems(R.array.connection_modes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        if(which == 0) {
                            goToUsbTetheredConnectionFragment();
                        }else if(which == 1) {
                            goToWifiConnectionFragment();
                        }else
                            startConnectionCheck(CheckMode.ALL_CONNECTION_TYPES, "");

                        connectionTypeDialog = null;
                    }
                });

        return builder.create();
    }

    @Override
    public void onBackPressed() {
        // The check is stopped before navigating, so it does not keep running after the welcome
        // screen is shown.
        super.onBackPressed();
        stopConnectionCheck();
        goToWelcomeFragment();
    }
}
