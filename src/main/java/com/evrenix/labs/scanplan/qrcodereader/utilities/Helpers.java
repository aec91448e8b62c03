/*
 * Supports a QR scanning screen: it asks for a runtime permission, classifies how three detected
 * finder points are rotated, and estimates camera distance. The nested classes share static state.
 * DeviceSpecs holds the image size and optics, Comparison.setTolerance derives pixel bands from
 * that size, and CameraDistanceCalculator combines the specs with a measured finder spacing.
 * setScreenResolution must run before setTolerance, and setTolerance before isApproximate or
 * whatRotation; until then every band is 0.
 */
package com.evrenix.labs.scanplan.qrcodereader.utilities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.support.v4.app.ActivityCompat;

public class Helpers
{
    /**
     * Returns true only if the permission is already granted; otherwise it starts an asynchronous
     * request and returns false. Any permission name uses REQUEST_CAMERA as the request code, so
     * the result arrives in the activity's permission callback.
     */
    public static boolean getPermission(Activity act, String permission_name)
    {
        if(ActivityCompat.checkSelfPermission(act, permission_name) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(act, new String[]{ permission_name }, NameCode.REQUEST_CAMERA);
            return false;
        }
        else
            return true;
    }

    public static class Rotation
    {
        public static NameCode.Rotation whatRotation(PointF[] points)
        {
            // Needs at least three points, comparing points[1] with points[0] on x and with
            // points[2] on y, and the check order matters. With a 1080-wide image, an x difference
            // of 50 and aligned y miss NONE (50 > 21.6) and PITCH (50 ≤ 129.6), and also miss YAW,
            // so the result is ROLL.
            if(Comparison.isApproximate(points[1].y, points[2].y, NameCode.Tolerant.VERTICAL) && (Comparison.isApproximate(points[1].x, points[0].x, NameCode.Tolerant.HORIZONTAL)))
                return NameCode.Rotation.NONE;
            else if(Comparison.isApproximate(points[1].y, points[2].y, NameCode.Tolerant.VERTICAL) && !(Comparison.isApproximate(points[1].x, points[0].x, NameCode.Tolerant.HORIZONTAL_OFF)))
                return NameCode.Rotation.PITCH;
            else if(Comparison.isApproximate(points[1].x, points[0].x, NameCode.Tolerant.HORIZONTAL) && !(Comparison.isApproximate(points[1].y, points[2].y, NameCode.Tolerant.VERTICAL)))
                return NameCode.Rotation.YAW;
            else
                return NameCode.Rotation.ROLL;
        }


        public static NameCode.Direction getRotationDirectionZ(PointF[] points) throws NullPointerException
        {
            // The z and y directions use the same test, so they always agree.
            return (points[1].y > points[2].y) ? NameCode.Direction.POSITIVE : NameCode.Direction.NEGATIVE;
        }


        public static NameCode.Direction getRotationDirectionX(PointF[] points) throws NullPointerException
        {
            return (points[1].x < points[0].x) ? NameCode.Direction.POSITIVE : NameCode.Direction.NEGATIVE;
        }

        public static NameCode.Direction getRotationDirectionY(PointF[] points) throws NullPointerException
        {
            return (points[1].y > points[2].y) ? NameCode.Direction.POSITIVE : NameCode.Direction.NEGATIVE;
        }
    }


    public static class Comparison
    {
        /**
         * Pixel bands that stay 0 until setTolerance runs; changing a rate later has no effect
         * until setTolerance is called again.
         */
        private static float height_tolerant, width_tolerant, width_offset;

        private static double TOLERANT_RATE = 0.02;
        private static double OFFSET_RATE = 5;

        public static final int TOLERANT_FRAME = 5;

        public static void setTolerance() throws NullPointerException
        {
            // For a 1080x1920 image at the default rates, height_tolerant is 38.4, width_tolerant
            // is 21.6 and width_offset is 108.
            height_tolerant = (float)(TOLERANT_RATE * DeviceSpecs.getHeight());
            width_tolerant = (float)(TOLERANT_RATE * DeviceSpecs.getWidth());
            width_offset = (float)(width_tolerant * OFFSET_RATE);
        }

        public static double getTolerantRate() {return TOLERANT_RATE;}
        public static double getOffsetRate() {return OFFSET_RATE;}
        public static void setTolerantRate(double rate) {TOLERANT_RATE = rate;}
        public static void setOffsetRate(double rate) {OFFSET_RATE = rate;}

        public static boolean isApproximate(float x, float y, NameCode.Tolerant type) throws NullPointerException
        {
            // The comparison is inclusive on the absolute difference, so argument order doesn't
            // matter; a null type makes the switch throw NullPointerException.
            switch(type)
            {
                case HORIZONTAL:
                    return (Math.abs(y - x) <= width_tolerant) ? true: false;
                case HORIZONTAL_OFF:
                    return (Math.abs(y - x) <= width_tolerant + width_offset)? true: false;
                case VERTICAL:
                    return (Math.abs(y - x) <= height_tolerant)? true: false;
            }

            return false;
        }
    }


    public static class DeviceSpecs
    {
        /**
         * Fields stay 0 until their setters run.
         */
        private static float focal_length, sensor_height, image_height, image_width;

        public static void setFocalLength(float focal_len) {focal_length = focal_len;}
        public static void setSensorHeight(float sensor_h) {sensor_height = sensor_h;}
        public static void setScreenResolution(float width, float height)
        {
            image_height = height;
            image_width = width;
        }
        public static float getFocalLength() {return focal_length;}
        public static float getSensorHeight() {return sensor_height;}
        public static float getHeight() {return image_height;}
        public static float getWidth() {return image_width;}
    }


    public static class CameraDistanceCalculator
    {
        private static float finders_distance;

        public static void setFindersDistance(float distance) {finders_distance = distance;}

        public static float getDistance() throws NullPointerException
        {
            // Pinhole relation: focal length / 1000 × 18 × image height / (pixel spacing × sensor
            // height). For focal 4, sensor height 4, height 1920 and spacing 200, it gives 0.072 ×
            // 1920 / 800 = 0.1728. A zero denominator yields Infinity or NaN instead of throwing.
            return (DeviceSpecs.getFocalLength() / 1000f) * NameCode.REAL_FINDERS_DISTANCE * DeviceSpecs.getHeight() / (finders_distance * DeviceSpecs.getSensorHeight());
        }
    }
}
