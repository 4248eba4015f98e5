/*
 * Stand-in for the feedback server that FeedbackSyncEngine posts to, which cannot be reached from
 * here. A small local HTTP server on the loopback address: it takes the POSTed feedback JSON,
 * checks it, keeps it, and answers the JSON that BaseResponse reads. Point the app at it with the
 * system property "feedback.endpoint" set to getUrl().
 */
package com.allevio.sdk.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves POST /v1/user/feedback. A usable body is a JSON object holding every key that
 * FeedbackRequest.toJson always writes (the user name and feedback text are left out when unset)
 * and a rating above 0 or a feedback text; it is kept and answered with HTTP 200 and
 * {"statusCode":200,"statusMessage":"OK"}. Any other body is answered with HTTP 400 and the same
 * code in the JSON with an errorMessage; any other method with 405.
 */
public class FeedbackServer {

    public static final String PATH = "/v1/user/feedback";

    private static final String[] REQUIRED_FIELDS = {"appName", "rate", "osVersion", "appVersion", "osType",
            "deviceType", "deviceName", "deviceManufacture", "deviceLocale", "deviceScreenResolution", "userEvent"};

    private final HttpServer server;
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();

    /**
     * Binds to the loopback address; port 0 takes a free port, which getPort then tells.
     */
    public FeedbackServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleFeedback(exchange);
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The endpoint to set as the "feedback.endpoint" system property.
     */
    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + getPort() + PATH;
    }

    /**
     * The feedbacks accepted so far, oldest first.
     */
    public List<JSONObject> getReceived() {
        return new ArrayList<>(received);
    }

    private void handleFeedback(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, HttpURLConnection.HTTP_BAD_METHOD, "Method Not Allowed", "Only POST is accepted");
                return;
            }
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            JSONObject feedback;
            try {
                feedback = new JSONObject(body);
            } catch (JSONException e) {
                answer(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "Bad Request", "Body is not a JSON object");
                return;
            }
            String problem = check(feedback);
            if (problem != null) {
                answer(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "Bad Request", problem);
                return;
            }
            received.add(feedback);
            answer(exchange, HttpURLConnection.HTTP_OK, "OK", null);
        } finally {
            exchange.close();
        }
    }

    /**
     * Returns what makes the feedback unusable, or null when it is usable.
     */
    private static String check(JSONObject feedback) {
        for (String field : REQUIRED_FIELDS) {
            if (!feedback.has(field)) {
                return "Missing field: " + field;
            }
        }
        double rate = feedback.optDouble("rate");
        if (Double.isNaN(rate) || rate < 0 || rate > 5) {
            return "rate must be a number from 0 to 5";
        }
        if (rate == 0 && feedback.optString("feedback").trim().isEmpty()) {
            return "Feedback needs a rating or a text";
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int code, String statusMessage, String errorMessage) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            reply.put("statusCode", code);
            reply.put("statusMessage", statusMessage);
            reply.put("errorMessage", errorMessage);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
