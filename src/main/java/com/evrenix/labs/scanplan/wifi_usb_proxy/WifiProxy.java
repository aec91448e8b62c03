/*
 * Outbound TCP link from the proxy to one device on the hotspot network, port 8888. initialize
 * starts a thread that connects and then loops: while nothing is readable it writes at most one
 * queued buffer per pass, pausing a second after each write. Once bytes arrive it reads a single
 * HTTP message, hands header and body to the callback, sends an empty array as the end marker and
 * closes the socket. The queue exists from construction, so addDataToSend works before the
 * connection is up. Connect and write failures go to onError and end the thread.
 */
package com.evrenix.labs.scanplan.wifi_usb_proxy;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentLinkedQueue;

public class WifiProxy {
    String ipAdress = "";
    int port = 8888;
    /**
     * Shared by reference with the connection thread, which polls it.
     */
    ConcurrentLinkedQueue<ByteBuffer> sendQueue = new ConcurrentLinkedQueue<>();
    RecievedCallback rcvCallback;
    private static final String TAG = "WifiProxy";

    public WifiProxy(String ip, RecievedCallback recievedCallback) {
        this.ipAdress = ip;
        this.rcvCallback = recievedCallback;
    }

    public void initialize() {
        // The thread receives this object's queue itself, so buffers added later still reach it.
        Thread wifiClient = new Thread(new SocketClientThread(this.ipAdress, this.port, this.rcvCallback, this.sendQueue));
        wifiClient.start();
    }

    public void addDataToSend(ByteBuffer byteBuffer) {
        sendQueue.add(byteBuffer);
    }

    private class SocketClientThread extends ClientThread {

        String ipAdress;
        int port;
        RecievedCallback rcvCallback;
        ConcurrentLinkedQueue<ByteBuffer> sendQueue;

        public SocketClientThread(String ipAdress, int port, RecievedCallback rcvCallback, ConcurrentLinkedQueue<ByteBuffer> sendQueue) {
            this.ipAdress = ipAdress;
            this.port = port;
            this.rcvCallback = rcvCallback;
            this. sendQueue = sendQueue;
        }

        /**
         * Reads one byte at a time until the text ends with target or the stream ends or fails.
         * Each byte becomes one char, so only single-byte text keeps its meaning.
         */
        private String readUntil(InputStream inputStream,  String target) {
            String data = "";
            // The result includes the terminator; on end of stream it holds whatever was read,
            // possibly nothing.
            while(!data.endsWith(target)) {
                int read = 0;
                try {
                    read = inputStream.read();
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }

                if(read == -1) {
                    break;
                }
                data += (char) read;
            }
            return data;
        }

        /**
         * The body length comes only from a Content-Length header; without one the body array
         * passed on is empty.
         */
        private void readData(InputStream inputStream) {

            // Read REQUEST/REPONSE HEADER
            String data = readUntil(inputStream, "\n");
            if(data.startsWith("HTTP")) {
                Log.d(TAG, "Recieved HTTP request header");
            }
            String header = data;

            // get REQUEST/RESPOSNE BODY Length
            // and add to header
            data = readUntil(inputStream, "\n");
            // Every header line, including the final bare CRLF, is appended, so the header text
            // keeps its original line endings.
            header += data;

            int bodyLen = 0;
            // An empty line means the stream ended before the bare CRLF line.
            while(!data.equals("\r\n") && !data.isEmpty()) {
                // parse Content-Length, whose name is case-insensitive
                if(data.toLowerCase().startsWith("content-length")) {
                    // Takes the text after the colon, e.g. "Content-Length: 42\r\n" gives 42. A
                    // value that is not a number leaves the length at 0.
                    try {
                        bodyLen = Integer.parseInt(data.substring(data.indexOf(':') + 1).trim());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                data = readUntil(inputStream, "\n");
                header += data;
            }
            // ASCII header bytes survive the byte-per-char round trip unchanged.
            byte[] headerBytes = header.getBytes(StandardCharsets.US_ASCII);
            rcvCallback.onRecieveBytes(headerBytes);

            // read body and pass it on
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            try {
                int remaining = bodyLen;
                // Reads exactly bodyLen bytes in chunks, e.g. 20000 gives reads of up to 8192,
                // 8192 and 3616; end of stream stops early with what was read.
                while (remaining > 0) {
                    int count = inputStream.read(chunk, 0, Math.min(chunk.length, remaining));
                    if (count == -1) {
                        break;
                    }
                    body.write(chunk, 0, count);
                    remaining -= count;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Passed on even when empty, as when bodyLen is 0.
            rcvCallback.onRecieveBytes(body.toByteArray());

        }

        @Override
        public void run() {
                Log.d(TAG,"Initializing Client Connection Thread!");
                Socket socket;
                try {
                    // A failed lookup or connect is reported and the thread ends with the queue
                    // untouched.
                    InetAddress ip = InetAddress.getByName(ipAdress);
                    socket = new Socket(ip, port);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Error Unknown Host Exception: Aborting Client Connection Thread");
                    rcvCallback.onError(e);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Error IO Exception: Aborting Client Connection Thread");
                    rcvCallback.onError(e);
                    return;
                }


                while(!socket.isClosed()) {
                    try {
                        InputStream inputStream = socket.getInputStream();

                        // Reads only when bytes are already waiting, so the loop never blocks and
                        // keeps sending queued data until a reply starts.
                        if (inputStream.available() > 0 && rcvCallback != null) {
                            readData(inputStream);
                            // End marker after the message; the relaying callback passes it to the
                            // USB client, which closes on an empty buffer.
                            rcvCallback.onRecieveBytes(new byte[0]);
                            // Only one message is read per connection; the socket is closed
                            // afterwards.
                            break;
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }
                    // At most one buffer per pass; with an empty queue the loop polls again
                    // immediately.
                    ByteBuffer bb = sendQueue.poll();
                    if (bb != null) {
                        try {
                            OutputStream outputStream = socket.getOutputStream();
                            Log.d(TAG, "Recieving data pkg (" + bb.array().length + " bytes)");
                            outputStream.write(bb.array());

                        } catch (IOException e) {
                            e.printStackTrace();
                            // Unlike read errors, write errors are reported through onError.
                            rcvCallback.onError(e);
                            break;
                        }
                        sleep();

                    }
                }

                Log.d(TAG, "Deinit Client Connection Thread!");
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
