/*
 * Tests UsbTetheredConnectionAssistentFragment. It toasts activate_usb_tethering and opens the
 * system tethering settings. A TETHER_STATE_CHANGED broadcast then brings MainActivity back, the
 * device is found on the tethered network and the web app opens. Otherwise the assistant gives up
 * with a toast and returns to the welcome screen. The tether helper delivers the broadcast both to
 * registered receivers and to the manifest receivers.
 */
package com.evrenix.labs.scanplan;

import static com.evrenix.labs.scanplan.ConnectionFragmentsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.evrenix.labs.scanplan.stubs.DeviceStandIn;
import com.evrenix.labs.scanplan.website_app.AppWebsiteFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsbTetheringTest {

    /**
     * Same as TestSupport.startAtWelcome but keeps the controller, so tests can stop and resume
     * the activity as if the user left for the settings.
     */
    static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).setup();
        idle(1500);
        return ac;
    }

    /**
     * Sends the tethering broadcast, also to the manifest's receivers (which Robolectric leaves
     * out here); returns the flags of the MainActivity intents started.
     */
    static List<Integer> tether(MainActivity a, String key, String iface) throws Exception {
        while (shadowOf(a).getNextStartedActivity() != null) ;
        // The platform's tethering broadcast action, with the interface list under the given extra
        // key.
        Intent t = new Intent("android.net.conn.TETHER_STATE_CHANGED");
        t.putStringArrayListExtra(key, new ArrayList<>(List.of(iface)));
        // sendBroadcast reaches only dynamically registered receivers. Each manifest receiver is
        // then created by class name and called directly with the application context.
        a.sendBroadcast(t);
        for (ResolveInfo r : a.getPackageManager().queryBroadcastReceivers(t, 0)) {
            ((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(a.getApplication(), t);
        }
        // Runs the work the receivers posted.
        idle(0);
        List<Integer> flags = new ArrayList<>();
        // Drains every started intent. Each must target MainActivity, and their flags show which
        // receiver started it. The loop before the broadcast emptied the list, so only intents
        // from this broadcast count.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
            flags.add(i.getFlags());
        }
        return flags;
    }

    @Test
    public void asksForTetheringThenFindsDeviceWhenTetheringComesUp() throws Exception {
        DeviceStandIn s = TestSupport.standIn();
        c.WIFI_IP_ADRESS = "127.0.0.5";
        ActivityController<MainActivity> ac = start();
        MainActivity a = ac.get();
        open(a, new UsbTetheredConnectionAssistentFragment(), UsbTetheredConnectionAssistentFragment.TAG);
        idle(0);
        assertEquals(a.getString(R.string.activate_usb_tethering), ShadowToast.getTextOfLatestToast());
        // The assistant opens the system tethering settings screen.
        assertEquals("com.android.settings/.TetherSettings",
                shadowOf(a).getNextStartedActivity().getComponent().flattenToShortString());
        // Stopped, as when the user is in the settings.
        ac.pause().stop();
        List<Integer> flags = tether(a, "tetherArray", "usb0");
        // Both a reorder-to-front start and the manifest receiver's new-task single-top start are
        // expected for usb0.
        assertTrue(flags.contains(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        // UstTetheringChanged, the manifest receiver
        assertTrue(flags.contains(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        ac.start().resume();
        TestSupport.idleUntil(() -> a.getTopFragment() instanceof AppWebsiteFragment);
        assertEquals("127.0.0.1", c.getUsbTetheredIpAdress());
        assertEquals(AppConfiguration.ConnectionType.USB_TETHERED, c.getConnectionType());
        assertEquals(s.url(), url(a));
    }

    @Test
    public void noAnswerOpensTetheringAssistantWhichFindsNoDeviceThenGivesUp() throws Exception {
        TestSupport.standIn();
        // The refusing port makes the initial check fail, so the app hands over to the tethering
        // assistant.
        c.WEBSITE_PORT = closedPort();
        ActivityController<MainActivity> ac = start();
        MainActivity a = ac.get();
        open(a, initial(AppConfiguration.ConnectionType.USB_TETHERED), InitialConnectionFragment.TAG);
        TestSupport.idleUntil(() -> a.getTopFragment() instanceof UsbTetheredConnectionAssistentFragment);
        assertEquals(a.getString(R.string.activate_usb_tethering), ShadowToast.getTextOfLatestToast());
        ac.pause().stop();
        // Both the extra key and the interface name count: wlan0 under tetherArray does not bring
        // the app forward, while rndis0 under activeArray does.
        assertFalse(tether(a, "tetherArray", "wlan0").contains(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        assertTrue(tether(a, "activeArray", "rndis0").contains(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        ac.start().resume();
        // The port still refuses, so the search finds nothing and gives up with this toast.
        TestSupport.idleUntil(() -> "No HandScan found on the USB tethering network".equals(ShadowToast.getTextOfLatestToast()));
        // One more stop and resume cycle settles on the welcome screen; with the assistant gone, a
        // usb0 broadcast no longer reorders the activity.
        ac.pause().stop().start().resume();
        idle(0);
        assertTrue(a.getTopFragment() instanceof WelcomeFragment);
        assertFalse(tether(a, "tetherArray", "usb0").contains(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }
}
