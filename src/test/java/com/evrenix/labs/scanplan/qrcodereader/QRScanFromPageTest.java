/*
 * Checks the scan round trip that the web page starts through its JavaScript bridge. MainActivity
 * shows AppWebsiteFragment, and the bridge named "Android" is taken from its WebView. A call to
 * scanQRCode must start QRScanner for a result. An OK result carrying a pose bundle must reach the
 * page as an x/y/z JSON argument, and a cancel must reach it as an empty argument.
 */
package com.evrenix.labs.scanplan.qrcodereader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.evrenix.labs.scanplan.MainActivity;
import com.evrenix.labs.scanplan.R;
import com.evrenix.labs.scanplan.TestSupport;
import com.evrenix.labs.scanplan.qrcodereader.utilities.NameCode;
import com.evrenix.labs.scanplan.website_app.AppWebsiteFragment;
import com.evrenix.labs.scanplan.website_app.JavascriptToAppInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class QRScanFromPageTest {

    @Test
    public void pageScanStartsScannerAndGetsPositionOrEmptyOnCancel() {
        TestSupport.standIn();
        MainActivity activity = TestSupport.startAtWelcome();
        AppWebsiteFragment fragment = new AppWebsiteFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_activity_fragment, fragment, "AppWebsiteFragment")
                .addToBackStack("AppWebsiteFragment").commit();
        // Runs the queued fragment transaction, so the fragment has a view before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment's root view is the WebView itself, so the cast holds.
        WebView webView = (WebView) fragment.getView();
        JavascriptToAppInterface bridge =
                (JavascriptToAppInterface) shadowOf(webView).getJavascriptInterface("Android");
        ShadowActivity shadow = shadowOf(activity);
        // Each result ends this prefix with its argument and "')".
        String js = "javascript:PhoneDeviceInterfaceBase.onQRCodeScanResult('";

        Bundle transform = new Bundle();
        transform.putFloatArray(NameCode.BUNDLE_TRANSLATION, new float[]{1, 2, 3});
        transform.putFloatArray(NameCode.BUNDLE_ORIENTATION, new float[]{0, 0, 1, 0});
        transform.putFloat(NameCode.BUNDLE_DISTANCE, 5);
        bridge.scanQRCode();
        ShadowActivity.IntentForResult started = shadow.peekNextStartedActivityForResult();
        assertEquals(QRScanner.class.getName(), started.intent.getComponent().getClassName());
        // The mask keeps the low 16 bits, which hold the request code when a fragment starts the
        // activity through its host.
        assertEquals(NameCode.REQUEST_SCAN, started.requestCode & 0xffff);
        // With these numbers the page gets x 1, y 2 − 5 = −3 and z 3.
        shadow.receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(NameCode.KEY_TRANSFORM, transform));
        // (1,2,3) + (0,5,0) turned half a circle about z
        assertEquals(js + "{\"x\":1.0,\"y\":-3.0,\"z\":3.0}')", shadowOf(webView).getLastLoadedUrl());

        // Takes the first started intent off the queue, so the next peek returns the second scan's
        // intent.
        shadow.getNextStartedActivityForResult();
        bridge.scanQRCode();
        started = shadow.peekNextStartedActivityForResult();
        // A cancel with no data gives the page an empty string between the quotes.
        shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(js + "')", shadowOf(webView).getLastLoadedUrl());
    }
}
