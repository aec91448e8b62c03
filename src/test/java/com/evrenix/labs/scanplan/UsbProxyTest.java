package com.evrenix.labs.scanplan;

import static com.evrenix.labs.scanplan.ConnectionFragmentsTest.*;
import static org.junit.Assert.*;

import com.evrenix.labs.scanplan.stubs.DeviceStandIn;
import com.evrenix.labs.scanplan.website_app.AppWebsiteFragment;
import com.evrenix.labs.scanplan.wifi_usb_proxy.RecievedCallback;
import com.evrenix.labs.scanplan.wifi_usb_proxy.UsbProxyClient;
import com.evrenix.labs.scanplan.wifi_usb_proxy.UsbProxyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UsbProxyTest {
    static final String REQUEST = "GET / HTTP/1.1\r\nHost: handscan\r\n\r\n";
    static final String RESPONSE = "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello";

    static ServerSocket bind(String ip) throws Exception {
        return new ServerSocket(8888, 1, InetAddress.getByName(ip));
    }

    @Test
    public void usbAssistantStartsProxyThatForwardsToWifiDevice() throws Exception {
        DeviceStandIn s = TestSupport.standIn();
        c.USB_PROXY_ADRESS = "127.0.0.2";
        c.WIFI_HOTSPOT_NETWORK = "127.0.0";
        c.NEIGHBOUR_COMMAND = "cat " + new File("src/test/resources/neigh.txt").getAbsolutePath();
        c.WEBSITE_PORT = closedPort();
        MainActivity a = TestSupport.startAtWelcome();
        open(a, new UsbConnectionAssistentFragment(), UsbConnectionAssistentFragment.TAG);
        TestSupport.idleUntil(() -> a.getString(R.string.reconnecting).equals(ShadowToast.getTextOfLatestToast()));

        BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        try (ServerSocket device = bind("127.0.0.3")) {
            new Thread(() -> {
                try (Socket d = device.accept()) {
                    d.setSoTimeout(20000);
                    String r = "";
                    while (!r.endsWith("\r\n\r\n")) r += (char) d.getInputStream().read();
                    requests.add(r);
                    d.getOutputStream().write(RESPONSE.getBytes());
                } catch (Exception e) {
                    requests.add(e.toString());
                }
            }).start();
            Socket client = null;
            for (int i = 0; client == null; i++) {
                try {
                    client = new Socket("127.0.0.2", 8888);
                } catch (Exception e) {
                    if (i > 50) throw e;
                    Thread.sleep(100);
                }
            }
            try (Socket cl = client) {
                cl.setSoTimeout(20000);
                cl.getOutputStream().write(REQUEST.getBytes());
                assertEquals(RESPONSE, new String(cl.getInputStream().readAllBytes()));
            }
            assertEquals(REQUEST, requests.poll(1, TimeUnit.SECONDS));
        }

        s.pointAppConfiguration();
        TestSupport.idleUntil(() -> a.getTopFragment() instanceof AppWebsiteFragment);
        assertEquals(AppConfiguration.ConnectionType.WIFI, c.getConnectionType());
        assertEquals(s.url(), url(a));
    }

    @Test
    public void bindFailureReportsTetheringDisabled() throws Exception {
        BlockingQueue<RecievedCallback.Status> statuses = new LinkedBlockingQueue<>();
        try (ServerSocket held = bind("127.0.0.4")) {
            c.USB_PROXY_ADRESS = "127.0.0.4";
            new UsbProxyServer(new RecievedCallback() {
                public void onRecieveBytes(byte[] b) {}
                public void onError(Exception e) {}
                public void onStatusChanged(Status st) { statuses.add(st); }
                public RecievedCallback onNewConnection(UsbProxyClient cl) { return null; }
            });
            assertEquals(RecievedCallback.Status.TETHERING_DISABLED, statuses.poll(10, TimeUnit.SECONDS));
        }
    }
}
