/*
 * Holds the x, y, z position that is turned into the JSON sent as a scan result.
 */
package com.evrenix.labs.scanplan.qrcodereader;

public class QRCodePosition {
	
	public float x;
	public float y;
	public float z;
}
