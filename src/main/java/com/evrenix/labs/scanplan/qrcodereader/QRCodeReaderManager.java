/*
 * Starts the QRScanner activity from a fragment and turns its result into a position for an
 * external callback. The fragment must forward its activity results to onQRCodeAppActivityResult.
 * On RESULT_OK, the transform bundle's translation, orientation and distance go through
 * CustomMath, and the resulting position is sent as QRCodePosition JSON. On cancel, an empty
 * string is sent instead. setQRCodeReaderCallback must be called before any result arrives,
 * because both branches call the external callback directly.
 */
package com.evrenix.labs.scanplan.qrcodereader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.evrenix.labs.scanplan.qrcodereader.utilities.CustomMath;
import com.evrenix.labs.scanplan.qrcodereader.utilities.NameCode;
import com.google.gson.Gson;

public class QRCodeReaderManager implements QRCodeReader, QRCodeReadTask {

	public interface FragmentCallback{
		public void scanQRCode();
		public void onQRCodeAppActivityResult(int requestCode, int resultCode, Intent intent);
	}

	/**
	 * This request code tags the scan's activity result; results carrying any other code are
	 * ignored.
	 */
	private final static int REQUEST_CODE = NameCode.REQUEST_SCAN;
	
	private QRCodeReader fragmentCallback;
	private Context context;
	private QRCodeReader externalCodeReaderCallback;
	
	/***** constructor ********/
	public QRCodeReaderManager(Context context, QRCodeReader fragmentCallback){
		this.fragmentCallback = fragmentCallback;
		this.context = context;
	}
	/***** setup external callback ******/
	public void setQRCodeReaderCallback(QRCodeReader externalCodeReaderCallback){
		this.externalCodeReaderCallback = externalCodeReaderCallback;
	}
	/**************** function will be called in the fragments ****************/
	public void scanQRCode(Fragment fragment) {
		// Starting from the fragment sends the result to that fragment's onActivityResult. Any
		// exception is dropped, so a failed start gives neither a result nor an error.
		try {
			Intent scanIntent = new Intent(context, QRScanner.class);
			fragment.startActivityForResult(scanIntent, REQUEST_CODE);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Delegates the scan request to the fragment callback, if one is set.
	 */
	@Override
	public void scanQRCode(){
		if(fragmentCallback != null){
			fragmentCallback.scanQRCode();
		}
	}
	
	@Override
	public void onQRCodeResult(String strResult) {
		//dummy
	}
	
	@Override
	public void onQRCodeAppActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_CODE) {
			
			if (resultCode == Activity.RESULT_OK) {
				
				String contents = intent.getStringExtra(NameCode.KEY_TRANSFORM);
				
				// Under KEY_TRANSFORM, the Intent holds a bundle with the translation and
				// orientation arrays and a distance factor.
				float[] translation = intent.getBundleExtra(NameCode.KEY_TRANSFORM).getFloatArray(NameCode.BUNDLE_TRANSLATION);
				float[] orientation = intent.getBundleExtra(NameCode.KEY_TRANSFORM).getFloatArray(NameCode.BUNDLE_ORIENTATION);
				float distanceFactor = intent.getBundleExtra(NameCode.KEY_TRANSFORM).getFloat(NameCode.BUNDLE_DISTANCE);
				// Indexes 0, 1 and 2 of the returned array are read as x, y and z.
				float[] pos = CustomMath.getRelativeToOriginCoords(translation, orientation, distanceFactor);
				Log.i("QRScannerResult", String.valueOf(pos[0]));
				Log.i("QRScannerResult", String.valueOf(pos[1]));
				Log.i("QRScannerResult", String.valueOf(pos[2]));
				
				QRCodePosition qrPosition = new QRCodePosition(); 
				qrPosition.x = pos[0]; 
				qrPosition.y = pos[1]; 
				qrPosition.z = pos[2];
				
				// For example, this gives {"x":1.5,"y":0.0,"z":-2.0}.
				String intentData = new Gson().toJson(qrPosition);
				//Send result to library user
				externalCodeReaderCallback.onQRCodeResult(intentData);
			}
			// A cancelled scan sends an empty string; result codes other than OK and CANCELED send
			// nothing.
			if(resultCode == Activity.RESULT_CANCELED){
				//Send result to library user
				externalCodeReaderCallback.onQRCodeResult("");
			}
		}
	}
	
}
