/*
 * Start screen of the app. The connect button opens either the setup assistant or
 * InitialConnectionFragment and passes along the chosen connection type. The settings button opens
 * a chooser that sets that type for later connects. The toolbar menu opens the licences, the
 * support page or a version dialog. connectionType belongs to this instance: it starts UNKNOWN and
 * is filled from the configured default on the first connect unless the chooser has already set
 * it.
 */
package com.evrenix.labs.scanplan;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evrenix.labs.scanplan.setup_assistant.SetupAssistantModel;
import com.evrenix.labs.scanplan.setup_assistant.SetupStepFragment;

public class WelcomeFragment extends FragmentBase implements View.OnClickListener, Toolbar.OnMenuItemClickListener, DialogInterface.OnClickListener {
    public static String TAG = "WelcomeFragment";
    /**
     * UNKNOWN means nothing has been picked yet; onClick swaps it for the configured default only
     * in that case.
     */
    private AppConfiguration.ConnectionType connectionType = AppConfiguration.ConnectionType.UNKNOWN;
    private FloatingActionButton settingsBtn;
    private Button moreInfoBtn, connectBtn;
    private View fragment;
    private Dialog conSetDlg;
    private Toolbar toolbar;
    private Handler handler;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        fragment = inflater.inflate(R.layout.welcome_fragment, container, false);

        toolbar = fragment.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.main_menu);
        toolbar.setOnMenuItemClickListener(this);

        moreInfoBtn = fragment.findViewById(R.id.moreInformationBtn);
        moreInfoBtn.setOnClickListener(this);
        connectBtn = fragment.findViewById(R.id.connectBtn);
        connectBtn.setOnClickListener(this);
        settingsBtn = fragment.findViewById(R.id.connectionSettingsBtn);
        settingsBtn.setOnClickListener(this);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        if (v.equals(moreInfoBtn)) {
            Manuals.open(getActivity());
        } else if (v.equals(connectBtn)) {
            SetupAssistantModel setupAssistant = SetupAssistantModel.getModel(getActivity());
            // The default is looked up only while the type is UNKNOWN, so a choice made in the
            // settings dialog takes precedence.
            if(connectionType == AppConfiguration.ConnectionType.UNKNOWN)
                connectionType = AppConfiguration.getInstance().getDefaultConnectType(getActivity());

            // The assistant always starts at step 0, with the same connection type
            // InitialConnectionFragment would get.
            if(setupAssistant.showSetupAssistant()) {
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                SetupStepFragment fragment = SetupStepFragment.newInstance(0, null);
                fragment.setConnectType(connectionType);
                // Both branches replace the main container and add the transaction to the back
                // stack, so pressing back returns to this screen.
                fragmentTransaction.replace(R.id.main_activity_fragment, fragment, fragment.getTag());
                fragmentTransaction.addToBackStack(fragment.getTag());
                fragmentTransaction.commit();
            } else {
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                InitialConnectionFragment fragment = new InitialConnectionFragment();

                fragment.setConnectType(connectionType);

                fragmentTransaction.replace(R.id.main_activity_fragment, fragment, InitialConnectionFragment.TAG);
                fragmentTransaction.addToBackStack(InitialConnectionFragment.TAG);
                fragmentTransaction.commit();
            }

        } else if (v.equals(settingsBtn)) {
            // A new dialog is built on each press, since choosing an item sets conSetDlg to null.
            conSetDlg = onCreateDialog(null);

            conSetDlg.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // The back key closes the dialog and reopens the welcome screen. Returning
                    // true for every key marks all key events as handled by this listener.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        conSetDlg.dismiss();
                        goToWelcomeFragment();
                    }
                    return true;
                }
            });

            conSetDlg.show();
        }
    }

    /**
     * Item index 0 selects USB_TETHERED and index 1 selects WIFI; any other index leaves
     * connectionType unchanged. The choice only takes effect on the next connect press.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.choose_connection_type))
                .setItems(R.array.connection_modes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position of the selected item
                        if (which == 0) {
                            connectionType = AppConfiguration.ConnectionType.USB_TETHERED;
                        } else if (which == 1) {
                            connectionType = AppConfiguration.ConnectionType.WIFI;
                        }

                        conSetDlg=null;
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back on the start screen ends the whole activity.
        getActivity().finish();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {

        if(menuItem.getItemId() == R.id.licences) {
            // LicencesFragment is opened as an activity through an explicit Intent.
            Intent i = new Intent(getActivity(), LicencesFragment.class);
            startActivity(i);
        } else if(menuItem.getItemId() == R.id.contact_support) {
            // Opens the support page in whatever app handles ACTION_VIEW for that address.
            Intent viewIntent =
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.support.example/technical-support-center/"));
            startActivity(viewIntent);


        } else if(menuItem.getItemId() == R.id.about) {
            String version = new Version().getVersionInfo(getActivity());
            // This fragment is the button listener, and its onClick below does nothing, so the
            // button only closes the dialog.
            DialogFactory.createDialog(getActivity(), getString(R.string.app_version), version, this);
        }
        // Returning false reports every menu click as not handled.
        return false;
    }

    /**
     * Empty on purpose, as the listener for the version dialog, which needs no action.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
