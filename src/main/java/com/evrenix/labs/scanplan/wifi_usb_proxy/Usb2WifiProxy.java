/*
 * Starts the USB-side proxy server once per process and turns each connection it accepts into a
 * Usb2WifiChannel tied to the current Activity. Server status changes and errors are shown as
 * toasts on the UI thread.
 */
package com.evrenix.labs.scanplan.wifi_usb_proxy;

import android.app.Activity;
import android.widget.Toast;

public class Usb2WifiProxy {

    private UsbProxyServer usbProxyServer;
    private static final String TAG = "Usb2WifiProxy";


    /**
     * Process-wide instance; set only by initUsb2WifiProxy.
     */
    private static Usb2WifiProxy instance;

    private Activity ctx;

    /**
     * Only the first call creates and starts the proxy. Later calls only hand it their Activity,
     * so a recreated Activity replaces the destroyed one.
     */
    public static void initUsb2WifiProxy(Activity ctx) {
        if (instance == null) {
            instance = new Usb2WifiProxy(ctx);
            instance.initialize();
        } else {
            instance.ctx = ctx;
        }
    }

    public Usb2WifiProxy(Activity ctx) {
        this.ctx = ctx;
    }

    public void initialize() {
        // Launch USBProxy
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, "Initializing Usb2WifiProxy", Toast.LENGTH_SHORT).show();
            }
        });
        // The server starts its accept thread in its constructor, so listening begins here;
        // onRecieveBytes stays empty because payload flows through the per-connection channels.
        usbProxyServer = new UsbProxyServer(new RecievedCallback() {
            @Override
            public void onStatusChanged(final Status lastStatus) {
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ctx, "USB2WIFIProxy status=" + lastStatus, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onRecieveBytes(byte[] buffer) {

            }

            @Override
            public void onError( final  Exception exp ) {
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ctx, "USB2WIFIProxy exception=" + exp.toString(), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public RecievedCallback onNewConnection(UsbProxyClient client) {
                // Reads ctx when the connection arrives, so connections after an Activity swap get
                // the newer Activity.
                return new Usb2WifiChannel(ctx, client);
            }
        });
    }


    public void deinitialize() {}
}
