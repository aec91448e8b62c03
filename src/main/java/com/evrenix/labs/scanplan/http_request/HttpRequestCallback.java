/*
 * Receives a response both parsed as a JSON object and as its raw string.
 */
package com.evrenix.labs.scanplan.http_request;

import org.json.JSONObject;

public interface HttpRequestCallback {
	public void onResponseReceived(JSONObject response, String responseString);
}
