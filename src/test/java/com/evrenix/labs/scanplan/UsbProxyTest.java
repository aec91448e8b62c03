/*
 * Tests the USB-to-Wi-Fi proxy. The first test starts UsbConnectionAssistentFragment, whose proxy
 * listens on USB_PROXY_ADRESS port 8888. Through the neighbour lookup over NEIGHBOUR_COMMAND's
 * output, it forwards a request to a fake device socket and the reply back. The other tests drive
 * single pieces directly: UsbProxyServer when its bind fails, UsbProxyClient when its peer closes,
 * Usb2WifiChannel retrying a lookup that found nothing, and WifiProxy at the end of a reply and on
 * a write error. Separate 127.0.0.x addresses, all loopback, let several listeners share port
 * 8888.
 */
package com.evrenix.labs.scanplan;

import static com.evrenix.labs.scanplan.ConnectionFragmentsTest.*;
import static org.junit.Assert.*;

import com.evrenix.labs.scanplan.stubs.DeviceStandIn;
import com.evrenix.labs.scanplan.website_app.AppWebsiteFragment;
import com.evrenix.labs.scanplan.wifi_usb_proxy.RecievedCallback;
import com.evrenix.labs.scanplan.wifi_usb_proxy.Usb2WifiChannel;
import com.evrenix.labs.scanplan.wifi_usb_proxy.UsbProxyClient;
import com.evrenix.labs.scanplan.wifi_usb_proxy.UsbProxyServer;
import com.evrenix.labs.scanplan.wifi_usb_proxy.WifiProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UsbProxyTest {
    /**
     * A header-only request ending in the blank line, and a reply whose Content-Length 5 matches
     * "hello".
     */
    static final String REQUEST = "GET / HTTP/1.1\r\nHost: handscan\r\n\r\n";
    static final String RESPONSE = "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello";

    static ServerSocket bind(String ip) throws Exception {
        // Backlog 1; binding an address and port that is already bound throws BindException.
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
            // Fake device: reads one byte at a time until the blank line, records the request and
            // replies. Any exception is queued as text, so the check at the end shows it.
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
            // The proxy may not be listening yet, so the connect is retried every 100 ms; the 52nd
            // failure is rethrown.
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
                // readAllBytes returns only at end of stream, so the proxy must close the client
                // side once the device has closed.
                assertEquals(RESPONSE, new String(cl.getInputStream().readAllBytes()));
            }
            // The device must have received the request unchanged.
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

    /** Queues each buffer as a String and each error as itself. */
    static RecievedCallback collect(BlockingQueue<Object> got) {
        return new RecievedCallback() {
            // Decodes with the platform charset; the tests send ASCII only.
            public void onRecieveBytes(byte[] b) { got.add(new String(b)); }
            public void onError(Exception e) { got.add(e); }
            public void onStatusChanged(Status st) {}
            public RecievedCallback onNewConnection(UsbProxyClient cl) { return null; }
        };
    }

    @Test
    public void usbClientForwardsAndEndsWhenPeerCloses() throws Exception {
        BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        // Builds a connected socket pair on an ephemeral loopback port: peer is the outside end,
        // and s is handed to the client with id 1.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket peer = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            Socket s = server.accept();
            UsbProxyClient client = new UsbProxyClient(s, 1);
            client.initialize(collect(got));
            peer.getOutputStream().write(REQUEST.getBytes());
            // Closing the peer gives the client end of stream; it must close s and end its thread
            // within the 5 s join.
            peer.close();
            client.join(5000);
            assertTrue(s.isClosed());
            // poll() does not wait, so the data must have been queued before the thread ended.
            assertEquals(REQUEST, got.poll());
        }
    }

    @Test
    public void channelRetriesNeighbourLookupThatFoundNoAddress() throws Exception {
        c.WIFI_HOTSPOT_NETWORK = "127.0.0";
        // The "true" command prints nothing, so the first lookup finds no address in 127.0.0.
        c.NEIGHBOUR_COMMAND = "true";
        Usb2WifiChannel channel = new Usb2WifiChannel(null, new UsbProxyClient(null, 1));
        channel.onRecieveBytes(REQUEST.getBytes());
        c.NEIGHBOUR_COMMAND = "cat " + new File("src/test/resources/neigh.txt").getAbsolutePath();
        try (ServerSocket device = bind("127.0.0.3")) {
            device.setSoTimeout(5000);
            // The second request runs the lookup again with the file's output and connects to the
            // device on 127.0.0.3. This shows the empty result was not kept; accept gives up after
            // 5 s.
            channel.onRecieveBytes(REQUEST.getBytes());
            try (Socket d = device.accept()) {
                d.setSoTimeout(5000);
                assertEquals(REQUEST, new String(d.getInputStream().readNBytes(REQUEST.length())));
                d.getOutputStream().write(RESPONSE.getBytes());
            }
        }
    }

    /** A device that ends the connection (plainly or by reset) inside the headers ends the reply. */
    @Test
    public void wifiReplyEndsWhenDeviceClosesOrResetsInHeaders() throws Exception {
        // false closes normally; setSoLinger(true, 0) makes close() send a reset instead.
        for (boolean reset : new boolean[] {false, true}) {
            BlockingQueue<Object> got = new LinkedBlockingQueue<>();
            try (ServerSocket device = bind("127.0.0.5")) {
                new WifiProxy("127.0.0.5", collect(got)).initialize();
                try (Socket d = device.accept()) {
                    // Only the status line is sent, without the blank line, so the device closes
                    // inside the headers.
                    d.getOutputStream().write("HTTP/1.1 200 OK\r\n".getBytes());
                    d.setSoLinger(reset, 0);
                }
                // The partial data is passed on first; then the end of the reply arrives as two
                // empty buffers, each within a second.
                assertEquals("HTTP/1.1 200 OK\r\n", got.poll(5, TimeUnit.SECONDS));
                assertEquals("", got.poll(1, TimeUnit.SECONDS));
                assertEquals("", got.poll(1, TimeUnit.SECONDS));
            }
        }
    }

    @Test
    public void wifiWriteToClosedDeviceReportsError() throws Exception {
        BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        try (ServerSocket device = bind("127.0.0.5")) {
            WifiProxy w = new WifiProxy("127.0.0.5", collect(got));
            // Two buffers are waiting before initialize() opens the connection; the device accepts
            // and closes at once, and the write failure must reach onError as an IOException
            // within 10 s.
            w.addDataToSend(ByteBuffer.wrap(REQUEST.getBytes()));
            w.addDataToSend(ByteBuffer.wrap(REQUEST.getBytes()));
            w.initialize();
            device.accept().close();
            assertTrue(got.poll(10, TimeUnit.SECONDS) instanceof IOException);
        }
    }
}
