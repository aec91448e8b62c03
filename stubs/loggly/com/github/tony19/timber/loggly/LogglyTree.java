/*
 * Stand-in for the timber-loggly library (LogglyTree), which no package registry serves. The real
 * tree sends each log line to the Loggly log service; this one stands for that service by writing
 * each line to the local log under the tag "Loggly".
 */
package com.github.tony19.timber.loggly;

import android.util.Log;

import timber.log.Timber;

public class LogglyTree extends Timber.Tree {

    public static final String TAG = "Loggly";

    public LogglyTree(String token) {
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        Log.println(priority, TAG, message);
    }
}
