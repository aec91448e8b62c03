package com.evrenix.labs.scanplan.qrcodereader.tools;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.dlazaro66.qrcodereaderview.Orientation;
import com.dlazaro66.qrcodereaderview.QRToViewPointTransformer;
import com.evrenix.labs.scanplan.qrcodereader.utilities.Helpers;
import com.evrenix.labs.scanplan.qrcodereader.utilities.Tracker;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Custom surface to display camera images.
 * To get the QRCodeReader results, a callback is set in order to be notified each time a
 * new frame is received.
 *
 */
/*======================================================================================*/
public class QRCodeReaderView
    extends SurfaceView
    implements SurfaceHolder.Callback, Camera.PreviewCallback {

/*VARS------------------------------------------------------------------------------------*/
/*====================================================================================*/
    private static final String TAG = QRCodeReaderView.class.getName();

    /**
     * Instance of the class used to instantiate a camera and start showing images on a view.
     */
    private CameraManager mCameraManager;

    /**
     * Callback to get a single QRCodeReader frame.
     */
    private OnQRCodeReadListener mOnQRCodeReadListener;

    /**
     * Instance of the class used to analyze bitmaps and decode qr-code infos (their
     * corner's coordinates).
     */
    private QRCodeReader mQRCodeReader;

    /**
     * Preview frames image size.
     */
    private int mPreviewWidth;
    private int mPreviewHeight;

    /**
     * Instance of the class used to analyze bitmaps in another thread (not the UI one).
     */
    private DecodeFrameTask decodeFrameTask;

/*====================================================================================*/
/*END OF VARS---------------------------------------------------------------------------*/


    /**
     * Overload. Called when the class is directly instantiated in an activity.
     */
    public QRCodeReaderView(Context context) { this(context, null); }


    /**
     * Overload. Called when the class is from a layout (created inside of xml).
     * If the isInEditMode() is false, this function will initialize mCameraManager and set
     * the actual class as surface holder callback.
     */
    public QRCodeReaderView(Context context, AttributeSet attrs) {
    //Set the content to the content view (from xml).
        super(context, attrs);

        //---------------------------------------------------------------

    //Control if the View is being visualized in edit mode.
        if( isInEditMode() ) return;

        //--------------------------------------------------------------

    //Check for the permission to access camera.
        if( !Helpers.getPermission((Activity) context, Manifest.permission.CAMERA) )
            throw new RuntimeException("Error: Camera not found");

    //Manager's initialization.
        mCameraManager = new CameraManager(getContext()); //Class instantiation:
        //"the application interacts with the camera hardware via a CameraManager instance".
        mCameraManager.setPreviewCallback(this); //Set the callback to use.
        getHolder().addCallback(this);

    //Preview camera id, 0->back 1->front
        mCameraManager.setPreviewCameraId(0);
    }


    /**
     * Sets the OnQRCodeReadListener to use.
     * @param onQRCodeReadListener OnQRCodeReadListener to use
     */
    public void setOnQRCodeReadListener(OnQRCodeReadListener onQRCodeReadListener) {
        mOnQRCodeReadListener = onQRCodeReadListener;
    }


    /**
     * Starts sending preview frames to the
     * surface and the previewCallbackListener.
     */
    public void startCamera() { mCameraManager.startPreview(); }


    /**
     * Stops the active camera preview.
     */
    public void stopCamera() { mCameraManager.stopPreview(); }


    /**
     * Sets the interval between focus operations.
     * @param interval Interval in millis
     */
    public void setAutofocusInterval(long interval) {
        // mCameraManager stays null when the view is built in edit mode.
        if(mCameraManager != null) mCameraManager.setAutofocusInterval(interval);
    }


    /**
     * Called when the view is no longer attached on the window.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (decodeFrameTask != null) {
            // With AsyncTask, cancel(true) interrupts the running decode and makes onCancelled run
            // in place of onPostExecute, so no result reaches a detached view.
            decodeFrameTask.cancel(true);
            decodeFrameTask = null;
        }
    }


    /**
     * Custom implementation of callbacks.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // If opening fails, the driver is closed and the method goes on. The reader is still
        // created below.
        try { mCameraManager.openDriver(holder, getWidth(), getHeight()); }
        catch (IOException | RuntimeException ioe) { mCameraManager.closeDriver(); }

        try {
            // The reader is created only here, so decoding depends on surfaceCreated having run
            // before the first frame.
            mQRCodeReader = new QRCodeReader();
            mCameraManager.startPreview();
        }
        catch (Exception e) { mCameraManager.closeDriver(); }
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        // The preview size is null until the driver is open. On this early return the stored
        // preview size keeps its old value, which is zero before the first pass.
        if (holder.getSurface() == null || mCameraManager.getPreviewSize() == null) return;

        mPreviewWidth = mCameraManager.getPreviewSize().x;
        mPreviewHeight = mCameraManager.getPreviewSize().y;

        // The display orientation is changed with the preview stopped. The callback is attached
        // again before the preview restarts.
        mCameraManager.stopPreview();
        mCameraManager.setPreviewCallback(this);
        mCameraManager.setDisplayOrientation(getCameraDisplayOrientation());
        mCameraManager.startPreview();
    }


    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The callback is removed first, so no frame is delivered once the driver is closed.
        mCameraManager.setPreviewCallback(null);
        mCameraManager.stopPreview();
        mCameraManager.closeDriver();
    }


    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Only one decode runs at a time. Frames that arrive while a task is pending or running
        // are dropped, not queued.
        if ((decodeFrameTask != null) &&
                ((decodeFrameTask.getStatus() == AsyncTask.Status.RUNNING) ||
                        (decodeFrameTask.getStatus() == AsyncTask.Status.PENDING))) {
            // Skip current frame
        } else {
            decodeFrameTask = new DecodeFrameTask(this);
            decodeFrameTask.execute(data);
        }
    }


    /**
     * Returns the current camera orientation.
     * @return Orientation obtained
     */
    private int getCameraDisplayOrientation() {

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraManager.getPreviewCameraId(), info);

        final int rotation = ((WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

        int degrees = 0;
        switch (rotation) {

            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {


            // Front camera with orientation 270 on a display rotated 90: (270+90)%360 = 0, so the
            // result is 0. Back camera with orientation 90 and rotation 270: (90-270+360)%360 =
            // 180.
            return ((360-(info.orientation+degrees)%360)%360);
        } else
            return (info.orientation-degrees+360)%360;
    }


    /**
     * Returns the id of the camera used for the preview.
     * @return Camera id
     */
    public int getCameraId() {
        return mCameraManager.getPreviewCameraId();
    }


    /**
     * Interface used to define how the controller is gonna react in case of recognition
     * of a possible marker or if no markers are read for a long time.
     * It includes in his methods all the calculations and the markers control.
     */
    public interface OnQRCodeReadListener {

    /**
     * Called every QRCode read meanwhile the use of qr-scanner.
     * @param points Position (X, Y) coordinates of the finders on screen.
     *
     */
        void onQRCodeRead(PointF[] points);


    /**
     * Called when no QRCode has been found for several consecutive frames.
     */
        void setInactivity();
    }


    /**
     * Class used to decode the current preview frame as a QR-Code marker.
     */
    private static class DecodeFrameTask
            extends AsyncTask<byte[], Void, Result>
    {

    /**
     * Instance of the class used to convert marker's points (x, y),
     * from their position on the camera, to their position on the view (QRCodeReaderView).
     */
        private final QRToViewPointTransformer qrToViewPointTransformer;


    /**
     * Reference to the class used to read qr-code.
     */
        private final WeakReference<QRCodeReaderView> viewRef;


    /**
     * Initializes the "weak referenced" view.
     */
        DecodeFrameTask(QRCodeReaderView view) {

            // A weak reference, so a pending task does not keep a detached view alive. The task
            // returns null once the view has been collected.
            viewRef = new WeakReference<>(view);
            qrToViewPointTransformer = new QRToViewPointTransformer();
        }


    /**
     * Override of the abstract method present in the superclass.
     * Decodes the current frame as a QR-Code by bitmap analyzing.
     * @return Result of the QR-Code reading which contains text and format (type) or null
     * in case no QR-Code could be decoded.
     */
        @Override
        protected Result doInBackground(byte[]... params) {
        //Support-class is checked.
            QRCodeReaderView view = viewRef.get();
            if( view==null ) return null;

            //------------------------------------------------------------

        //Code recognition.
            try {
            //Conversion of camera's bytes into BinaryBitmap (TwoDimensional monochrome)
            //so the camera's bitmap can be read as a QR-Code.
                BinaryBitmap bitmap = new BinaryBitmap(
                    new HybridBinarizer(
                        view.mCameraManager.buildLuminanceSource(
                            params[0],
                            view.mPreviewWidth,
                            view.mPreviewHeight
                        )
                    )
                );

            //The converted bitmap is analyzed as a QR-Code.
                return view.mQRCodeReader.decode(bitmap);
            }
            catch (FormatException | ChecksumException e) {
                // Format and checksum failures do not count toward inactivity.
                e.printStackTrace();
                return null;
            }
            catch (NotFoundException e)
            {
                // The else-if is the exact opposite of the first test. Nothing here lowers the
                // count, so once it passes 5 every later miss marks inactivity.
                if( Tracker.getNotfoundCount() > 5 )
                {
                    Tracker.isDefInactive = true;
                    return null;
                }
                else if( Tracker.getNotfoundCount() <= 5 )
                    Tracker.countNotfound();

                //If the exception code get here it occured to a threshold passage.
                return null;
            }
            finally { view.mQRCodeReader.reset(); } //The instance of the class used to read
                                                    //the codes ready to read another code.
        }


    /**
     * Called on the main thread when the background work is over.
     * @param result Result of the qr-code reading.
     */
        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);

            //--------------------------------------------------------------

        //Support class is checked.
            final QRCodeReaderView view = viewRef.get();

            // Only a frame without a code reports inactivity. A frame that decodes goes to
            // onQRCodeRead alone.
            if(result == null && Tracker.isDefInactive && view != null && view.mOnQRCodeReadListener != null)
                view.mOnQRCodeReadListener.setInactivity();

            //If the conditions are set right, the listener calls the callback function
            //(onQRCodeRead), in order to continue the operation there or to notify the
            //results, as default.
            if (view != null && result != null && view.mOnQRCodeReadListener != null) {
                // A read clears only the inactivity flag. The not-found count is left unchanged.
                Tracker.isDefInactive = false;
                // The points are converted to view coordinates because the listener compares them
                // against screen-size ratios.
                view.mOnQRCodeReadListener.onQRCodeRead(
                        transformToViewCoordinates(
                    view,
                    result.getResultPoints()
                ));  //Conversion of the bitmap points into screen points, the transformed
                     //points are passed by the callback.
            }
        }


    /**
     * Class's function that manages the conversion from camera's bitmap points to screen
     * points.
     * @param view instance of the class.
     * @param resultPoints Original camera's points.
     * @return Converted points.
     */
        private PointF[] transformToViewCoordinates(QRCodeReaderView view,
                                                    ResultPoint[] resultPoints)
        {
        //Camera's orientaion and screen dimensions.
            int cameraRotation =  view.getCameraDisplayOrientation();
            Orientation cameraDisplayOrientation;
            // A camera display rotation of 90 or 270 is treated as portrait, and 0 or 180 as
            // landscape.
            if(cameraRotation==90 || cameraRotation==270)
                cameraDisplayOrientation = Orientation.PORTRAIT;
            else
                cameraDisplayOrientation = Orientation.LANDSCAPE;

            Point viewSize = new Point(
                view.getWidth(),
                view.getHeight()
            );

            //Camera preview size.
            Point previewSize = view.mCameraManager.getPreviewSize();

            //Look for front camera
            boolean isMirrorPreview =
                    view.mCameraManager.getPreviewCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT;

            //Real transformed points.
            return qrToViewPointTransformer.transform(
                resultPoints,
                isMirrorPreview,
                cameraDisplayOrientation,
                viewSize,
                previewSize
            );
        }
    }
}
