/*
 * Accepts TCP connections on port 8888 at the address from AppConfiguration and hands each socket
 * to a new UsbProxyClient. The constructor starts a separate accept thread at once. For each
 * connection the owner's onNewConnection supplies the handler, which is wrapped before the client
 * thread starts. When creating or accepting on the server socket fails, the accept loop ends, the
 * error is reported, and the status becomes TETHERING_DISABLED for a BindException and UNKNOWN
 * otherwise.
 */
package com.evrenix.labs.scanplan.wifi_usb_proxy;

import android.util.Log;

import com.evrenix.labs.scanplan.AppConfiguration;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class UsbProxyServer extends Thread {

        private static final String TAG = "UsbProxy";
        /**
         * Assigned on the accept thread and closed by onDestroy; null until binding succeeds.
         */
        ServerSocket serverSocket;
        static final int socketServerPORT = 8888;

        private class SocketServerThread extends Thread {
            int count = 0;
            RecievedCallback callback;

            public SocketServerThread(RecievedCallback callback) {
                this.callback = callback;
            }

            @Override
            public void run() {
                try {
                    InetAddress ip = InetAddress.getByName(AppConfiguration.getInstance().USB_PROXY_ADRESS);
                    // Backlog 1 asks the OS to queue at most one pending connection while accept
                    // is not waiting.
                    serverSocket = new ServerSocket(socketServerPORT, 1, ip);
                    // Runs until accept throws; onDestroy closing the socket makes it throw a
                    // SocketException, which is reported as status UNKNOWN.
                    while (true) {
                        Socket socket = serverSocket.accept();
                        count++;
                        Log.d(TAG,"New connection from IP=" + socket.getInetAddress().toString() +
                                ":" + socket.getPort());
                        UsbProxyClient client = new UsbProxyClient(
                                socket,
                                count
                        );
                        RecievedCallback function = callback.onNewConnection(client);
                        // The wrapper is never null, so the client's null check passes and it
                        // starts reading at once.
                        client.initialize(new RecievedCallbackWrapper(function));

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Error while starting the USBProxyServer!");
                    callback.onError(e);
                    if(e instanceof BindException) {
                        callback.onStatusChanged(RecievedCallback.Status.TETHERING_DISABLED);
                    } else {
                        callback.onStatusChanged(RecievedCallback.Status.UNKNOWN);
                    }
                }
            }

        }

        public UsbProxyServer(RecievedCallback recievedCallback) {
            // SocketServerThread runs as the Runnable of a plain Thread.
            Thread socketServerThread = new Thread(new SocketServerThread(recievedCallback));
            socketServerThread.start();
        }

        public void onDestroy() {
            // Before binding there is nothing to close and the call does nothing.
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        public int getPort() {
            return socketServerPORT;
        }

        /**
         * Forwards every call unchanged to the wrapped handler.
         */
        private class RecievedCallbackWrapper implements RecievedCallback {

            private RecievedCallback callback;

            public RecievedCallbackWrapper(RecievedCallback callback) {
                this.callback = callback;
            }

            @Override
            public RecievedCallback onNewConnection(UsbProxyClient client) {
                return callback.onNewConnection(client);
            }

            @Override
            public void onRecieveBytes(byte[] buffer) {
                callback.onRecieveBytes(buffer);
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }

            @Override
            public void onStatusChanged(Status status) {
                    callback.onStatusChanged(status);
            }
        }
}
