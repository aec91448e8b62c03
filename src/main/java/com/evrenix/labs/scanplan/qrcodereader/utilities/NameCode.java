/*
 * Shared constants for the scanner: bundle and intent keys, request codes, the pose endpoint path,
 * the physical finder spacing and the enums used by the helpers. URL_IP is read from the
 * AppConfiguration singleton during class initialization, so that configuration must be ready
 * before NameCode is first used.
 */
package com.evrenix.labs.scanplan.qrcodereader.utilities;

import com.evrenix.labs.scanplan.AppConfiguration;

public class NameCode
{
    public static final String URL_IP = AppConfiguration.getInstance().getWebsiteIpAdress();
    public static final String KEY_TRANSFORM = "com.evrenix.labs.handscanapp.qr_scanner.KEY_TRANSFORM";
    public static final String BUNDLE_TRANSLATION = "com.evrenix.labs.handscanapp.qr_scanner.BUNDLE_TRANSLATION";
    public static final String BUNDLE_ORIENTATION = "com.evrenix.labs.handscanapp.qr_scanner.BUNDLE_ORIENTATION";
    public static final String BUNDLE_DISTANCE = "com.evrenix.labs.handscanapp.qr_scanner.BUNDLE_DISTANCE";
    public static final String URL_GET_CURRENT_POSE = "/get_current_pose";

    public static final int REQUEST_CAMERA = 9855;
    public static final int REQUEST_SCAN = 9805;
    public static final int HTTP_REQUEST_CURRENT_POSE = 999;
    /**
     * Real spacing between finder patterns used by CameraDistanceCalculator; the computed distance
     * scales linearly with it.
     */
    public static final float REAL_FINDERS_DISTANCE = 18;


    /**
     * Helpers.Rotation.whatRotation returns only ROLL, PITCH, YAW or NONE.
     */
    public enum Rotation { ROLL, PITCH, YAW, ALL, NONE }
    public enum Error { IMAGE_NOT_FOUND, IMAGE_NOT_ALIGNED, IMAGE_TOO_FAR, IMAGE_TOO_CLOSE }
    /**
     * Selects which pixel band Comparison.isApproximate applies.
     */
    public enum Tolerant { VERTICAL, HORIZONTAL, HORIZONTAL_OFF }
    public enum Direction { POSITIVE, NEGATIVE }

}
