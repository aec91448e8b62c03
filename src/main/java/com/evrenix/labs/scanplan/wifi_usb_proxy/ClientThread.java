/*
 * Base thread for the socket workers; sleep() pauses one second and only logs an interruption.
 */
package com.evrenix.labs.scanplan.wifi_usb_proxy;

public class ClientThread extends Thread {

    protected void sleep() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
