/*
 * Static timer and miss counter shared by scan code. reset zeroes the count and restarts the clock
 * only while not tracking, so after start() elapsed time keeps running from the earlier start.
 * howLong is measured in milliseconds against maxTime (default 300).
 */
package com.evrenix.labs.scanplan.qrcodereader.utilities;

public class Tracker
{
    private static long startingTime, maxTime = 300;
    private static boolean isTracking;
    private static int notfoundCount;

    public static boolean isDefInactive;

    public static void reset()
    {
        notfoundCount = 0;
        // Skipping the restart while tracking keeps one continuous timing window across repeated
        // resets.
        if(!isTracking)
            startingTime = System.currentTimeMillis();
    }

    public static void countNotfound() {notfoundCount ++;}
    public static void stop() {isTracking = false;}
    public static void start() {isTracking = true;}
    public static void setMaxTime(long num) {maxTime = num;}
    public static int getNotfoundCount() {return notfoundCount;}
    public static long getMaxTime() {return maxTime;}
    public static boolean getIsTracking() {return isTracking;}
    /**
     * startingTime is 0 before the first reset, so this returns the full epoch milliseconds.
     */
    public static long howLong() {return System.currentTimeMillis() - startingTime;}
}
