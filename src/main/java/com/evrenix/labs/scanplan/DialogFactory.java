package com.evrenix.labs.scanplan;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class DialogFactory {

    /**
     * Shows a dialog with the title, the message and one button that calls the listener.
     */
    public static Dialog createDialog(Activity activity, String title, String message,
                                      DialogInterface.OnClickListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .create();
        dialog.show();
        return dialog;
    }
}
