/*
 * Bridges one accepted USB-side connection to a device on the Wi-Fi hotspot. Bytes the
 * UsbProxyClient reads arrive in onRecieveBytes and are queued on a WifiProxy, which is created
 * lazily from the neighbour table. Bytes the WifiProxy reads back are queued on the UsbProxyClient
 * through an inner callback. Each direction's worker thread drains its own queue, so this class
 * only copies and enqueues. Errors reported by the USB side are shown as a toast on the Activity's
 * UI thread.
 */
package com.evrenix.labs.scanplan.wifi_usb_proxy;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.evrenix.labs.scanplan.AppConfiguration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;

public class Usb2WifiChannel implements RecievedCallback {

    private static final String TAG = "Usb2WifiChannel";
    /**
     * Null until initWifiProxy finds an address; once set it is never replaced, so every later
     * packet reuses the same Wi-Fi connection.
     */
    private WifiProxy wifiProxy;
    private Activity ctx;
    private UsbProxyClient usbProxyClient;
    /**
     * Read by the toast Runnable when it runs on the UI thread, so it shows the latest error at
     * that moment.
     */
    private Exception lastException;

    public Usb2WifiChannel(Activity ctx, UsbProxyClient usbProxyClient) {
        this.ctx = ctx;
        this.usbProxyClient = usbProxyClient;
    }

    // RecievedCallback
    @Override
    public void onRecieveBytes(byte[] buffer) {
        // The Wi-Fi side is created on the first bytes from USB for which the neighbour lookup finds
        // an address; until then each packet repeats the lookup and is dropped.
        initWifiProxy();
        if (wifiProxy == null) {
            return;
        }
        // Sized to the payload, so array() later yields exactly these bytes; consumers read
        // array(), not the buffer's position.
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffer.length);
        byteBuffer.put(buffer);

        if(Debug.DEBUG_OUTPUT) {
            if (buffer.length == 0) {
                Log.d(TAG, "UsbProxyClient::Recieved CloseConnection Signal");
            } else {
                // Decoded with the platform default charset, only for the log line.
                String http = new String(byteBuffer.array());
                Log.d(TAG, "-----------------------------------------------------------------");
                Log.d(TAG, "UsbProxyClient::onRecieveBytes: http=" + http);
                Log.d(TAG, "-----------------------------------------------------------------");
            }
        }
        // Only enqueues; the WifiProxy thread writes it to the socket later.
        wifiProxy.addDataToSend(byteBuffer);
    }

    @Override
    public void onError(Exception e) {
        this.lastException = e;
        // Toasts must be shown from the UI thread, so the call is posted there.
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, lastException.toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onStatusChanged(RecievedCallback.Status status) {}

    @Override
    public RecievedCallback onNewConnection(UsbProxyClient client) {
       // A channel is a per-connection handler and creates no others.
       return null;
    }

    /**
     * Runs the neighbour command ("ip neigh") and returns the first address whose line starts with
     * the hotspot network (192.168.43) and whose last field is not FAILED. Returns an empty string
     * if no line matches. I/O and interrupt failures are rethrown unchecked.
     */
    private String getWifiApIpAddress() {
            String strOutput;

        try {
            Process process = Runtime.getRuntime().exec(AppConfiguration.getInstance().NEIGHBOUR_COMMAND);

            InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream());
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                char[] buffer = new char[5000];
                StringBuffer commandOutput = new StringBuffer();
                int read = 0;
                // Reads until end of stream, which comes when the command closes its output.
                while ((read = bufferedReader.read(buffer)) > 0) {
                    commandOutput.append(buffer, 0, read);
                }
                bufferedReader.close();

                // Waits for the command to finish.
                process.waitFor();

                strOutput = commandOutput.toString();
                String[] ips = strOutput.split("\n");

                for (int i = 0; i < ips.length; i++) {
                    String line = ips[i];
                    String[] split = line.split(" ");

                    // first field is the IP address, last field is the neighbour state
                    String ip = split[0];
                    String arp = split[split.length-1].trim();
                    // With single spaces between fields, a line ending in REACHABLE or STALE is
                    // accepted and one ending in FAILED is skipped; the prefix test is on the raw
                    // line text.
                    if(line.startsWith(AppConfiguration.getInstance().WIFI_HOTSPOT_NETWORK) && !arp.equals("FAILED")) {
                        return ip;
                    }

                }



        } catch (IOException e) {
            // Failures to run or read the command propagate unchecked to the caller, the USB
            // client's thread.
            throw new RuntimeException(e);

        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        return "";
    }

    /**
     * Creates the WifiProxy with an inner callback that copies each buffer read from the Wi-Fi
     * socket, including the empty end marker, into the USB client's send queue, where an empty
     * buffer makes that client close its socket.
     */
    private void initWifiProxy() {
        if (wifiProxy == null) {
            String wifiIpAdress = getWifiApIpAddress();
            if(wifiIpAdress.equals("")) {
                return;
            }
            wifiProxy = new WifiProxy(wifiIpAdress, new RecievedCallback() {
                @Override
                public void onStatusChanged(Status status) {

                }

                @Override
                public void onRecieveBytes(byte[] buffer) {
                    ByteBuffer byteBuffer = ByteBuffer.allocate(buffer.length);
                    byteBuffer.put(buffer);

                    if(Debug.DEBUG_OUTPUT) {
                        if(buffer.length == 0) {
                            Log.d(TAG, "WifiProxyClient::Recieved CloseConnection Signal");
                        } else {
                            String http = new String(byteBuffer.array());
                            Log.d(TAG, "-------------------------------------------------------------");
                            Log.d(TAG, "WifiProxyClient::onRecieveBytes: http=" + http);
                            Log.d(TAG, "-------------------------------------------------------------");

                        }
                    }

                    usbProxyClient.addDataToSend(byteBuffer);
                }

                @Override
                public void onError(Exception e) {

                }

                @Override
                public RecievedCallback onNewConnection(UsbProxyClient client) {
                    return null;
                }
            });

            // Starts the connecting thread; data queued after construction waits in the shared
            // queue and is sent once connected.
            wifiProxy.initialize();
        }

    }
}
