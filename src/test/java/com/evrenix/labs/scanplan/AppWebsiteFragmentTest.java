/*
 * Robolectric tests that open AppWebsiteFragment against DeviceStandIn, call the
 * JavascriptToAppInterface methods directly, and read the bridge's replies from the last URL the
 * shadow WebView loaded, since replies come as javascript: URLs. Setup grants fine location,
 * starts at the welcome screen and opens the page. Replies arrive on other threads or later looper
 * tasks, so awaitUrl idles until the loaded URL has the expected prefix. Loading about:blank
 * between steps keeps an earlier reply from matching the next wait.
 */
package com.evrenix.labs.scanplan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.evrenix.labs.scanplan.stubs.DeviceStandIn;
import com.evrenix.labs.scanplan.website_app.AppWebsiteFragment;
import com.evrenix.labs.scanplan.website_app.JavascriptToAppInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppWebsiteFragmentTest {

    /**
     * An HTTP reply is this prefix, the status JSON, then the body as a second string argument.
     */
    private static final String HTTP = "javascript:PhoneDeviceInterfaceBase.onHttpResponse('";
    private DeviceStandIn device;
    private MainActivity activity;
    private WebView web;
    private JavascriptToAppInterface bridge;

    @Before
    public void openWebsite() {
        device = TestSupport.standIn();
        // Granted before the activity and page start, since the location test needs fixes to reach
        // the bridge.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = TestSupport.startAtWelcome();
        open();
    }

    private void open() {
        ((FragmentBase) activity.getTopFragment()).goToFragmentByName(new AppWebsiteFragment(), "AppWebsiteFragment");
        // Idling commits the fragment transaction and creates the view. That view is the WebView
        // itself, and the bridge is fetched from it by the registered name.
        shadowOf(getMainLooper()).idle();
        web = (WebView) activity.getTopFragment().getView();
        bridge = (JavascriptToAppInterface) shadowOf(web).getJavascriptInterface(AppWebsiteFragment.JAVASCRIPT_INTERFACE);
    }

    private Object top() {
        shadowOf(getMainLooper()).idle();
        return activity.getTopFragment();
    }

    private String awaitUrl(String prefix) {
        // valueOf turns a not-yet-loaded URL into "null" rather than failing.
        TestSupport.idleUntil(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(prefix));
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void showsWebsiteAndLeavesOnBackConnectionLostOrGoBack() {
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(device.url(), shadowOf(web).getLastLoadedUrl());
        // The BACK key goes through MainActivity to the top fragment, which returns to the welcome
        // screen.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(top() instanceof WelcomeFragment);

        open();
        // Any connection event other than the lost one, and goBack(false), are expected to leave
        // the page open.
        bridge.emitConnectionChangedEvent("good");
        bridge.goBack(false);
        assertTrue(top() instanceof AppWebsiteFragment);
        bridge.emitConnecionLostEvent();
        assertTrue(top() instanceof WelcomeFragment);

        open();
        bridge.goBack(true);
        assertTrue(top() instanceof WelcomeFragment);
    }

    @Test
    public void httpRequestsAnswerThePage() throws Exception {
        String ok = HTTP + "{\"code\":200,\"message\":\"\"}','";
        // The thread count taken before the requests; the last assertion allows fewer than five
        // new threads over all five requests.
        int threads = Thread.activeCount();
        bridge.httpRequest(device.url() + "/get_current_pose", "GET", "");
        assertTrue(awaitUrl(ok + "{\"position\":{\"x\":0.0,").endsWith("\"w\":1.0}}')"));

        web.loadUrl("about:blank");
        // DeviceStandIn records each request as "METHOD path body", so the check covers the POST
        // body too.
        bridge.httpRequest(device.url() + "/get_current_pose", "POST", "a='1'");
        awaitUrl(ok + "{");
        assertTrue(device.requests.contains("POST /get_current_pose a='1'"));

        web.loadUrl("about:blank");
        bridge.httpJsonRequest(device.url() + "/firmware.json", "GET", "");
        // org.json writes "/" as "\/", and the bridge escapes that backslash for the JavaScript string.
        assertTrue(awaitUrl(ok + "{\"version\":\"1.0\",").contains("\"file\":\"http:\\\\/\\\\/127.0.0.1:"));

        web.loadUrl("about:blank");
        bridge.httpRequest(device.url() + "/", "GET", "");
        // With an empty body the second argument is written as ", ''", with a space, unlike the
        // bodies above.
        assertEquals(HTTP + "{\"code\":200,\"message\":\"\"}', '')", awaitUrl(HTTP));

        int port;
        // Binding port 0 gets a free loopback port; closing the socket leaves nothing listening
        // there, so the request is refused and answered with code 502 and an empty body.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        web.loadUrl("about:blank");
        bridge.httpRequest("http://127.0.0.1:" + port + "/", "GET", "");
        String refused = awaitUrl(HTTP);
        assertTrue(refused, refused.startsWith(HTTP + "{\"code\":502,") && refused.endsWith("', '')"));
        assertTrue("request queues pile up", Thread.activeCount() < threads + 5);
    }

    @Test
    public void transferPictureDownloadsAndUploads() throws Exception {
        // 10000 bytes of a repeating pattern (i * 7 cut to a byte), large enough for progress
        // reports and so a changed byte fails assertArrayEquals.
        byte[] picture = new byte[10000];
        for (int i = 0; i < picture.length; i++) {
            picture[i] = (byte) (i * 7);
        }
        device.putPicture("/pic.jpg", picture);
        bridge.transferPicture(device.url() + "/pic.jpg");
        List<String> urls = reportsUntilDone();
        assertTrue(urls.toString(), urls.get(0).contains("\"return_code\":\"DOWNLOAD_PROGRESS\""));
        // The download ends with FILE_DOWNLOADED, and the bytes DeviceStandIn received must equal
        // those served.
        assertTrue(urls.toString(), urls.get(urls.size() - 1).contains("\"FILE_DOWNLOADED\",\"message\":\"\",\"requestId\""));
        assertArrayEquals(picture, device.uploadedPicture);

        bridge.transferPicture(device.url() + "/missing.jpg");
        // For a missing file the first report is already FAILED and carries the HTTP status text.
        String failed = reportsUntilDone().get(0);
        assertTrue(failed, failed.contains("\"FAILED\",\"message\":\"Server returned HTTP 404 Not Found\""));
    }

    /** Runs the main looper one message at a time, keeping each picture report loaded, up to the last. */
    private List<String> reportsUntilDone() throws InterruptedException {
        List<String> urls = new ArrayList<>();
        ShadowLooper looper = shadowOf(getMainLooper());
        // Cleared first, so a report left from an earlier transfer is not counted.
        web.loadUrl("about:blank");
        long end = System.currentTimeMillis() + 20000;
        // Runs until the newest report is no longer a progress report, with a 20 second limit. One
        // task at a time lets each report be seen before the next replaces it, and a report equal
        // to the previous one is skipped.
        while (urls.isEmpty() || urls.get(urls.size() - 1).contains("PROGRESS")) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
            String url = shadowOf(web).getLastLoadedUrl();
            if (url.startsWith("javascript:PhoneDeviceInterfaceBase.onPictureTransferred('{\"return_code\"")
                    && (urls.isEmpty() || !url.equals(urls.get(urls.size() - 1)))) {
                urls.add(url);
            }
        }
        return urls;
    }

    @Test
    public void locationIsGivenOnRequestAndOnEachFix() {
        // An empty string before any fix has arrived.
        assertEquals("", bridge.getLocationPosition());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.1374);
        fix.setLongitude(11.5755);
        fix.setAccuracy(6.5f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Only latitude, longitude and accuracy go into the JSON; the fix's time is left out.
        String json = "{\"latitude\":48.1374,\"longitude\":11.5755,\"accuracy\":6.5}";
        assertEquals("javascript:onGotLocationPosition('" + json + "')", awaitUrl("javascript:onGotLocationPosition("));
        assertEquals(json, bridge.getLocationPosition());
    }

    @Test
    public void wifiSwitchScanAndConnect() {
        WifiManager wifi = activity.getApplicationContext().getSystemService(WifiManager.class);
        bridge.switchWifi(false);
        assertFalse(wifi.isWifiEnabled());
        bridge.switchWifi(true);
        assertTrue(wifi.isWifiEnabled());
        // The toast is checked after enabling only.
        assertEquals("Enabling WiFi", ShadowToast.getTextOfLatestToast());

        String ssids = "javascript:PhoneDeviceInterfaceBase.onGetAvailableWifiSsids('";
        // With location off, the bridge answers LOCATION_SERVICE_NOT_ENABLED and an empty list.
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        bridge.getAvailableWifiSsids();
        assertEquals(ssids + "{\"code\":\"LOCATION_SERVICE_NOT_ENABLED\",\"message\":\"\"}', '')", awaitUrl(ssids));

        web.loadUrl("about:blank");
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : new String[] {"HandScan-0042", "Office"}) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            results.add(result);
        }
        shadowOf(wifi).setScanResults(results);
        bridge.getAvailableWifiSsids();
        String reply = awaitUrl(ssids);
        assertTrue(reply, reply.startsWith(ssids + "{\"code\":\"OK\",\"message\":\"\"}', '[")
                && reply.contains("HandScan-0042") && reply.contains("Office"));

        // Connecting adds a configuration whose SSID is wrapped in quotes and enables it. The page
        // hears of it only after the network state broadcast.
        bridge.connectToWifi("HandScan", "secret");
        int id = shadowOf(wifi).getLastEnabledNetwork().first;
        assertEquals("\"HandScan\"", shadowOf(wifi).getWifiConfiguration(id).SSID);
        assertTrue(shadowOf(wifi).isNetworkEnabled(id));
        activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        assertEquals("javascript:var res = {\"code\":\"OK\",\"message\":\"\"};PhoneDeviceInterfaceBase.onConnectToWifi(res)",
                awaitUrl("javascript:var res"));

        web.loadUrl("about:blank");
        // When adding the network fails, FAILED is reported without any broadcast.
        shadowOf(wifi).setAddNetworkFailure();
        bridge.connectToWifi("Office", "secret");
        assertEquals("javascript:var res = {\"code\":\"FAILED\",\"message\":\"\"};PhoneDeviceInterfaceBase.onConnectToWifi(res)",
                awaitUrl("javascript:var res"));
    }

    @Test
    public void pageHelpers() {
        Locale locale = Locale.getDefault();
        // The default locale is restored in finally so later tests are unaffected.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("de", bridge.getLanguage());
        } finally {
            Locale.setDefault(locale);
        }
        String info = bridge.getDeviceInfo();
        assertTrue(info, info.startsWith("App Version: ver. 1.0 rev. 1\nManufacturer: ") && info.endsWith("SDK Version: " + android.os.Build.VERSION.SDK_INT + "\n"));
        assertTrue(bridge.isPanoramaCapabilityAvailable());
        assertEquals("", bridge.getPendingFileUploads());
        // Pending uploads are read from the activity's own preferences under PENDING_UPLOAD_FILE.
        activity.getPreferences(0).edit().putString("PENDING_UPLOAD_FILE", "scan.jpg").commit();
        assertEquals("scan.jpg", bridge.getPendingFileUploads());

        bridge.startPanoramaPanel();
        assertEquals(new ComponentName("com.projecttango.constructor",
                        "com.google.atap.tangoconstructor.recorder.MeshRecorderActivity"),
                shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void activityResultsReachSpeechDetectionAndQRCodeReader() {
        bridge.startSpeechDetection();
        org.robolectric.shadows.ShadowActivity.IntentForResult speech = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
        // Speech detection asks for its result with request code 100. The first recognised phrase
        // is the one logged.
        assertEquals(100, speech.requestCode);
        Intent said = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("kitchen", "chicken")));
        shadowOf(activity).receiveResult(speech.intent, Activity.RESULT_OK, said);
        assertEquals("savePosition=kitchen", ShadowLog.getLogsForTag("SpeechDetection").get(0).msg);

        bridge.scanQRCode();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled scan gives the page an empty result.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:PhoneDeviceInterfaceBase.onQRCodeScanResult('')", awaitUrl("javascript:"));
    }
}
