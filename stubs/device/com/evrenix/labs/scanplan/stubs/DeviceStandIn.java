/*
 * Stand-in for the hosts the app talks to and that can't be had here: the HandScan device (its web
 * app, the connection check, /get_current_pose, /upload_file), its camera (pictures to download)
 * and the maker's manual server (the firmware description file with its "manuals" list). It is a
 * small HTTP server on loopback; the tests and the start point AppConfiguration at it.
 */
package com.evrenix.labs.scanplan.stubs;

import com.evrenix.labs.scanplan.AppConfiguration;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceStandIn {

    public static final String FIRMWARE_DESCRIPTION = "/firmware.json";

    private final HttpServer server;
    /** Pictures of the camera, by path. */
    private final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
    /** Each request received, as "METHOD /path body". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The last picture uploaded to /upload_file. */
    public volatile byte[] uploadedPicture;
    /** The device's pose, as /get_current_pose reports it. */
    public volatile float[] position = {0, 0, 0};
    public volatile float[] orientation = {0, 0, 0, 1};

    public DeviceStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the app's settings at this server: the device over Wi-Fi and USB tethering, the manual server. */
    public void pointAppConfiguration() {
        AppConfiguration configuration = AppConfiguration.getInstance();
        configuration.WIFI_IP_ADRESS = "127.0.0.1";
        configuration.USB_TETHERING_NETWORK = "127.0.0";
        configuration.WEBSITE_PORT = server.getAddress().getPort();
        configuration.NEW_FIRMWARE_DESCRIPTION_FILE_URL = url() + FIRMWARE_DESCRIPTION;
    }

    public void putPicture(String path, byte[] picture) {
        pictures.put(path, picture);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        requests.add(exchange.getRequestMethod() + " " + path + " " + new String(body, StandardCharsets.UTF_8));

        if (path.equals("/")) {
            answer(exchange, 200, "text/html", "<html><head><title>HandScan</title></head>"
                    + "<body><h1>HandScan</h1></body></html>");
        } else if (path.equals("/get_current_pose")) {
            answer(exchange, 200, "application/json", String.format(Locale.ROOT,
                    "{\"position\":{\"x\":%s,\"y\":%s,\"z\":%s},"
                            + "\"orientation\":{\"x\":%s,\"y\":%s,\"z\":%s,\"w\":%s}}",
                    position[0], position[1], position[2],
                    orientation[0], orientation[1], orientation[2], orientation[3]));
        } else if (path.equals("/upload_file") && exchange.getRequestMethod().equals("POST")) {
            byte[] picture = part(body, exchange.getRequestHeaders().getFirst("Content-Type"), "pano_cam_image");
            if (picture == null) {
                answer(exchange, 400, "text/plain", "no pano_cam_image");
            } else {
                uploadedPicture = picture;
                answer(exchange, 200, "application/json", "{\"status\":\"OK\"}");
            }
        } else if (path.equals(FIRMWARE_DESCRIPTION)) {
            answer(exchange, 200, "application/json", "{\"version\":\"1.0\",\"manuals\":["
                    + "{\"language\":\"de\",\"file\":\"" + url() + "/manuals/de.pdf\"},"
                    + "{\"language\":\"en\",\"file\":\"" + url() + "/manuals/en.pdf\"}]}");
        } else if (pictures.containsKey(path)) {
            answer(exchange, 200, "image/jpeg", pictures.get(path));
        } else {
            answer(exchange, 404, "text/plain", "not found");
        }
    }

    /** The content of the named part of a multipart/form-data body, or null. */
    private static byte[] part(byte[] body, String contentType, String name) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        // ISO-8859-1 keeps one char per byte, so indexes in the text are indexes in the body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (int start = text.indexOf(boundary); start >= 0; start = text.indexOf(boundary, start + 1)) {
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int end = text.indexOf("\r\n" + boundary, headersEnd);
            if (headersEnd < 0 || end < 0) {
                return null;
            }
            if (text.substring(start, headersEnd).contains("name=\"" + name + "\"")) {
                return text.substring(headersEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int status, String type, String text) throws IOException {
        answer(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
