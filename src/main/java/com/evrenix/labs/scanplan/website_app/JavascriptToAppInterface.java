/*
 * Bridges a web page shown in a WebView to the device: methods marked @JavascriptInterface are
 * called from page script, and results go back by loading javascript: URLs that call page
 * functions, mostly on PhoneDeviceInterfaceBase. Work that finishes later ends in callbacks that
 * build those URLs. Such work includes Volley HTTP requests, picture transfer, QR scans, location
 * updates, Wi-Fi scans and Wi-Fi connects. The constructor must run before any page call, because
 * it registers this object with the QR reader and the location source and takes the shared request
 * queue. Response bodies, Wi-Fi scan lists and QR text pass through escapeJsString before being
 * put into a single-quoted script string.
 */
package com.evrenix.labs.scanplan.website_app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.evrenix.labs.scanplan.Version;
import com.evrenix.labs.scanplan.WelcomeFragment;
import com.evrenix.labs.scanplan.http_request.HttpRequest;
import com.evrenix.labs.scanplan.http_request.HttpRequestStatus;
import com.evrenix.labs.scanplan.http_request.ThetaHandScanTransferTask;
import com.evrenix.labs.scanplan.qrcodereader.QRCodeReader;
import com.evrenix.labs.scanplan.qrcodereader.QRCodeReaderManager;
import com.evrenix.labs.scanplan.speech_detection.SpeechDetection;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the three callback interfaces so that the same object that receives page calls also
 * receives location fixes, transfer results and QR scan results.
 */
