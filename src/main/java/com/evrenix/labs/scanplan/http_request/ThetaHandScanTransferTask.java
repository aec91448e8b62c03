/*
 * Background task that downloads an image from the URL given as its first argument into a
 * temporary cache file. It then uploads that file as multipart form-data in a POST to the
 * configured website's /upload_file, and deletes the file. Download progress and the final outcome
 * both reach the Callback as JSON Result strings. The return_code field tells them apart:
 * DOWNLOAD_PROGRESS, FAILED, CANCELLED or FILE_DOWNLOADED. Each task takes a requestId from a
 * static counter, so a caller running several tasks can match results to tasks.
 */
package com.evrenix.labs.scanplan.http_request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import com.evrenix.labs.scanplan.AppConfiguration;
import com.google.gson.Gson;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class ThetaHandScanTransferTask extends AsyncTask<String, Integer, String> {

	/**
	 * Gson serializes these fields as the JSON string given to the Callback; progress is a
	 * percentage.
	 */
	public class Result{
		String return_code;
		String message;
		int requestId;
		int num_picture_downloading;
		int progress;
		
		public Result(String return_code, String message, int requestId, int num_picture_downloading, int progress){
			this.return_code = return_code;
			this.message = message;
			this.requestId = requestId;
			this.num_picture_downloading = num_picture_downloading;
			this.progress = progress;
		}
	}

	public interface Callback{
		public void onTransfered(String result);
	}
	
	private static final String TAG = "ThetaHandScanTransfer";
	private Context context;
	private PowerManager.WakeLock mWakeLock;
	
	private int requestId;
	/**
	 * Shared by all instances and incremented in each constructor, so the first task gets id 1 and
	 * the next gets 2.
	 */
	private static int recentRequestId = 0;
	private Callback callback;
	
	public ThetaHandScanTransferTask(Context context, Callback callback){
		this.context = context;
		this.callback = callback;
		ThetaHandScanTransferTask.recentRequestId++;
		this.requestId = ThetaHandScanTransferTask.recentRequestId;
	}

	/**
	 * Opens a POST connection prepared for multipart upload; the source image URL travels in a
	 * request header named "file".
	 */
	private HttpURLConnection connectToScanPlan(String urlAddress, String params){
		URL url = null;
		try {
			url = new URL(urlAddress);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			e.printStackTrace();
		}
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setUseCaches(false);
        try {
			urlConnection.setRequestMethod("POST");
		} catch (ProtocolException e) {
			e.printStackTrace();
		}
        urlConnection.setRequestProperty("Connection", "Keep-Alive");
        urlConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
        // This boundary must match the one doInBackground writes between the parts.
        String boundary = "*****";
        urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
        urlConnection.setRequestProperty("file", params);
        return urlConnection;
	}
	
	@Override
	protected String doInBackground(String... sUrl) {

		// Only the first argument is read; it serves both as the download source and as the "file"
		// header of the upload.
		String imageUrl = sUrl[0];
		
		InputStream input = null;
		HttpURLConnection connection = null;
		File cacheFile = null;
		FileOutputStream output = null;
		InputStream is = null;
		HttpURLConnection urlConnection = null;
		DataOutputStream dos = null;
		Result result;
		try {
			URL url = new URL(imageUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.connect();
			// expect HTTP 200 OK, so we don't mistakenly save error report
			// instead of the file
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// For example, "Server returned HTTP 404 Not Found" goes into the FAILED result.
				String message = "Server returned HTTP " + connection.getResponseCode()
						+ " " + connection.getResponseMessage();
				result = new Result("FAILED", message, requestId, 0, 0);
				return resultObjToString(result);
			}
			
            // Base address for the upload, read before the download starts.
            String websiteIpAddress = AppConfiguration.getInstance().getWebsiteIpAdress();
            
			// A length of -1 means the server did not send one, and then no progress is published.
			int fileLength = connection.getContentLength();
			// download the file
			input = connection.getInputStream();
			
            // With a null suffix the temp file gets a unique name ending in ".tmp" in the app
            // cache directory.
            cacheFile = File.createTempFile("myfile.jpg", null, context.getCacheDir());
			output = new FileOutputStream(cacheFile);

			byte[] data = new byte[4096];
			long total = 0;
			int count;
			
			//cache as image file from THETA
			while ((count = input.read(data)) != -1) {
				// allow canceling
				if (isCancelled()) {
					input.close();
					result = new Result("CANCELLED", "", requestId, 0, 0);
					return resultObjToString(result);
				}
				total += count;
				// publishing the progress....
				if (fileLength > 0) {
					// only if total length is known
					int progress = (int) (total * 100 / fileLength);
					// Each 4096-byte chunk can publish one update, delivered to onProgressUpdate
					// on the UI thread.
					publishProgress(progress);
					Log.d(TAG, "Transfer progress:" + progress);
				}
				// The cancel check runs before this write, so a chunk read after cancellation is
				// dropped.
				output.write(data, 0, count);
			}

            //file uploaded to ScanPlan!!!//
		    String lineEnd = "\r\n";
		    String twoHyphens = "--";
		    String boundary = "*****";
		    int bytesRead;
			
		    is = new FileInputStream(cacheFile);
            
		    urlConnection = connectToScanPlan(websiteIpAddress+"/upload_file", imageUrl);

		    dos = new DataOutputStream(urlConnection.getOutputStream());
		         
	        // The body is laid out as "--*****", then the part headers with field pano_cam_image
	        // and filename myfile.jpg, a blank line, the file bytes, and the closing "--*****--".
	        dos.writeBytes(twoHyphens + boundary + lineEnd);
	        dos.writeBytes("Content-Disposition: form-data; name=\"pano_cam_image\";filename=\""
                            + "myfile.jpg" +"\"" + lineEnd);
	         
		    dos.writeBytes(lineEnd);
		     
		    // read file and write it into form...
		    while ((bytesRead = is.read(data)) != -1)
		    {
		    	// allow canceling
				if (isCancelled()) {
					// The finally block still closes the upload streams and deletes the cache
					// file.
					input.close();
					result = new Result("CANCELLED", "", requestId, 0, 0);
					return resultObjToString(result);
				}
				
		        dos.write(data, 0, bytesRead);
		    }
		     
		    dos.writeBytes(lineEnd);
		    dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
		     
		    // Reading the response code finishes sending the request and waits for the server. Any
		    // answer other than 200 becomes FAILED with the status line.
		    if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK){
		    	String message = "Server returned HTTP " + urlConnection.getResponseCode()
						+ " " + urlConnection.getResponseMessage();
				result = new Result("FAILED", message, requestId, 0, 0);
				return resultObjToString(result);
		    }
		    
			dos.flush();
			dos.close();
			
		} catch (Exception e) {
			// Any exception from either transfer becomes FAILED, with the exception's toString as
			// the message.
			return this.resultObjToString(new Result("FAILED", e.toString(), requestId, 0, 0));
		} finally {
			// This also runs after each early return above, so a FAILED or CANCELLED result still
			// releases the download stream and connection.
			if (input != null) {
				try {
					input.close();
				} catch (IOException ignored) {
				}
			}
			if (connection != null)
				connection.disconnect();
			// The cache file, its streams and the upload connection are released on every path.
			try {
				if (output != null)
					output.close();
				if (is != null)
					is.close();
				if (dos != null)
					dos.close();
			} catch (IOException ignored) {
			}
			if (urlConnection != null)
				urlConnection.disconnect();
			if (cacheFile != null)
				cacheFile.delete();
		}
		// This is reached only after the upload got 200, and it reports progress 100.
		result = new Result("FILE_DOWNLOADED", "", requestId, 0, 100);
		return this.resultObjToString(result);
	}

	private String resultObjToString(Result result){
		return new Gson().toJson(result);
	}

	@Override
	protected void onPostExecute(String result) {
		// Runs on the UI thread with the JSON string returned by doInBackground.
		callback.onTransfered(result);
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		// A value of 50 becomes a DOWNLOAD_PROGRESS Result with num_picture_downloading 1 and
		// progress 50. It goes to the same callback as the final result, so callers must check
		// return_code.
		Result tmpResult = new Result("DOWNLOAD_PROGRESS", "", requestId, 1, progress[0]);
		String result = resultObjToString(tmpResult);
		callback.onTransfered(result);
	}
}
