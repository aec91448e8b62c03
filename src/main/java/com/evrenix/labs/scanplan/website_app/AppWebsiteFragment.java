/*
 * Shows the device's web app in a WebView built here, and registers JavascriptToAppInterface under
 * "Android" so the page can use phone features. The fragment is both the QR reader's callback and
 * the interface's event target: a scan the page asks for reaches scanQRCode, and its result
 * returns through onQRCodeResult to the interface. Activity results are handed on to the QR reader
 * and to speech detection.
 */
package com.evrenix.labs.scanplan.website_app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrenix.labs.scanplan.AppConfiguration;
import com.evrenix.labs.scanplan.FragmentBase;
import com.evrenix.labs.scanplan.qrcodereader.QRCodeReader;
import com.evrenix.labs.scanplan.qrcodereader.QRCodeReaderManager;
import com.evrenix.labs.scanplan.speech_detection.SpeechDetection;

/**
 * Shows the device's web app and gives it the phone's features through JavascriptToAppInterface.
 */
public class AppWebsiteFragment extends FragmentBase implements QRCodeReader, AppWebsiteEvent {

    public static String TAG = "AppWebsiteFragment";
    /**
     * The name under which the web app reaches the phone's features.
     */
    public static final String JAVASCRIPT_INTERFACE = "Android";
    private static final String CONNECTION_LOST = "max_tries_reached";

    private WebView webView;
    private QRCodeReaderManager qrCodeReaderManager;
    private SpeechDetection speechDetection;
    private JavascriptToAppInterface javascriptToAppInterface;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new WebView and new helpers are made each time the view is created, which replaces the
        // fields.
        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // Links of the web app open in this view, not in a browser.
        webView.setWebViewClient(new WebViewClient());

        qrCodeReaderManager = new QRCodeReaderManager(getActivity(), this);
        speechDetection = new SpeechDetection();
        javascriptToAppInterface = new JavascriptToAppInterface(getActivity(), webView,
                qrCodeReaderManager, speechDetection, this);
        webView.addJavascriptInterface(javascriptToAppInterface, JAVASCRIPT_INTERFACE);

        // The URL is read only here, so the connection type must already be set in
        // AppConfiguration.
        webView.loadUrl(AppConfiguration.getInstance().getWebsiteIpAdress());
        return webView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result goes to both helpers; nothing here sorts them by request code.
        qrCodeReaderManager.onQRCodeAppActivityResult(requestCode, resultCode, data);
        speechDetection.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void scanQRCode() {
        qrCodeReaderManager.scanQRCode(this);
    }

    @Override
    public void onQRCodeResult(String result) {
        javascriptToAppInterface.onQRCodeResult(result);
    }

    @Override
    public void backendConnectionChanged(String connectionId) {
        // Only this value leaves the page. Calling equals on the constant also makes a null id
        // simply not match.
        if (CONNECTION_LOST.equals(connectionId)) {
            goToWelcomeFragment();
        }
    }
}
