/*
 * Receives a scan activity's result, passed on by the component that started it.
 */
package com.evrenix.labs.scanplan.qrcodereader;

import android.content.Intent;

public interface QRCodeReadTask {
	public void onQRCodeAppActivityResult(int requestCode, int resultCode, Intent intent);
}
