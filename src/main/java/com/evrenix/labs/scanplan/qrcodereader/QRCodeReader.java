/*
 * Starts a QR scan and receives its outcome as a string.
 */
package com.evrenix.labs.scanplan.qrcodereader;

public interface QRCodeReader{
	public void scanQRCode();
	public void onQRCodeResult(String result);
}