public class JavascriptToAppInterface implements GPSLocation.GPSLocationInterface,
        ThetaHandScanTransferTask.Callback, QRCodeReader {

    private static final String TAG = "JavascriptToAppIntface";
    /**
     * Used to start activities, register broadcast receivers, read preferences and reach system
     * services; goBack casts it to FragmentActivity, so it must be one for that call to work.
     */
    private Activity mCtx;
    private WebView mWebView;
    private QRCodeReaderManager mQRCodeReader;
    private SpeechDetection mSpeechDetection;
    private GPSLocation mLocation;
    /**
     * May be null; both emit methods check it before use.
     */
    private AppWebsiteEvent mAppWebsiteEventCallback;
    private RequestQueue mRequestQueue;

    public JavascriptToAppInterface(Activity ctx,
                                    WebView webView,
                                    QRCodeReaderManager qrCodeReader,
                                    SpeechDetection speechDetection,
                                    AppWebsiteEvent appWebsiteEventCallback){
        mCtx = ctx;
        mWebView = webView;

        mQRCodeReader = qrCodeReader;
        // Registering here means scans started through scanQRCode report back through
        // onQRCodeResult.
        mQRCodeReader.setQRCodeReaderCallback(this);

        mSpeechDetection = speechDetection;

        // Passing this means fixes from the location source arrive in onGotPosition.
        mLocation = new GPSLocation(mCtx, this);
        mAppWebsiteEventCallback = appWebsiteEventCallback;
        mRequestQueue = HttpRequest.getQueue(ctx);
    }

    @JavascriptInterface
    public String getLocationPosition(){
        Location location = mLocation.getLastKnownLocation();
        if(location == null){
            return "";
        }
        return toJson(location);
    }

    /**
     * Builds the JSON by concatenation; for example latitude 52.5, longitude 13.4 and accuracy
     * 5.0f give {"latitude":52.5,"longitude":13.4,"accuracy":5.0}.
     */
    private static String toJson(Location location){
        String json = "{\"latitude\":"+location.getLatitude()+"," +
                "\"longitude\":"+ location.getLongitude() + "," +
                "\"accuracy\":"+ (double)location.getAccuracy() + "}";
        return json;
    }

    @Override
    public void onGotPosition(Location location) {
        String json = toJson(location);
        // The JSON is wrapped in single quotes, so the page function receives it as a string to
        // parse rather than as an object.
        mWebView.loadUrl("javascript:onGotLocationPosition('"+json+"')");
    }

    @JavascriptInterface
    public void startPanoramaPanel(){
        // Starts a fixed package and activity; the boolean from openActivity is dropped, so the
        // page gets no signal when that activity is missing.
        openActivity(mCtx,
                "com.projecttango.constructor",
                "com.google.atap.tangoconstructor.recorder.MeshRecorderActivity");
    }

    /**
     * Launches an explicit component with ACTION_MAIN; returns false only when the system throws
     * ActivityNotFoundException.
     */
    public static boolean openActivity(Context context, String pkg, String activity) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName(pkg, activity));
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * The url argument is used as a package name; getLaunchIntentForPackage gives null when that
     * package has no launchable activity, which also yields false.
     */
    public static boolean openApp(Context context, String url) {
        PackageManager pm = context.getPackageManager();
        try {
            Intent appIntent = pm.getLaunchIntentForPackage(url);
            if (appIntent == null) {
                return false;
            }
            appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(appIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    @JavascriptInterface
    public void emitConnecionLostEvent(){
        if(mAppWebsiteEventCallback != null){
            mAppWebsiteEventCallback.backendConnectionChanged("max_tries_reached");
        }
    }

    @JavascriptInterface
    public void emitConnectionChangedEvent(String quality){
        if(mAppWebsiteEventCallback != null){
            mAppWebsiteEventCallback.backendConnectionChanged(quality);
        }
    }

    @JavascriptInterface
    public void goBack(boolean pop_back){
        if(!pop_back)
            return;
        android.support.v4.app.FragmentManager fm = ((FragmentActivity) this.mCtx).getSupportFragmentManager();
        fm.popBackStack(WelcomeFragment.TAG, 0);
    }

    @JavascriptInterface
    public void httpRequest(String url, String method, final String postData) {
        int httpMethod = Request.Method.GET;
        if(method.equals("GET")) {
            httpMethod = Request.Method.GET;
        } else if(method.equals("POST")) {
            httpMethod = Request.Method.POST;
        }
        Log.i(TAG, "httpRequest: Requesting "+ url +":"+postData);
        // Success is reported as status 200 whatever code the server sent, with the raw body
        // handed to onHttpResponse.
        StringRequest stringRequest = new StringRequest(httpMethod, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "httpRequest: Response="+response);
                        HttpRequestStatus status = new HttpRequestStatus(200, "");
                        String statusJson = new Gson().toJson(status);
                        onHttpResponse(statusJson, response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(TAG, "httpRequest: Response Error="+error.toString());
                // Failures map to 403 for AuthFailureError, 502 for NoConnectionError and -1 for
                // anything else, each with an empty body.
                if( error instanceof com.android.volley.AuthFailureError) {
                    HttpRequestStatus status = new HttpRequestStatus(403, error.getMessage());
                    String statusJson = new Gson().toJson(status);
                    onHttpResponse(statusJson, "");
                } else if(error instanceof NoConnectionError){
                    HttpRequestStatus status = new HttpRequestStatus(502, error.getMessage());
                    String statusJson = new Gson().toJson(status);
                    onHttpResponse(statusJson, "");
                } else {
                    Log.d(TAG, error.getMessage() + " "+ error.toString());

                    HttpRequestStatus status = new HttpRequestStatus(-1, error.getMessage());
                    String statusJson = new Gson().toJson(status);
                    onHttpResponse(statusJson, "");
                }
            }}) {
            @Override
            public byte[] getBody() throws com.android.volley.AuthFailureError {
                return postData.getBytes();
            };

            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }
        };
        mRequestQueue.add(stringRequest);
    }

    @JavascriptInterface
    public void httpJsonRequest(String url, String method, String postData){
        int httpMethod = Request.Method.GET;
        if(method.equals("GET")) {
            httpMethod = Request.Method.GET;
        } else if(method.equals("POST")) {
            httpMethod = Request.Method.POST;
        }

        // If postData is not a JSON object the exception is only printed and jsonBody stays null,
        // so the request goes out without a body.
        JSONObject jsonBody = null;
        try {
            jsonBody = new JSONObject(postData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(httpMethod,
                url, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        HttpRequestStatus status = new HttpRequestStatus(200, "");
                        String statusJson = new Gson().toJson(status);
                        onHttpResponse(statusJson, response.toString());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if( error instanceof com.android.volley.AuthFailureError) {
                    HttpRequestStatus status = new HttpRequestStatus(403, error.getMessage());
                    String statusJson = new Gson().toJson(status);
                    onHttpResponse(statusJson, "");
                } else if(error instanceof NoConnectionError){
                    HttpRequestStatus status = new HttpRequestStatus(502, error.getMessage());
                    String statusJson = new Gson().toJson(status);
                    onHttpResponse(statusJson, "");
                } else {
                    Log.d(TAG, error.getMessage() + " "+ error.toString());

                    HttpRequestStatus status = new HttpRequestStatus(-1, error.getMessage());
                    String statusJson = new Gson().toJson(status);
                    onHttpResponse(statusJson, "");
                }
            }});
        mRequestQueue.add(jsonObjectRequest);
    }

    /**
     * Accepts either a JSON object or a JSON array; the empty string that error paths pass fails
     * both parses and returns false.
     */
    public boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            // a valid JSONArray is accepted as well
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal of a javascript: URL.
    private static String escapeJsString(String value) {
        // Null is passed through so the caller's concatenation prints the word null, as it would
        // for the unescaped value.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added by later replacements are not
        // doubled again; for example it's becomes it\'s. A percent sign becomes \x25, the
        // JavaScript escape for itself, so the URL's percent-decoding cannot turn %27 into a
        // quote.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("%", "\\x25");
    }

    /**
     * A body that is neither a JSON object nor a JSON array is replaced by an empty string.
     * Plain-text answers from httpRequest therefore reach the page only as status plus "".
     */
    public void onHttpResponse(String status, String response) {
        if(isJSONValid(response)){
            mWebView.loadUrl("javascript:PhoneDeviceInterfaceBase.onHttpResponse('"+status+"','"+escapeJsString(response)+"')");
        } else {
            mWebView.loadUrl("javascript:PhoneDeviceInterfaceBase.onHttpResponse('"+status+"', '')");
        }
    }

    @JavascriptInterface
    public void transferPicture(String imageUri){
        // A new task is created for each call, since a task runs once; the result comes back
        // through onTransfered.
        ThetaHandScanTransferTask task = new ThetaHandScanTransferTask(mCtx, this);
        task.execute(imageUri);
    }

    @Override
    public void onTransfered(String filePath) {
        // The file path is embedded in the script string as given.
        mWebView.loadUrl("javascript:PhoneDeviceInterfaceBase.onPictureTransferred('"+filePath+"')");
    }

    @Override
    @JavascriptInterface
    public void scanQRCode() {
        // Returns at once; the scanned text arrives later in onQRCodeResult.
        mQRCodeReader.scanQRCode();
    }

    @Override
    public void onQRCodeResult(String qrcode) {
        mWebView.loadUrl("javascript:PhoneDeviceInterfaceBase.onQRCodeScanResult('"+escapeJsString(qrcode)+"')");
    }

    @JavascriptInterface
    public void startSpeechDetection(){
        // Starts detection with the activity; no result from it is sent to the page by this class.
        mSpeechDetection.startDetection(mCtx);
    }

    @JavascriptInterface
    public void available(){

    }

    @JavascriptInterface
    public void switchWifi(boolean enable){
        Log.d(TAG, "");
        WifiManager wifi = (WifiManager) mCtx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(!wifi.isWifiEnabled() && enable) {
            Toast.makeText(mCtx.getApplicationContext(), "Enabling WiFi", Toast.LENGTH_LONG).show();
            wifi.setWifiEnabled(true);
        } else if(wifi.isWifiEnabled() && !enable) {
            wifi.setWifiEnabled(false);
        }
    }

    /**
     * From KitKat on it reads LOCATION_MODE and treats a missing setting as disabled. Earlier
     * versions read the allowed-provider list, where a null or empty value means disabled.
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    @JavascriptInterface
    public void getAvailableWifiSsids(){
        if(!isLocationEnabled(mCtx)){
            Handler handler = new Handler(mCtx.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ResponseStatus status = new ResponseStatus("LOCATION_SERVICE_NOT_ENABLED", "");
                    String json = status.toJson();
                    mWebView.loadUrl("javascript:PhoneDeviceInterfaceBase.onGetAvailableWifiSsids('" + json + "', '')");
                }
            });
        } else {
            final WifiManager wifi = (WifiManager) mCtx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Unregisters itself after the first broadcast, so each call yields one reply; the
            // scan list is serialized with Gson and escaped before embedding.
            BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {

                    ResponseStatus status = new ResponseStatus("OK", "");
                    String json = status.toJson();

                    List<ScanResult> scanResults = wifi.getScanResults();
                    String results = new Gson().toJson(scanResults);
                    mWebView.loadUrl("javascript:PhoneDeviceInterfaceBase.onGetAvailableWifiSsids('" + json + "', '" + escapeJsString(results) + "')");
                    mCtx.unregisterReceiver(this);
                }
            };
            // Registered before startScan so a quickly finishing scan cannot broadcast before the
            // receiver exists.
            mCtx.registerReceiver(wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            wifi.startScan();
        }
    }

    @JavascriptInterface
    public void connectToWifi(String ssidName, String password){
        WifiConfiguration wifiConfig = new WifiConfiguration();
        // SSID and passphrase are wrapped in double quotes as WifiConfiguration expects for text
        // values; for example Home becomes "Home", and the loop below matches that quoted form.
        wifiConfig.SSID = "\"" + ssidName + "\"";
        wifiConfig.preSharedKey = "\""+ password +"\"";

        WifiManager wifiManager = (WifiManager) mCtx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The network id returned here is not kept; the configured list is searched instead, and
        // with duplicate SSIDs the first match in the list is used.
        wifiManager.addNetwork(wifiConfig);

        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        // The list is null while Wi-Fi is off.
        if(list == null)
            list = new ArrayList<WifiConfiguration>();
        for( WifiConfiguration i : list ) {
            if(i.SSID != null && i.SSID.equals("\"" + ssidName + "\"")) {
                // Reports OK on the first network-state broadcast it receives and then unregisters
                // itself, so at most one reply comes from this receiver.
                BroadcastReceiver wifiChangeReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent intent) {
                        NetworkInfo networkInfo =
                                intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        Log.d(TAG, "asdf");
                        onConnectToWifi(new ResponseStatus("OK", ""));

                        mCtx.unregisterReceiver(this);
                    }
                };
                // Registered before the disconnect so the state change it triggers is caught.
                mCtx.registerReceiver(wifiChangeReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));

                // Disconnects, enables the chosen network with true so other networks are
                // disabled, then reconnects to join it.
                wifiManager.disconnect();
                wifiManager.enableNetwork(i.networkId, true);
                wifiManager.reconnect();
                return;
            }
        }
        // Wi-Fi is off or the network was not added: the page is told so.
        new Handler(mCtx.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onConnectToWifi(new ResponseStatus("FAILED", ""));
            }
        });
    }

    private void onConnectToWifi(ResponseStatus status) {
        // The status JSON is inserted as an object literal assigned to res, unlike the other
        // callbacks, which pass quoted strings.
        mWebView.loadUrl("javascript:"+
                "var res = "+status.toJson()+";"+
                "PhoneDeviceInterfaceBase.onConnectToWifi(res)");
    }

    @JavascriptInterface
    public boolean isPanoramaCapabilityAvailable(){

        // Returns true on every device without checking anything.
        return true;
    }

    @JavascriptInterface
    public String getLanguage(){
        // Returns the default locale's language code, for example "en".
        return Locale.getDefault().getLanguage();
    }

    @JavascriptInterface
    public String getDeviceInfo(){
        String info = "";
        info = info.concat("App Version: "+ new Version().getVersionInfo(mCtx)+"\n");
        info = info.concat("Manufacturer: "+ Build.MANUFACTURER+"\n");
        info = info.concat("Model: "+ Build.MODEL+"\n");
        info = info.concat("Device: "+ Build.DEVICE+"\n");
        info = info.concat("Product: "+ Build.PRODUCT+"\n");
        info = info.concat("Security Patch Level:"+ Build.VERSION.SECURITY_PATCH+"\n");

        info = info.concat("OS Version:"+ System.getProperty("os.version")+"\n");

        info = info.concat("SDK Version: "+ Build.VERSION.SDK_INT+"\n");

        return info;
    }

    @JavascriptInterface
    public String getPendingFileUploads(){
        // Reads this activity's own private preferences file and returns an empty string when
        // PENDING_UPLOAD_FILE is absent.
        SharedPreferences preferences = mCtx.getPreferences(Context.MODE_PRIVATE);
        return preferences.getString("PENDING_UPLOAD_FILE", "");
    }
}
