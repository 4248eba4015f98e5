package com.allevio.sdk.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides wrapper around {@link HttpURLConnection} to send/receive HTTP/S requests
 **/

public class HttpRequest {

    private HttpURLConnection connection;
    /**
     * Compared exactly with "Post" in send, so any other spelling is sent as a plain GET.
     */
    private String method = "Get";
    private int readTimeout = 10000;
    private int connectTimeout = 15000;
    private Context context;
    private String body;

    /**
     * Constructs an instance of the {@link HttpRequest}
     *
     * @param url url
     */
    public HttpRequest(final Context context, final String url) throws IOException {

        this.context = context;
        URL urlObj = new URL(url);

        // Opening does not connect; timeouts and headers can still be set before send.
        this.connection = (HttpURLConnection) urlObj.openConnection();
        this.connection.setDoInput(true);
    }

    /**
     * Constructs an instance of the {@link HttpRequest}
     *
     * @param url    url
     * @param method method
     */
    public HttpRequest(final Context context, final String url, final String method) throws IOException {
        this(context, url);
        this.method = method;
    }

    public static boolean isNetworkAvailable(final Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Throws if no ConnectivityManager is returned.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public void setBody(final String body) {
        this.body = body;
    }

    /**
     * Sends the constructed HTTP Request
     *
     * @return JSONObject, or null when no network is available
     */
    public JSONObject send() throws IOException, JSONException {

        // Null means no network and is kept apart from a failed request, which throws instead.
        if (!isNetworkAvailable(context)) {
            return null;
        }

        connection.setReadTimeout(readTimeout);
        connection.setConnectTimeout(connectTimeout);

        if (method.equals("Post")) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");

            if (!TextUtils.isEmpty(body)) {
                // Length is counted in bytes of the platform charset, the same encoding used for
                // the write below.
                connection.setRequestProperty("Content-Length", String.valueOf(body.getBytes().length));
            }

            // Send the post body
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            // Throws when body was never set for a POST.
            wr.write(body.getBytes());
            wr.flush();
            wr.close();
        }

        connection.connect();
        try {
            // Forces the request to finish; for error codes getInputStream then throws IOException.
            connection.getResponseCode();
            InputStream responseStream = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
            StringBuilder stringBuilder = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }

            // Lines are joined without separators, which is fine for JSON but fails on an empty or
            // non-JSON reply.
            return new JSONObject(stringBuilder.toString());
        } finally {
            // Also runs when an error status or a failed read throws; disconnecting closes the
            // response stream under the reader as well.
            connection.disconnect();
        }
    }
}
