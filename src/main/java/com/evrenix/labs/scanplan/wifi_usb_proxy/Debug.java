/*
 * Global switch the channel checks before logging each packet's full contents.
 */
package com.evrenix.labs.scanplan.wifi_usb_proxy;

public class Debug {
    public static boolean DEBUG_OUTPUT = true;
}
