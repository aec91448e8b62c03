/*
 * Stores whether the setup assistant should be shown, as a boolean in the given activity's private
 * preferences. It reads as true until dontShowSetupAssistant writes false, and nothing here sets
 * it back to true.
 */
package com.evrenix.labs.scanplan.setup_assistant;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SetupAssistantModel {
    private static final String SHOW_SETUP_ASSISTANT = "SHOW_SETUP_ASSISTANT";

    private Activity ctx;

    public static SetupAssistantModel getModel(Activity ctx)
    {
        // Each call builds a new model bound to the passed activity; no instance is cached.
        SetupAssistantModel model = new SetupAssistantModel();
        model.ctx = ctx;
        return model;
    }

    public boolean showSetupAssistant()
    {
        SharedPreferences sharedPref = ctx.getPreferences(Context.MODE_PRIVATE);
        return sharedPref.getBoolean(SHOW_SETUP_ASSISTANT, true);
    }

    public void dontShowSetupAssistant()
    {
        SharedPreferences sharedPref = ctx.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(SHOW_SETUP_ASSISTANT, false);
        // commit writes synchronously, so a later showSetupAssistant call sees false.
        editor.commit();
    }

}
