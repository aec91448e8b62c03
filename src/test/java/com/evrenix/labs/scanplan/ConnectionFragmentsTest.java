package com.evrenix.labs.scanplan;

import static com.evrenix.labs.scanplan.AppConfiguration.ConnectionType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.evrenix.labs.scanplan.setup_assistant.SetupAssistantModel;
import com.evrenix.labs.scanplan.stubs.DeviceStandIn;
import com.evrenix.labs.scanplan.website_app.AppWebsiteFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ConnectionFragmentsTest {
    static AppConfiguration c = AppConfiguration.getInstance();

    /**
     * Replaces whatever is in the main container and pushes the tag onto the back stack, so back
     * returns to the previous fragment. commit() is asynchronous, so the fragment exists only
     * after the main looper has idled.
     */
    static void open(MainActivity a, Fragment f, String tag) {
        a.getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_activity_fragment, f, tag).addToBackStack(tag).commit();
    }

    /**
     * Lets a test choose the connection type without going through the welcome screen and its
     * settings.
     */
    static Fragment initial(AppConfiguration.ConnectionType t) {
        InitialConnectionFragment f = new InitialConnectionFragment();
        f.setConnectType(t);
        return f;
    }

    /**
     * Port 0 makes the OS pick a free port; the socket closes when the try block ends. Connections
     * to the returned port are then refused, which makes every connection attempt fail when it is
     * used as WEBSITE_PORT.
     */
    static int closedPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Casts the top fragment's root view to WebView, so call it only once AppWebsiteFragment is on
     * top; otherwise it throws ClassCastException.
     */
    static String url(MainActivity a) {
        return shadowOf((WebView) a.getTopFragment().getView()).getLastLoadedUrl();
    }

    /**
     * ShadowLog keeps entries until ShadowLog.clear(), so the count covers every matching message
     * since the last clear, not just the latest step.
     */
    static long logs(String start) {
        return ShadowLog.getLogsForTag("ConnectionBaseFragment").stream().filter(l -> l.msg.startsWith(start)).count();
    }

    /**
     * Moves the looper's fake clock on by ms and runs everything due by then; idle(0) runs only
     * work that is already due.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void connectButtonChecksAfterOneSecondAndOpensWebApp() {
        DeviceStandIn s = TestSupport.standIn();
        MainActivity a = TestSupport.startAtWelcome();
        SetupAssistantModel.getModel(a).dontShowSetupAssistant();
        a.findViewById(R.id.connectBtn).performClick();
        // At 900 ms the check has not run yet: the fragment is still on top and no "run: checking"
        // message has been logged.
        idle(900);
        assertTrue(a.getTopFragment() instanceof InitialConnectionFragment);
        TextView t = a.findViewById(R.id.textView2);
        assertEquals(0, logs("run: checking"));
        // The check runs on another thread, so this waits in real time, repeatedly handing its
        // result back to the looper.
        TestSupport.idleUntil(() -> a.getTopFragment() instanceof AppWebsiteFragment);
        assertEquals(AppWebsiteFragment.TAG, a.getTopFragment().getTag());
        // The TextView was fetched while the connection fragment was showing; after success it
        // reads attached_successfully.
        assertEquals(a.getString(R.string.attached_successfully), t.getText().toString());
        assertEquals(WIFI, c.getConnectionType());
        assertEquals(s.url(), url(a));
        assertTrue(s.requests.contains("GET / "));
    }

    @Test
    public void allTypesAlsoTriesKnownTetheredAddress() {
        DeviceStandIn s = TestSupport.standIn();
        c.setUsbTetheredIpAdress("127.0.0.1");
        c.WIFI_IP_ADRESS = "127.0.0.5";
        MainActivity a = TestSupport.startAtWelcome();
        open(a, initial(UNKNOWN), InitialConnectionFragment.TAG);
        TestSupport.idleUntil(() -> a.getTopFragment() instanceof AppWebsiteFragment);
        assertEquals(USB_TETHERED, c.getConnectionType());
        assertEquals(s.url(), url(a));
    }

    @Test
    public void noAnswerOpensWifiAssistantWhichRetriesUntilAnswer() throws Exception {
        DeviceStandIn s = TestSupport.standIn();
        // With the port refusing connections, the initial check fails and hands over to the Wi-Fi
        // assistant.
        c.WEBSITE_PORT = closedPort();
        MainActivity a = TestSupport.startAtWelcome();
        open(a, initial(WIFI), InitialConnectionFragment.TAG);
        TestSupport.idleUntil(() -> a.getTopFragment() instanceof WifiConnectionAssistentFragment);
        // Clears the log so the counts below cover only the assistant's own round of attempts.
        ShadowLog.clear();
        TestSupport.idleUntil(() -> a.getString(R.string.reconnecting).equals(ShadowToast.getTextOfLatestToast()));
        // One round before the reconnecting toast is five failed attempts followed by one
        // max-tries message.
        assertEquals(5, logs("onConnectionFailed"));
        assertEquals(1, logs("onMaxConnectionTriesReached"));
        s.pointAppConfiguration();
        TestSupport.idleUntil(() -> a.getTopFragment() instanceof AppWebsiteFragment);
        assertEquals(s.url(), url(a));
    }

    @Test
    public void backStopsCheckingAndUnknownTypeKeepsWaiting() throws Exception {
        TestSupport.standIn();
        MainActivity a = TestSupport.startAtWelcome();
        open(a, initial(UNKNOWN), InitialConnectionFragment.TAG);
        idle(0);
        // Back is pressed before any check has run; onKeyDown returns true when the activity
        // consumes the key.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Three seconds later, no check has started, which shows that leaving the fragment cancels
        // the pending check.
        idle(3000);
        assertTrue(a.getTopFragment() instanceof WelcomeFragment);
        assertEquals(0, logs("run: checking"));

        // Second part: with type UNKNOWN and a refusing port, reaching the maximum number of tries
        // opens no assistant, unlike WIFI above. The fragment stays on top and still reads
        // attaching_to_handscan.
        c.WEBSITE_PORT = closedPort();
        open(a, initial(UNKNOWN), InitialConnectionFragment.TAG);
        TestSupport.idleUntil(() -> logs("onMaxConnectionTriesReached") == 1);
        idle(3000);
        assertTrue(a.getTopFragment() instanceof InitialConnectionFragment);
        assertEquals(a.getString(R.string.attaching_to_handscan),
                ((TextView) a.findViewById(R.id.textView2)).getText().toString());
    }
}
