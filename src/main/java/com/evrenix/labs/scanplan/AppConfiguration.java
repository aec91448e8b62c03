package com.evrenix.labs.scanplan;

import android.app.Activity;
import android.content.Context;

/**
 * App wide settings and the state of the connection to the HandScan device. There is one instance
 * for the whole process.
 * <p>
 * The addresses are settings: a run that has no device (the tests, the start on a desktop) points
 * them at this machine.
 */
public class AppConfiguration {

    public enum ConnectionType {
        UNKNOWN,
        USB_TETHERED,
        WIFI
    }

    private static final String DEFAULT_CONNECTION_TYPE = "DEFAULT_CONNECTION_TYPE";

    private static AppConfiguration instance;

    /**
     * Skips the connection checks and opens the device's web app at once.
     */
    public boolean DEVELOPER_CHECK_UPDATE_OVER_WIFI = false;

    /**
     * Address of the device when the phone reaches it over Wi-Fi (and through the USB proxy).
     */
    public String WIFI_IP_ADRESS = "192.168.1.1";

    /**
     * Port of the device's web app, on every network.
     */
    public int WEBSITE_PORT = 80;

    /**
     * First three parts of the USB tethering network's addresses, searched by HandScanIpExplorer.
     */
    public String USB_TETHERING_NETWORK = "192.168.42";

    /**
     * The phone's own address on the USB tethering network, where the USB proxy server listens.
     */
    public String USB_PROXY_ADRESS = "192.168.42.129";

    /**
     * The command that lists the neighbours of the phone, and the start of the addresses of the
     * Wi-Fi hotspot's clients among them; the USB proxy forwards to the first such client.
     */
    public String NEIGHBOUR_COMMAND = "ip neigh";
    public String WIFI_HOTSPOT_NETWORK = "192.168.43";

    /**
     * The firmware description file, which also lists the manuals.
     */
    public String NEW_FIRMWARE_DESCRIPTION_FILE_URL = "https://www.support.example/handscan/firmware.json";

    private ConnectionType connectionType = ConnectionType.UNKNOWN;
    private String usbTetheredIpAdress = "";

    public static AppConfiguration getInstance() {
        if (instance == null) {
            instance = new AppConfiguration();
        }
        return instance;
    }

    /**
     * The connection type stored in the activity's preferences, USB tethered where none is stored.
     */
    public ConnectionType getDefaultConnectType(Activity activity) {
        String type = activity.getPreferences(Context.MODE_PRIVATE)
                .getString(DEFAULT_CONNECTION_TYPE, ConnectionType.USB_TETHERED.name());
        return ConnectionType.valueOf(type);
    }

    public String getNewFirmwareDescriptionFileUrl() {
        return NEW_FIRMWARE_DESCRIPTION_FILE_URL;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public String getUsbTetheredIpAdress() {
        return usbTetheredIpAdress;
    }

    public void setUsbTetheredIpAdress(String ip) {
        usbTetheredIpAdress = ip;
    }

    /**
     * Base URL of the device's web app at the given address.
     */
    public String getWebsiteUrl(String ip) {
        return "http://" + ip + ":" + WEBSITE_PORT;
    }

    /**
     * Base URL of the device's web app for the connection in use: the tethered address over USB
     * tethering, else the Wi-Fi address.
     */
    public String getWebsiteIpAdress() {
        if (connectionType == ConnectionType.USB_TETHERED) {
            return getWebsiteUrl(usbTetheredIpAdress);
        }
        return getWebsiteUrl(WIFI_IP_ADRESS);
    }
}
