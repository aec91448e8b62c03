/*
 * Sends each message both to Logcat and through Timber, whose tree initialize plants for Loggly.
 */
package com.evrenix.labs.scanplan;

import android.util.Log;

import com.github.tony19.timber.loggly.LogglyTree;

import timber.log.Timber;

/**
 * This logger encapsulates logging so that the logs can be sent to Loggly.com
 */

public class LogglyLogger {

    public static String LOGGLY_TOKEN = "YOUR_LOGGLY_TOKEN";
    public static void initialize() {
        Timber.plant(new LogglyTree(LOGGLY_TOKEN));
        // Timber.tag applies to the next log call only, so it tags just the message below.
        Timber.tag("scanplan_android_app");
        Timber.i("Initializing LogglyLogger");
    }

    public void d(String tag, String s) {
        Log.d(tag,s);
        // Timber gets the tag folded into the text: d("Net", "up") logs "Net:up".
        Timber.d(tag + ":" + s);
    }

    public void i(String tag, String s) {
        Log.i(tag,s);
        Timber.i(tag + ":" + s);
    }

    public void w(String tag, String s) {
        Log.w(tag,s);
        Timber.w(tag + ":" + s);
    }

    public void e(String tag, String s) {
        Log.e(tag,s);
        Timber.e(tag + ":" + s);
    }

}
