package com.evrenix.labs.scanplan.website_app;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/**
 * The phone's position from the GPS: the last known fix on request, and each new fix to the
 * listener.
 */
public class GPSLocation implements LocationListener {

    public interface GPSLocationInterface {
        void onGotPosition(Location location);
    }

    private static final String TAG = "GPSLocation";
    private static final long MIN_UPDATE_TIME_MS = 1000;

    private LocationManager locationManager;
    private GPSLocationInterface listener;

    public GPSLocation(Activity activity, GPSLocationInterface listener) {
        this.listener = listener;
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_UPDATE_TIME_MS, 0, this);
        } catch (SecurityException e) {
            Log.w(TAG, "No location permission: " + e);
        }
    }

    /**
     * Null where there is no fix yet or no permission.
     */
    public Location getLastKnownLocation() {
        try {
            return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            Log.w(TAG, "No location permission: " + e);
            return null;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        listener.onGotPosition(location);
    }

    // Android before 11 calls these too; only the fixes matter here.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
