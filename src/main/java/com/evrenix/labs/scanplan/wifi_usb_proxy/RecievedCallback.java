/*
 * Contract between socket threads and their owners: bytes, errors, status, and a handler per new
 * connection.
 */
package com.evrenix.labs.scanplan.wifi_usb_proxy;

public interface RecievedCallback {
    enum Status {
        UNKNOWN,
        OK,
        TETHERING_DISABLED
    }
    void onRecieveBytes(byte[] buffer);
    void onError(Exception e);
    void onStatusChanged(Status status);
    RecievedCallback onNewConnection(UsbProxyClient client);
}
