/*
 * Runs one Volley string request per instance, as a GET, or as a POST with a form-encoded body,
 * through a queue shared by the whole app. On success the body is parsed as a JSON object and
 * passed to onResponseReceived, which subclasses override. On failure the Volley error is turned
 * into a JSON HttpRequestStatus and handed to the two-argument onHttpResponse.
 */
package com.evrenix.labs.scanplan.http_request;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest implements HttpRequestCallback {
	private Context context;
	private int requestCode;
	private String url;
	
	private int method;
	
	private String postData;
	private static final String TAG = "HttpRequest";
	private static RequestQueue queue;
	
	/**
	 * Builds a GET request, and postData stays null.
	 */
	public HttpRequest(Context context, int requestCode, String url){
		this.context = context;
		this.requestCode = requestCode;
		this.url = url;
		this.method = Method.GET;
	}
	
	/**
	 * Builds a POST request whose postData goes out as the body unchanged, so it must already be
	 * form-url-encoded.
	 */
	public HttpRequest(Context context, int requestCode, String url, String postData){
		this.context = context;
		this.requestCode = requestCode;
		this.url = url;
		this.method = Method.POST;
		this.postData = postData;
	}
	
	/**
	 * The app's one RequestQueue, built on the first call; it serves every request of the app.
	 */
	public static RequestQueue getQueue(Context context){
		// The queue is built from the application context because it lives in a static field and
		// outlasts any single activity.
		if(queue == null)
			queue = Volley.newRequestQueue(context.getApplicationContext());
		return queue;
	}
	
	/**
	 * Returns at once; Volley later calls one of the listeners below on the main thread.
	 */
	public void request(){
		
		RequestQueue queue = getQueue(context);
		
		StringRequest request = new StringRequest(method, url, 
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Any response Volley accepts as a success is reported with a fixed code
						// 200 and an empty message.
						String strStatus = new Gson().toJson(new HttpRequestStatus(200, ""));
						HttpRequest.this.onHttpResponse(requestCode, strStatus, response);
					}
				}, 
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Errors map by type: AuthFailureError gives 403, NoConnectionError gives
						// 502, and anything else is logged and gives -1. With a null message,
						// Gson's default leaves the field out, so a 502 becomes {"code":502}.
						if(error instanceof AuthFailureError){
							String strStatus = new Gson().toJson(new HttpRequestStatus(403, error.getMessage()));
							onHttpResponse(strStatus, "");
						}else if(error instanceof NoConnectionError){
							String strStatus = new Gson().toJson(new HttpRequestStatus(502, error.getMessage()));
							onHttpResponse(strStatus, "");
						}else{
							Log.d(TAG, error.getMessage() + " " + error.toString());
							String strStatus = new Gson().toJson(new HttpRequestStatus(-1, error.getMessage()));
							onHttpResponse(strStatus, "");
						}
						
					} 
				}){

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError { 
				Map<String, String> headers = new HashMap<String, String>(); 
				headers.put("Content-Type", "application/x-www-form-urlencoded"); 
				return headers; 
			}
			
			@Override
			public byte[] getBody() throws AuthFailureError {
				// String.getBytes() with no argument encodes in the platform default charset.
				return postData.getBytes();
			}
			
			@Override
			public String getBodyContentType() {
				return "application/x-www-form-urlencoded";
			}
		};
		queue.add(request);
		
	}
	
	/**
	 * A body that is not a JSON object, such as "[1,2]", throws JSONException, so the error is
	 * printed and onResponseReceived is not called.
	 */
	private void onHttpResponse(int requestCode, String strStatus, String strResponse){
		JSONObject response = null;
		try {
			response = new JSONObject(strResponse);
			this.onResponseReceived(response, strResponse);
					
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private void onHttpResponse(String strStatus, String strResponse){
	}
	
	/**
	 * This does nothing by default; subclasses override it to get both the parsed object and the
	 * raw text.
	 */
	public void onResponseReceived(JSONObject response, String responseString){
		
	}
	
}
