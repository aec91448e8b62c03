/*
 * Holds a numeric code and a message that Gson turns into a request's status JSON.
 */
package com.evrenix.labs.scanplan.http_request;

public class HttpRequestStatus {
	
	public int code;
	public String message;
	
	public HttpRequestStatus(HttpRequestStatus.Code statusCode, String message){
		// This stores the enum position, so UNKNOWN gives 0, OK gives 1 and NETWORK gives 2.
		this.code = statusCode.ordinal();
		this.message = message;
	}
	
	public HttpRequestStatus(int statusCode, String message){
		this.code = statusCode;
		this.message = message;
	}
	
	public static enum Code{
		UNKNOWN,
		OK,
		NETWORK
	}
}
