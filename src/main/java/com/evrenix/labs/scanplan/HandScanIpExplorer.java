package com.evrenix.labs.scanplan;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Finds the HandScan on the USB tethering network: the first address whose web app port takes a
 * connection. The answer is JSON with "ip", or null with an error message.
 */
public class HandScanIpExplorer extends AsyncTask<HandScanIpExplorer.TaskInput, Integer, String> {

    public interface Callback {
        void onAnswerReceived(String response, String errorMessage);

        void onProgress(Integer value);
    }

    public static class TaskInput {
        public Callback callback;
    }

    private static final int LAST_HOST = 254;
    private static final int PROBE_TIMEOUT_MS = 200;

    private Callback callback;

    @Override
    protected String doInBackground(TaskInput... inputs) {
        callback = inputs[0].callback;
        AppConfiguration configuration = AppConfiguration.getInstance();

        for (int host = 1; host <= LAST_HOST && !isCancelled(); host++) {
            String ip = configuration.USB_TETHERING_NETWORK + "." + host;
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(ip, configuration.WEBSITE_PORT), PROBE_TIMEOUT_MS);
                return "{\"ip\":\"" + ip + "\"}";
            } catch (IOException e) {
                // nothing answers at this address
            }
            publishProgress(host * 100 / LAST_HOST);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        callback.onProgress(values[0]);
    }

    @Override
    protected void onPostExecute(String response) {
        callback.onAnswerReceived(response,
                response == null ? "No HandScan found on the USB tethering network" : null);
    }
}
