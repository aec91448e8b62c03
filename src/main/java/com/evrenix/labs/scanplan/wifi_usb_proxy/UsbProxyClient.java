/*
 * Worker thread for one socket accepted by UsbProxyServer. Each pass drains readable bytes into
 * the callback, then writes at most one buffer that other threads queued through addDataToSend, so
 * this thread alone does the socket I/O. The loop ends on end of stream, a SocketException, or a
 * dequeued empty buffer, and then closes the socket.
 */
package com.evrenix.labs.scanplan.wifi_usb_proxy;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UsbProxyClient extends ClientThread {
        // Socket on server accepting local Socket.
        private Socket hostThreadSocket;
        int cnt;
        /**
         * Concurrent because the Wi-Fi side enqueues from its own thread while this thread polls.
         */
        private ConcurrentLinkedQueue<ByteBuffer> sendQueue;
        private static final String TAG = "UsbProxyClient";
        private RecievedCallback rcvCallback = null;

        public UsbProxyClient(Socket socket, int cnt) {
            this.hostThreadSocket = socket;
            this.cnt = cnt;
            this.sendQueue = new ConcurrentLinkedQueue<>();
        }

        /**
         * Sets the callback before start, since run reads it; starting a Thread twice throws
         * IllegalThreadStateException, so call this once.
         */
        public void initialize(RecievedCallback rcvCallback) {
            this.rcvCallback = rcvCallback;
            start();
        }

        public void addDataToSend(ByteBuffer buffer) {
            sendQueue.add(buffer);
        }

        @Override
        public void run() {
            Log.d(TAG, "Init Client Connection Thread!");
            boolean isRunning = true;
            while(isRunning && !hostThreadSocket.isClosed()) {
                byte[] buffer;
                int available = -1;
                // Drains whatever is readable. With nothing readable, read() waits at most the
                // 100 ms socket timeout and the loop exits; -1 means the peer closed its end.
                do {
                    try {
                        InputStream inputStream = hostThreadSocket.getInputStream();
                        available = inputStream.available();
                        if (rcvCallback != null) {
                            hostThreadSocket.setSoTimeout(100);
                            // At least 8192 bytes, more if more is already available, e.g. 20000
                            // available gives a 20000-byte buffer; with a nonempty buffer read
                            // returns at least 1 or -1, so only a timeout ends the drain.
                            buffer = new byte[Math.max(available, 8192)];
                            available = inputStream.read(buffer);
                            if (available == -1) {
                                isRunning = false;
                                break;
                            }
                            Log.d(TAG, "Sending data pkg (" + available + " bytes)");
                            // The copy trims to the bytes actually read, e.g. 300 of 8192.
                            rcvCallback.onRecieveBytes(Arrays.copyOf(buffer, available));
                        }
                    } catch (SocketTimeoutException e) {
                        available = 0;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Other I/O errors are logged and the drain repeats while the last count
                        // is nonzero.
                        if(e instanceof SocketException) {
                            isRunning = false;
                            break;
                        }
                    }
                } while(available != 0);


                // One buffer per pass followed by a one-second sleep, so five queued buffers take
                // about five seconds to flush.
                ByteBuffer bb = sendQueue.poll();
                if (bb != null) {
                    try {
                        OutputStream outputStream = hostThreadSocket.getOutputStream();
                        Log.d(TAG, "Recieved data pkg (" + bb.array().length + " bytes)");

                        // The empty buffer is the close marker; break skips the write and the
                        // sleep and goes straight to closing.
                        if (bb.array().length == 0) {
                            isRunning = false;
                            break;
                        }
                        outputStream.write(bb.array());

                    } catch (IOException e) {
                        e.printStackTrace();
                        if (e instanceof SocketException) {
                            isRunning = false;
                            break;
                        }
                    }
                    sleep();
                }
            }
            Log.d(TAG, "Deinit Client Connection Thread!");
            try {
                hostThreadSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
