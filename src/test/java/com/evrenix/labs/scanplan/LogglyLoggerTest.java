/*
 * Checks that LogglyLogger writes each call twice: to logcat under the caller's tag, and as
 * "tag:message" under the "Loggly" tag, each at the same priority.
 */
package com.evrenix.labs.scanplan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class LogglyLoggerTest {

    /**
     * Each entry becomes "priority message", using android.util.Log priorities: 3 DEBUG, 4 INFO, 5
     * WARN, 6 ERROR.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.type + " " + l.msg).collect(Collectors.toList());
    }

    @Test
    public void levelsGoToLogcatAndLoggly() {
        // Removes any Timber trees already planted, so only what initialize sets up receives the
        // messages below.
        Timber.uprootAll();
        LogglyLogger.initialize();
        LogglyLogger log = new LogglyLogger();
        log.d("T", "d");
        log.i("T", "i");
        log.w("T", "w");
        log.e("T", "e");
        assertEquals(List.of("3 d", "4 i", "5 w", "6 e"), logs("T"));
        // initialize itself logs one INFO line under "Loggly" before the four forwarded messages.
        assertEquals(List.of("4 Initializing LogglyLogger", "3 T:d", "4 T:i", "5 T:w", "6 T:e"), logs("Loggly"));
    }
}
