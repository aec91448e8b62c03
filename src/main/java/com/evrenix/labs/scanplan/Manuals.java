/*
 * Fetches the firmware description file from the configured URL through the app's shared Volley
 * queue, and opens the English manual it lists in an external viewer. Toasts report each stage:
 * the check starting, the download starting, a parse failure and a network error.
 */
package com.evrenix.labs.scanplan;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.evrenix.labs.scanplan.http_request.HttpRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Manuals {

    /**
     * Uses the app's RequestQueue. The request fetches the firmware description file, which also
     * lists the manuals.
     */
    public static void open(final Activity ctx) {
        RequestQueue queue = HttpRequest.getQueue(ctx);


        Toast.makeText(ctx,ctx.getString(R.string.checking_for_latest_manual), Toast.LENGTH_SHORT).show();

        // Volley delivers both listeners on the main thread, so they show toasts and start
        // activities directly. ctx is still used after the response arrives.
        StringRequest jsonRequest = new StringRequest(Request.Method.GET,
                AppConfiguration.getInstance().getNewFirmwareDescriptionFileUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // parse the json-file and open the english manual
                        try {
                            // A body that is not a JSON object, lacks the manuals array, or has an
                            // entry without language or file throws JSONException and ends in the
                            // parse-error toast.
                            JSONObject jsonObj = new JSONObject(response);
                            JSONArray man = jsonObj.getJSONArray("manuals");

                            String url = "";

                            // The last entry with language "en" wins. If there is none, no viewer
                            // is started.
                            for(int i = 0 ; i < man.length() ; i++) {
                                // For entries de→a, en→b, en→c, the loop leaves url at c.
                                if(man.getJSONObject(i).getString("language").equals("en")){
                                    url = man.getJSONObject(i).getString("file");
                                }
                            }
                            if (url.isEmpty()) {
                                Toast.makeText(ctx,ctx.getString(R.string.error_while_parsing_manual_answer), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            Toast.makeText(ctx,ctx.getString(R.string.downloading_manual), Toast.LENGTH_LONG).show();

                            // The manual URL is handed to whichever app handles ACTION_VIEW for
                            // it; this class does not download the file itself.
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            ctx.startActivity(i);
                        } catch (JSONException e) {
                            Toast.makeText(ctx,ctx.getString(R.string.error_while_parsing_manual_answer), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                Toast.makeText(ctx,ctx.getString(R.string.network_error_while_checking_for_manual), Toast.LENGTH_SHORT).show();
            }
        });

        // The request is sent only once it is added to the queue, and open returns right away
        // without waiting for it.
        queue.add(jsonRequest);
    }
}
