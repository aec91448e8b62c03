/*
 * Tests WelcomeFragment in several parts. It covers the connection-type dialog and how connect
 * chooses the type it passes on, and the toolbar menu with licences, support link and about
 * dialog. It also covers the more-information button, which fetches a manual description from
 * NEW_FIRMWARE_DESCRIPTION_FILE_URL and opens the English manual or toasts an error.
 * SetupAssistantTest reuses the static helpers click, openTypes, pick and field.
 */
package com.evrenix.labs.scanplan;

import static com.evrenix.labs.scanplan.AppConfiguration.ConnectionType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evrenix.labs.scanplan.stubs.DeviceStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class WelcomeFragmentTest {

    static void click(MainActivity a, int id) {
        a.findViewById(id).performClick();
        // idle() runs only tasks already due, without moving the clock on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog openTypes(MainActivity a) {
        click(a, R.id.connectionSettingsBtn);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void pick(MainActivity a, int item) {
        // Positions follow the dialog list: 0 is USB tethering, 1 is Wi-Fi.
        openTypes(a).getListView().performItemClick(null, item, 0);
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so the field must be declared
        // there, not inherited.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The type connect hands to InitialConnectionFragment (assistant off) after picking item, -1 none. */
    private static Object connect(int item) throws Exception {
        MainActivity a = TestSupport.startAtWelcome();
        if (item >= 0) pick(a, item);
        click(a, R.id.connectBtn);
        return field(a.getTopFragment(), "connectionType");
    }

    @Test
    public void connectHandsOnPickedElseStoredType() throws Exception {
        TestSupport.standIn();
        // Turning the assistant off in the "MainActivity" preferences makes connect open the
        // connection fragment directly.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit()
                .putBoolean("SHOW_SETUP_ASSISTANT", false).commit();
        // With no stored type, USB_TETHERED is passed on; a stored "WIFI", by enum name, gives
        // WIFI; a picked item wins over the stored value.
        assertEquals(USB_TETHERED, connect(-1));
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit()
                .putString("DEFAULT_CONNECTION_TYPE", "WIFI").commit();
        assertEquals(WIFI, connect(-1));
        assertEquals(USB_TETHERED, connect(0));
        assertEquals(WIFI, connect(1));
    }

    @Test
    public void backInTypeDialogDismissesIt() {
        MainActivity a = TestSupport.startAtWelcome();
        AlertDialog d = openTypes(a);
        assertEquals(2, d.getListView().getAdapter().getCount());
        assertEquals("USB tethering", d.getListView().getAdapter().getItem(0));
        assertEquals("Wi-Fi", d.getListView().getAdapter().getItem(1));
        // Back dismisses only the dialog: the welcome screen stays and the activity keeps running.
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
        assertTrue(a.getTopFragment() instanceof WelcomeFragment);
        assertFalse(a.isFinishing());
    }

    @Test
    public void menuOpensLicencesSupportAndAbout() throws Exception {
        MainActivity a = TestSupport.startAtWelcome();
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.licences, 0);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(LicencesFragment.class.getName(), i.getComponent().getClassName());
        // The licences item starts LicencesFragment as an activity. Its list must match the
        // "libraries" array in assets/licenses.json row by row, in count, name and text.
        LicencesFragment l = Robolectric.buildActivity(LicencesFragment.class, i).setup().get();
        JSONArray libs = new JSONObject(new String(l.getAssets().open("licenses.json").readAllBytes()))
                .getJSONArray("libraries");
        ListView list = l.findViewById(R.id.listView);
        assertEquals(libs.length(), list.getAdapter().getCount());
        for (int n = 0; n < libs.length(); n++) {
            View row = list.getAdapter().getView(n, null, list);
            assertEquals(libs.getJSONObject(n).getString("libraryName"),
                    ((TextView) row.findViewById(R.id.licenceName)).getText().toString());
            assertEquals(libs.getJSONObject(n).getString("license"),
                    ((TextView) row.findViewById(R.id.licenceText)).getText().toString());
        }
        // Clicking row 2 opens that library's licenseUrl, so the file needs at least three
        // entries.
        list.performItemClick(null, 2, 2);
        assertEquals(libs.getJSONObject(2).getString("licenseUrl"), shadowOf(l).getNextStartedActivity().getDataString());

        menu.performIdentifierAction(R.id.contact_support, 0);
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://www.support.example/technical-support-center/", i.getDataString());

        menu.performIdentifierAction(R.id.about, 0);
        // The about dialog shows the same version text as the splash screen.
        assertEquals("ver. 1.0 rev. 1", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
    }

    private static String manualAnswer(MainActivity a) {
        // The checking toast appears at once, and the answer is the next toast with different
        // text. An answer with the same text would wait until idleUntil times out.
        a.findViewById(R.id.moreInformationBtn).performClick();
        String checking = a.getString(R.string.checking_for_latest_manual);
        assertEquals(checking, ShadowToast.getTextOfLatestToast());
        TestSupport.idleUntil(() -> !checking.equals(ShadowToast.getTextOfLatestToast()));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void moreInformationOpensEnglishManualElseToasts() throws Exception {
        DeviceStandIn s = TestSupport.standIn();
        MainActivity a = TestSupport.startAtWelcome();
        assertEquals(a.getString(R.string.downloading_manual), manualAnswer(a));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(s.url() + "/manuals/en.pdf", i.getDataString());
        // Cleared so the final check sees only activities started by the error cases.
        shadowOf(a).clearNextStartedActivities();

        AppConfiguration.getInstance().NEW_FIRMWARE_DESCRIPTION_FILE_URL = s.url() + "/";
        // The bare root URL yields a parsing-error toast.
        assertEquals(a.getString(R.string.error_while_parsing_manual_answer), manualAnswer(a));
        // A description listing only a German manual also ends in the parsing-error toast.
        s.putPicture("/de.json", "{\"manuals\":[{\"language\":\"de\",\"file\":\"de.pdf\"}]}".getBytes());
        AppConfiguration.getInstance().NEW_FIRMWARE_DESCRIPTION_FILE_URL = s.url() + "/de.json";
        assertEquals(a.getString(R.string.error_while_parsing_manual_answer), manualAnswer(a));
        // The port is bound and closed at once, so connecting to it is refused, giving the
        // network-error toast.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        AppConfiguration.getInstance().NEW_FIRMWARE_DESCRIPTION_FILE_URL =
                "http://127.0.0.1:" + closed.getLocalPort() + "/firmware.json";
        assertEquals(a.getString(R.string.network_error_while_checking_for_manual), manualAnswer(a));
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
