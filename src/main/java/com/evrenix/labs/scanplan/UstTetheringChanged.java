/*
 * Logs the received intent's action and URI form, shows them in a long toast, and then launches
 * MainActivity.
 */
package com.evrenix.labs.scanplan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class UstTetheringChanged extends BroadcastReceiver {
    private static final String TAG = "UstTetheringChanged";
    @Override
    public void onReceive(Context context, Intent intent) {
        String log = "";
        log += "Action: " + intent.getAction() + "\n";
        log += "URI: " + intent.toUri(Intent.URI_INTENT_SCHEME) + "\n";
        Log.d(TAG, log);
        Toast.makeText(context, log, Toast.LENGTH_LONG).show();
        Intent i = new Intent(context, MainActivity.class);
        // NEW_TASK is needed because a receiver's context is not an activity; SINGLE_TOP reuses
        // MainActivity if it is already on top.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(i);
    }
}
