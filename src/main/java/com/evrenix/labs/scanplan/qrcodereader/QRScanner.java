package com.evrenix.labs.scanplan.qrcodereader;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PointF;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrenix.labs.scanplan.R;
import com.evrenix.labs.scanplan.http_request.HttpRequest;
import com.evrenix.labs.scanplan.qrcodereader.tools.QRCodeReaderView;
import com.evrenix.labs.scanplan.qrcodereader.utilities.Helpers;
import com.evrenix.labs.scanplan.qrcodereader.utilities.JSONDecoder;
import com.evrenix.labs.scanplan.qrcodereader.utilities.NameCode;
import com.evrenix.labs.scanplan.qrcodereader.utilities.PointView;
import com.evrenix.labs.scanplan.qrcodereader.utilities.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that implements the qr-scanner. Extends AppCompatActivity.
 */
public class QRScanner
    extends AppCompatActivity
    implements QRCodeReaderView.OnQRCodeReadListener
{
/*VARS----------------------------------------------------------------------------------*/
/*====================================================================================*/
    /**
     * Corner points radius.
     */
    private final int RADIUS = 20;

    /**
     * Lower bound of acceptable frame to view ratio.
     */
    private final float LOWER_BOUND_FRAME_RATIO = 0.2f;

    /**
     * Upper bound of acceptable frame to view ratio.
     */
    private final float UPPER_BOUND_FRAME_RATIO = 0.55f;

    /**
     * Top kept screen area bound ratio from which it's accepted the QRCode.
     * (entire marker must be in the area above it).
     */
    private final float TOP_BOUND_RATIO = 0.35f;

    /**
     * Bottom kept screen area bound ratio from which it's accepted the QRCode.
     * (entire marker must be in the area below it).
     */
    private final float BOTTOM_BOUND_RATIO = 0.7f;

    /**
     * Left kept screen area bound ratio from which it's accepted the QRCode.
     * (entire marker must be in the area after it).
     */
    private final float LEFT_BOUND_RATIO = 0.2f;

    /**
     * Right kept screen area bound ratio from which it's accepted the QRCode.
     * (entire marker must be in the area before it).
     */
    private final float RIGHT_BOUND_RATIO = 0.8f;


    /**
     * Instance of the QRCodeReaderView class used for the qr-scanner.
     */
    private QRCodeReaderView qrCodeReaderView;

    /**
     * Instance of PointView. Used to show the founded anchors.
     */
    private PointView pointView;

    /**
     * ImageView used to show the qr-scanner's frame and to change its colour.
     */
    private ImageView frame;

    /**
     * TextView used to notify the user the actual state and what next step to do.
     */
    private TextView textView;

    /**
     * ImageView used to notify the direction to rotate the mobile device to reach the
     * condition of "No Rotation" (perfectly aligned).
     */
    private ImageView rotationView;

    /**
     * Progressbar for tracking the time.
     */
    private ProgressBar bar;

    /**
     * Distance calculated with respect to the size of the QR-Code.
     */
    private float distance;
/*====================================================================================*/
/*END OF VARS---------------------------------------------------------------------------*/


    /**
     * Called when the activity is starting.
     * It creates the view, sets a callback for being notified when
     * QR codes are detected, and add custom points to the view.
     * @param savedInstanceState
     *              A Bundle object that conatins the visual state of the Activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    //Call of super class.
        super.onCreate(savedInstanceState);

        //----------------------------------------------------------------

        setContentView(R.layout.activity_qrscanner); //Sets the content.

        //----------------------------------------------------------------

    //Inizialization and customization of QRCodeReaderView instance.
        //The instance will notify the qr-scanner about every qr-code it detects.
        qrCodeReaderView = findViewById(R.id.qrdecoderview);
        // Registers this activity with the reader view, so onQRCodeRead and setInactivity both
        // arrive here on the main thread from the decode task's onPostExecute.
        qrCodeReaderView.setOnQRCodeReadListener(this);

        //The Autofocus will activate every second.
        qrCodeReaderView.setAutofocusInterval(1000L);

    //Inizialization and customization of the pointview instance.
        pointView = new PointView(this);
        pointView.setRadius(RADIUS);

        ConstraintLayout layout = findViewById(R.id.layout);
        layout.addView(pointView); //Pointview instance added on QRCodeReaderView.

    //Inizialization and customization of the frame and text views.
        frame = findViewById(R.id.frame);
        frame.setColorFilter(Color.WHITE);

        textView = findViewById(R.id.textView);
        textView.setTextColor(Color.WHITE);

        rotationView = findViewById(R.id.rotationView);

    //Inizialization and customization of the progressbar instance.
        bar = findViewById(R.id.progressBar);
        bar.setProgressTintList(
                ColorStateList.valueOf(getResources().getColor(R.color.green)));
        bar.setProgressBackgroundTintList(
                ColorStateList.valueOf(getResources().getColor(R.color.green_gray)));
        // The bar's maximum equals the required hold time. The scan completes only when the
        // progress reaches this maximum while the marker stays aligned.
        bar.setMax((int) Tracker.getMaxTime());
    }


    /**
     * Called immediately after onCreate() has finished or when onPause() has finished.
     * Starts camera.
     */
    @Override
    protected void onResume() {
    //Call of super class.
        super.onResume();

        //----------------------------------------------------------------

    //Camera activation.
        qrCodeReaderView.startCamera();

    //Metrics init and the setting of screen resolution.
        DisplayMetrics metrics = new DisplayMetrics();
        // The display metrics are read again on every resume, so the screen size used by the bound
        // checks in onQRCodeRead matches the current display.
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Helpers.DeviceSpecs.setScreenResolution(metrics.widthPixels ,metrics.heightPixels);
        // Called after setScreenResolution, so the tolerance is set in the same resume as the
        // resolution it follows.
        Helpers.Comparison.setTolerance(); //Set the tolerance.

    //Camera manager init.
        CameraManager cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);

    //CameraID init.
        int id = qrCodeReaderView.getCameraId();
        // Any failure here is printed and ignored, such as an unknown camera id, a missing
        // characteristic or an empty focal-length array. Focal length and sensor height are then
        // not set by this resume. The legacy preview id is passed as the camera2 id string, and
        // only the first listed focal length is used.
        try {
            CameraCharacteristics chars
                    = cameraManager.getCameraCharacteristics(String.valueOf(id));

            //The setting of camera focal length (distance between the lens and the image
            //sensor)
            Helpers.DeviceSpecs.setFocalLength(
                    chars
                    .get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                [0]
            );

            //The setting of camera sensor's physical height.
            Helpers.DeviceSpecs.setSensorHeight(
                    chars
                    .get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
                    .getHeight()
            );
        }
        catch(Exception e) { e.printStackTrace(); } //Errors checker.

    }


    /**
     * Called when the system is about to start resuming another activity.
     */
    @Override
    protected void onPause() {
    //Call of super class.
        super.onPause();

        //----------------------------------------------------------------

    //Camera stop.
        qrCodeReaderView.stopCamera();
    }


    /**
     * Called when the view with camera has read a qr-code.
     * Controls the existence of the marker and draws its corners on screen.
     * Then the result of the task is show on the screen (qr-scanner).
     * @param points Array of points
     */
    @Override
    public void onQRCodeRead(PointF[] points)
    {
    //It shows where the corners of the marker are.
        pointView.setPoints(points);

    //Marker size check.
        float width = points[2].x-points[1].x; //Frame width
        // The code treats points[1] as the upper-left finder, points[2] as the upper-right and
        // points[0] as the lower-left. At least three points are needed, or indexing fails. On a
        // 1080 px wide screen the marker width must lie between 216 px and 594 px.
        if( width < Helpers.DeviceSpecs.getWidth()*LOWER_BOUND_FRAME_RATIO )
        {
            // Every rejected frame stops the timer and hides the bar, so the hold time must be met
            // by an unbroken run of accepted frames.
            Tracker.stop();
            bar.setVisibility( View.INVISIBLE );
            showError(NameCode.Error.IMAGE_TOO_FAR); //Mobile too far from the marker.
            return;
        }
        if( width > Helpers.DeviceSpecs.getWidth()*UPPER_BOUND_FRAME_RATIO )
        {
            Tracker.stop();
            bar.setVisibility( View.INVISIBLE );
            showError(NameCode.Error.IMAGE_TOO_CLOSE); //Mobile too close from the marker.
            return;
        }
        // Keeps the marker inside the central box. On a 1080x1920 screen the upper-left finder
        // must be at y of at least 672 px and x of at least 216 px. The lower-left finder must be
        // at y of at most 1344 px, and the upper-right at x of at most 864 px.
        if(
            points[1].y < Helpers.DeviceSpecs.getHeight()*TOP_BOUND_RATIO
         || points[0].y > Helpers.DeviceSpecs.getHeight()*BOTTOM_BOUND_RATIO
         || points[1].x < Helpers.DeviceSpecs.getWidth()*LEFT_BOUND_RATIO
         || points[2].x > Helpers.DeviceSpecs.getWidth()*RIGHT_BOUND_RATIO
        ){
            Tracker.stop();
            bar.setVisibility(View.INVISIBLE);
            showError(NameCode.Error.IMAGE_NOT_ALIGNED); //Mobile not aligned with the marker.
            return;
        }

    //Qr-code rotation.
        //Acquisition of the types of rotation the mobile device must apply in order to align
        //himself with the marker.
        NameCode.Rotation r = Helpers.Rotation.whatRotation(points);

        // Only NONE returns early. ROLL, PITCH, YAW and any other value fall through to the shared
        // not-aligned handling at the end.
        switch(r) {
            case NONE:
            //Mobile perfectly aligned with the marker, the elements, that shows the angle
            //condition, are set to default.
                Tracker.reset();
                if( !Tracker.getIsTracking() ) Tracker.start();
                frame.setColorFilter( getResources().getColor(R.color.green) );

                hideRotationHelpers();
            //Distance
                Helpers.CameraDistanceCalculator.setFindersDistance(Math.abs(points[1].y-points[0].y));
                distance = Helpers.CameraDistanceCalculator.getDistance();
                // Shows the raw float distance in place of any error text.
                textView.setText(String.valueOf(distance));

            //Progressbar progress check.
                bar.setVisibility(View.VISIBLE);
                // ProgressBar clamps setProgress to its maximum, so equality is reached once
                // howLong() is at or past getMaxTime(). Progress is not updated in this branch.
                if( bar.getProgress() == bar.getMax() )
                {
                //Http request.
                    HttpRequest request = new HttpRequest(this, NameCode.HTTP_REQUEST_CURRENT_POSE,
                            NameCode.URL_IP + NameCode.URL_GET_CURRENT_POSE) {
                    //OnResponseReceived callback.
                        @Override
                        public void onResponseReceived(JSONObject json,
                                                       String statusLine) {
                        //Json decoder init.
                            JSONDecoder decoder = new JSONDecoder();
                            // The result is sent back only when the JSON parses. On a
                            // JSONException no result is set and the activity stays open. The
                            // caller must read the same extra key and bundle keys that are written
                            // here.
                            try {
                            //Transform is an internal class of JSONDecoder.
                            //It holds the translation and orientation read from the json.
                                JSONDecoder.Transform transform =
                                    decoder.new Transform(json);

                            //Bundle to include in the intent that will be set as result
                            //of the qrscanner final task.
                                Bundle bundle = new Bundle();
                            //Include of translation.
                                bundle.putFloatArray(
                                    NameCode.BUNDLE_TRANSLATION,
                                    transform.getTranslation()
                                );
                            //Include of orientation.
                                bundle.putFloatArray(
                                    NameCode.BUNDLE_ORIENTATION,
                                    transform.getOrientation()
                                );
                            //Include of qr-code distance.
                                bundle.putFloat(
                                    NameCode.BUNDLE_DISTANCE,
                                    QRScanner.this.distance
                                );

                            //Result set.
                                QRScanner.this.setResult(
                                    RESULT_OK,
                                    new Intent().putExtra(
                                        NameCode.KEY_TRANSFORM,
                                        bundle
                                    )
                                );
                            //Finishing activity.
                                QRScanner.this.finish();
                            }
                            catch(JSONException j) { j.printStackTrace(); }
                        }
                    };
                    // On a successful response the callback sets RESULT_OK and finishes the
                    // activity.
                    request.request(); //Http request query.
                }
                else bar.setProgress( (int)Tracker.howLong() );
                // Returns so that an aligned frame skips the not-aligned handling below.
                return;

            // Roll is paired with the Z-axis direction, pitch with X and yaw with Y. Each case
            // breaks to the shared tail, which stops the timer and shows the not-aligned error.
            case ROLL: //Roll rotation.
                showRotationHelpers(r, Helpers.Rotation.getRotationDirectionZ(points));
                break;

            case PITCH: //Pitch rotation.
                showRotationHelpers(r, Helpers.Rotation.getRotationDirectionX(points));
                break;

            case YAW:  //Yaw rotation.
                showRotationHelpers(r, Helpers.Rotation.getRotationDirectionY(points));
                break;
        }

    //If code gets here, it means that the mobile is not properly aligned with the marker.
    //The time "tracking", so the progressbar progress is reset.
        Tracker.stop();
        // The rotation icon stays visible with the not-aligned text. It is hidden again only by an
        // aligned frame or by inactivity.
        bar.setVisibility(View.INVISIBLE);
        showError(NameCode.Error.IMAGE_NOT_ALIGNED);
        return;
    }


    /**
     * Called when no QRCode has been found to be readable for a long time.
     */
    @Override
    public void setInactivity() {
        // Clears the whole scanning state: the timer, the rotation icon, the bar, and the white
        // not-found frame and text.
        Tracker.stop();
        hideRotationHelpers();
        bar.setVisibility(View.INVISIBLE);
        showError(NameCode.Error.IMAGE_NOT_FOUND);
        pointView.setPoints(new PointF[]{new PointF(-10f, -10f)}); //Hide the point.
    }


    /**
     * Hides the rotation icon.
     */
    private void hideRotationHelpers() {
        rotationView.setVisibility(View.INVISIBLE);
    }


    /**
     * Function that displays the right graphical icon to tell the user the way to rotate
     * his device in order to align himself with the marker.
     * @param r Type of unaligniment.
     * @param d Direction to follow to reach the condition of "No Rotation" (perfect
     *          alignment).
     */
    private void showRotationHelpers(NameCode.Rotation r, NameCode.Direction d)
    {
        switch(r) {
            case ROLL:
                // Any direction other than POSITIVE gets the negative icon.
                if(d == NameCode.Direction.POSITIVE) rotationView.setImageResource(
                        R.drawable.roll_positive
                );
                else rotationView.setImageResource(
                        R.drawable.roll_negative
                );
                break;

            case PITCH:
                if(d == NameCode.Direction.POSITIVE) rotationView.setImageResource(
                        R.drawable.pitch_positive
                );
                else rotationView.setImageResource(
                        R.drawable.pitch_negative
                );
                break;

            case YAW:
                if(d == NameCode.Direction.POSITIVE) rotationView.setImageResource(
                        R.drawable.yaw_positive
                );
                else rotationView.setImageResource(
                        R.drawable.yaw_negative
                );
                break;
        }
        // Made visible in every case. Callers pass only ROLL, PITCH or YAW, so an image has always
        // been set first.
        rotationView.setVisibility(View.VISIBLE);
    }


    /**
     * Function that changes the frame (qr-scanner) colour and the qr-scanner text
     * with respect to the error occurred.
     * @param e Type of error encountered.
     */
    private void showError(NameCode.Error e)
    {
        // Only the not-found state resets the frame to white. Every other error turns it red.
        switch(e) {
            case IMAGE_NOT_FOUND:
                frame.setColorFilter(Color.WHITE);
                textView.setText(R.string.image_not_found_text);
                break;

            case IMAGE_NOT_ALIGNED:
                frame.setColorFilter(Color.RED);
                textView.setText(R.string.not_aligned_text);
                break;

            case IMAGE_TOO_FAR:
                frame.setColorFilter(Color.RED);
                textView.setText(R.string.too_far_text);
                break;

            case IMAGE_TOO_CLOSE:
                frame.setColorFilter(Color.RED);
                textView.setText(R.string.too_close_text);
                break;
        }
    }
}
