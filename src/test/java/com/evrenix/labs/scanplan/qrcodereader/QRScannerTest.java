/*
 * Robolectric tests for the QRScanner activity: camera preview over the lifecycle, how each marker
 * reading is judged and shown, the hold that fetches the device pose and returns it, and
 * quaternion helpers. Tracker and Helpers keep static settings, so the @Before method resets them
 * for every test. It also grants camera permission and registers a camera for both camera APIs
 * before building the activity. Each reading is three corner points passed to onQRCodeRead. Tests
 * then read the frame tint, the text, the progress bar and the rotation hint image.
 */
package com.evrenix.labs.scanplan.qrcodereader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.*;
import android.hardware.Camera;
import android.hardware.camera2.*;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SizeF;
import android.view.*;
import android.widget.*;

import com.evrenix.labs.scanplan.R;
import com.evrenix.labs.scanplan.TestSupport;
import com.evrenix.labs.scanplan.qrcodereader.utilities.*;
import com.evrenix.labs.scanplan.stubs.DeviceStandIn;
import com.google.zxing.client.android.camera.open.OpenCamera;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** Screen 720 x 1280 px: marker width 144..396, box x 144..576, y 448..896, tolerance 14.4/25.6/86.4. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class QRScannerTest {
    // p0 lower-left, p1 upper-left, p2 upper-right
    static final int[] ALIGNED = {200, 750, 200, 500, 450, 500};
    /**
     * Its position and orientation are what /get_current_pose reports, and its requests list
     * records every call the activity makes.
     */
    DeviceStandIn standIn;
    ActivityController<QRScanner> controller;
    QRScanner activity;

    @Before
    public void open() {
        standIn = TestSupport.standIn();
        // Clears tracking left over from an earlier test.
        Tracker.stop();
        // The hold time is in milliseconds, matching the Thread.sleep in the pose test.
        Tracker.setMaxTime(300);
        Helpers.Comparison.setTolerantRate(0.02);
        Helpers.Comparison.setOffsetRate(5);
        // Clears a size left by an earlier test, so the first test shows that this activity filled
        // it in from the display.
        Helpers.DeviceSpecs.setScreenResolution(0, 0);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((android.app.Application) app).grantPermissions("android.permission.CAMERA");
        // Gives the legacy Camera API a camera 0 that the preview can open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(chars).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{4});
        // The sensor's height of 3 is what DeviceSpecs.getSensorHeight must report.
        shadowOf(chars).set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6, 3));
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", chars);
        // setup() drives the activity through create, start and resume.
        controller = Robolectric.buildActivity(QRScanner.class).setup();
        activity = controller.get();
    }

    @Test
    public void opensCameraOnResumeStopsOnPauseAndReadsScreenSize() {
        DisplayMetrics m = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(m);
        assertEquals(m.widthPixels, Helpers.DeviceSpecs.getWidth(), 0);
        assertEquals(m.heightPixels, Helpers.DeviceSpecs.getHeight(), 0);
        assertEquals(4, Helpers.DeviceSpecs.getFocalLength(), 0);
        assertEquals(3, Helpers.DeviceSpecs.getSensorHeight(), 0);

        SurfaceView view = activity.findViewById(R.id.qrdecoderview);
        SurfaceHolder holder = view.getHolder();
        // The fake holder never creates a surface by itself, so its callbacks are called by hand
        // to start the preview.
        for (SurfaceHolder.Callback c : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            c.surfaceCreated(holder);
        }
        // The opened camera sits in private fields of the view, so it is reached by reflection.
        OpenCamera open = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "mCameraManager"), "openCamera");
        ShadowCamera camera = shadowOf(open.getCamera());
        assertTrue(camera.isPreviewing());
        controller.pause();
        assertFalse(camera.isPreviewing());
        controller.resume();
        assertTrue(camera.isPreviewing());
    }

    @Test
    public void rejectedMarkersTurnFrameRedWithHintThenNotFound() {
        // Each row holds p0, p1 and p2 as x,y pairs, then the expected hint text and the rotation
        // drawable, with 0 for none. Row 1's top edge spans 400 − 300 = 100 px, under the 144
        // minimum. Row 2 spans 560 − 150 = 410, over 396. Row 3's upper points sit at y 300, above
        // the box. The other rows move p0.x or p2.y away from ALIGNED.
        int[][] rows = {
            {300, 700, 300, 600, 400, 600, R.string.too_far_text, 0},
            {150, 750, 150, 500, 560, 500, R.string.too_close_text, 0},
            {200, 750, 200, 300, 450, 300, R.string.not_aligned_text, 0},
            {170, 750, 200, 500, 450, 440, R.string.not_aligned_text, R.drawable.roll_positive},
            {170, 750, 200, 500, 450, 560, R.string.not_aligned_text, R.drawable.roll_negative},
            {300, 750, 200, 500, 450, 500, R.string.not_aligned_text, R.drawable.pitch_positive},
            {100, 750, 200, 500, 450, 500, R.string.not_aligned_text, R.drawable.pitch_negative},
            {200, 750, 200, 500, 450, 460, R.string.not_aligned_text, R.drawable.yaw_positive},
            {200, 750, 200, 500, 450, 540, R.string.not_aligned_text, R.drawable.yaw_negative},
        };
        ImageView rotation = activity.findViewById(R.id.rotationView);
        for (int[] row : rows) {
            // An aligned reading comes first, so each rejection must also end the tracking it
            // started.
            activity.onQRCodeRead(points(ALIGNED));
            activity.onQRCodeRead(points(row));
            assertFrame(Color.RED);
            assertEquals(activity.getString(row[6]), text().getText().toString());
            assertFalse(Tracker.getIsTracking());
            assertEquals(View.INVISIBLE, bar().getVisibility());
            if (row[7] == 0) {
                assertEquals(View.INVISIBLE, rotation.getVisibility());
            } else {
                assertEquals(View.VISIBLE, rotation.getVisibility());
                assertEquals(row[7], shadowOf(rotation.getDrawable()).getCreatedFromResId());
            }
        }
        // Back to the idle state: a white frame and text, the not-found hint, and no rotation
        // image.
        activity.setInactivity();
        assertFrame(Color.WHITE);
        assertEquals(Color.WHITE, text().getCurrentTextColor());
        assertEquals(activity.getString(R.string.image_not_found_text), text().getText().toString());
        assertEquals(View.INVISIBLE, rotation.getVisibility());
    }

    @Test
    public void heldAlignedMarkerReturnsDevicePose() throws Exception {
        standIn.position = new float[]{1, 2, 3};
        standIn.orientation = new float[]{0, 0, 1, 0};
        // Focal length 4 in thousandths, times 18, times the screen height of 1280, over ALIGNED's
        // width of 450 − 200 = 250 times the sensor height of 3: about 0.12288.
        float distance = (4f / 1000f) * 18f * 1280f / (250f * 3f);
        activity.onQRCodeRead(points(ALIGNED));
        assertFrame(activity.getResources().getColor(R.color.green));
        assertEquals(String.valueOf(distance), text().getText().toString());
        assertEquals(View.VISIBLE, bar().getVisibility());
        assertTrue(bar().getProgress() < bar().getMax());
        Thread.sleep(Tracker.getMaxTime() + 50); // Tracker reads the real clock
        // After the hold time the bar is full, but no pose has been requested yet.
        activity.onQRCodeRead(points(ALIGNED));
        assertEquals(bar().getMax(), bar().getProgress());
        assertTrue(standIn.requests.isEmpty());

        // This reading sends the pose request over HTTP, so the test idles until the activity is
        // finishing.
        activity.onQRCodeRead(points(ALIGNED));
        TestSupport.idleUntil(activity::isFinishing);
        // The request has an empty body, which leaves the trailing space in the recorded string.
        assertEquals("GET /get_current_pose ", standIn.requests.get(0));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bundle b = shadowOf(activity).getResultIntent().getBundleExtra(NameCode.KEY_TRANSFORM);
        // The result carries the server's pose as it was sent, along with the measured distance.
        assertArrayEquals(new float[]{1, 2, 3}, b.getFloatArray(NameCode.BUNDLE_TRANSLATION), 0);
        assertArrayEquals(new float[]{0, 0, 1, 0}, b.getFloatArray(NameCode.BUNDLE_ORIENTATION), 0);
        assertEquals(distance, b.getFloat(NameCode.BUNDLE_DISTANCE), 0);
    }

    @Test
    public void quaternionInverseUndoesTheQuaternion() {
        // With w last, (0,0,0,2) is its own conjugate, and dividing by its squared norm of 4 gives
        // w 0.5.
        assertArrayEquals(new float[]{0, 0, 0, 0.5f}, CustomMath.Quaternion.inverse(new float[]{0, 0, 0, 2}), 0);
        float[] q = {1, 2, 3, 4};
        // q times its inverse is the identity, w 1, within a tolerance for float rounding.
        assertArrayEquals(new float[]{0, 0, 0, 1}, CustomMath.Quaternion.multiply(q, CustomMath.Quaternion.inverse(q)), 1e-6f);
    }

    /**
     * Only the first six entries are used, so the extra columns in the rows are ignored.
     */
    static PointF[] points(int[] r) {
        return new PointF[]{new PointF(r[0], r[1]), new PointF(r[2], r[3]), new PointF(r[4], r[5])};
    }

    void assertFrame(int color) {
        ImageView frame = activity.findViewById(R.id.frame);
        // PorterDuffColorFilter compares by color and mode, so the tint is checked as a SRC_ATOP
        // filter.
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP), frame.getColorFilter());
    }

    TextView text() {
        return activity.findViewById(R.id.textView);
    }

    ProgressBar bar() {
        return activity.findViewById(R.id.progressBar);
    }
}
