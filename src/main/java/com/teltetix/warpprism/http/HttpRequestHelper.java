/*
 * Sends HTTP requests described by string maps through HttpURLConnection, either on the calling
 * thread through execute or on a shared thread pool through requestAsync. execute reads the
 * "method" entry and hands the map to the HEAD, POST or GET routine. Each routine opens its own
 * connection, applies the optional JSON header string, logs how long the call took and disconnects
 * in a finally block. Failures are logged and come back as a null response rather than an
 * exception.
 */
package com.teltetix.warpprism.http;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestHelper {

    private static final String TAG = "HttpRequestHelper";

    /**
     * Shared by every requestAsync call on this instance; with five threads, further tasks wait in
     * the queue until a thread is free.
     */
    ExecutorService executor = Executors.newFixedThreadPool(5);


    /**
     * Keeps the headers it is given, but HttpResponse exposes only the body, so the headers cannot
     * be reached through the interface.
     */
    private class ResponseImpl implements HttpResponse {
        private String body;
        private Map<String, List<String>> headers;
        public ResponseImpl(String body, Map<String, List<String>> headers) {
            this.body = body;
            this.headers = headers;
        }

        @Override
        public String getBody() {
            return this.body;
        }
    }

    public void requestAsync(final Map<String, String> request, final HttpCallback callback) {
        // The callback runs on a pool thread, not the caller's thread, and receives null whenever
        // execute produced no response. Because the task goes through submit, an exception thrown
        // by the callback stays in the discarded Future.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                HttpResponse response = execute(request);

                if (callback != null) callback.onResponse(response);
            }
        });
    }

    /**
     * A missing "method" means GET. Any other value than POST, GET or HEAD also falls back to GET,
     * and the match is case-sensitive, so "post" is sent as GET.
     */
    public HttpResponse execute(Map<String, String> request) {
        String method = "GET";
        if (request.get("method") != null) {
            method = request.get("method");
        }
        HttpResponse response;
        switch (method) {
            case "POST":
                response = requestPost(request);
                break;
            case "GET":
                response = requestGet(request);
                break;
            case "HEAD":
                response = requestHead(request);
                break;
            default:
                response = requestGet(request);
                break;
        }
        return response;
    }

    /**
     * HEAD takes its headers from "am_properties" rather than "properties", and "am_redirect"
     * decides whether redirects are followed.
     */
    private HttpResponse requestHead(Map<String, String> request) {
        String urlString = request.get("url");
        String properties = request.get("am_properties");
        String value = request.get("am_redirect");

        HttpResponse result = null;
        HttpURLConnection connection = null;
        boolean redirect = true;
        try {
            Date before = new Date();
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            if (value != null) {
                // Only a case-insensitive "true" parses as true, so a value such as "yes" turns
                // redirect following off.
                redirect = new Boolean(value).booleanValue();
            }
            // Redirect following stays at the connection's default unless it is explicitly
            // disabled.
            if (!redirect) {
                connection.setInstanceFollowRedirects(redirect);
            }
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(25000);
            applyJsonHeaders(connection, properties);
            int status = connection.getResponseCode();
            Date after = new Date();
            // Elapsed milliseconds are divided by 1000.0, so 1534 ms is logged as 1.534 seconds.
            Log.i(TAG, "[HttpURLConnection] requestHead - " + (after.getTime() - before.getTime()) / 1000.0 + " seconds for url: " + request.get("url"));
            Map<String, List<String>> headers = connection.getHeaderFields();

            Log.d(TAG, "status: " + status);
            // Only redirect responses yield a result, carrying the headers without a body
            if (300 <= status && status < 400) {
                result = new ResponseImpl(null, copyHeaders(headers));
            }
        } catch (IOException e) {
            Log.e(TAG, e.toString(), e);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        } finally {
            if (connection != null) connection.disconnect();
        }
        // Any status outside 300–399, and any exception, leaves this null.
        return result;

    }

    /**
     * Returns the body with all headers, or null when the body is empty or anything fails. An
     * error status makes getInputStream throw, so it also ends in null.
     */
    private HttpResponse requestPost(Map<String, String> request) {
        HttpResponse result = null;
        HttpURLConnection connection = null;
        try {
            Date before = new Date();
            URL url = new URL(request.get("url"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("charset", "utf-8");
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(25000);
            connection.setDoInput(true);
            applyJsonHeaders(connection, request.get("properties"));

            // Output is enabled only when there is a body, so a POST without "body" sends no
            // content and goes straight to reading the response.
            if (request.get("body") != null) {
                String postString = request.get("body");
                connection.setUseCaches(false);
                connection.setDoOutput(true);
                if (request.get("contentType") != null) {
                    connection.setRequestProperty("Content-Type", request.get("contentType"));
                }
                DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                // The body is encoded as UTF-8 whatever charset "contentType" names.
                out.write(postString.getBytes("UTF-8"));
                out.flush();
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            copyStream(connection.getInputStream(), stream);
            String text = stream.toString();
            Date after = new Date();
            Log.i(TAG, "[HttpURLConnection] requestPost - Read stream length: " + text.length() + " - " + (after.getTime() - before.getTime()) / 1000.0 + " seconds for url: " + request.get("url"));
            if (text != null && text.length() > 0) {
                result = new ResponseImpl(text, connection.getHeaderFields());
            }

        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
        return result;
    }

    /**
     * Returns the last response's body and headers. It returns null if that body is empty, if the
     * final status is 400 or above, or if an exception occurs.
     */
    private HttpResponse requestGet(Map<String, String> request) {
        String responseString = null;

        ResponseImpl result = null;
        HttpURLConnection connection = null;
        try {
            Date before = new Date();
            String urlStr = request.get("url");
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Counts requests, not redirects. After the fourth request the loop stops even if that
            // response was another 3xx, and its body becomes the result.
            int max = 4;
            int status;
            // Follow 3xx redirects by hand, up to four requests in total
            do {
                // Closes the previous hop before opening the next one. The last connection stays
                // open after the loop so its status and headers can still be read.
                if (connection != null) connection.disconnect();
                URL url = new URL(urlStr);
                connection = (HttpURLConnection) url.openConnection();

                // Automatic following is also turned on, so this loop only sees the 3xx responses
                // that the connection returned instead of following.
                configureGetRequest(request, connection);

                // Clears the previous hop's body so only the final response is kept.
                stream.reset();
                status = connection.getResponseCode();
                // An error status has no input stream; its body is read from the error stream below
                if (status < 400) copyStream(connection.getInputStream(), stream);
                if (status / 100 == 3) {
                    // The Location value is used as given, so it must form an absolute URL for the
                    // next new URL call.
                    urlStr = connection.getHeaderField ("Location");
                }
                max--;
            } while (max > 0 && status / 100 == 3);
            responseString = stream.toString();
            // For error statuses the body is only logged, since responseString stays empty and
            // result stays null.
            InputStream error = connection.getErrorStream();
            if (error != null) {
                ByteArrayOutputStream errorStream = new ByteArrayOutputStream();
                copyStream(error, errorStream);
                Log.e(TAG, "[HttpURLConnection] requestGet - Faild:" + errorStream.toString());
            }
            Date after = new Date();
            Log.i(TAG, "[HttpURLConnection] requestGet - Read stream length: " + responseString.length() + " - "
                    + (after.getTime() - before.getTime()) / 1000.0 + " seconds for url: "
                    + request.get("url")
                    + "response code:"
                    + connection.getResponseCode()
                    + ", "
                    + connection.getResponseMessage());
            if (responseString != null && responseString.length() > 0) {
                result = new ResponseImpl(responseString, connection.getHeaderFields());
            }
        } catch (IOException e) {
            Log.e(TAG, e.toString(), e);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        } finally {
            if (connection != null) connection.disconnect();
        }
        return result;
    }

    /**
     * Runs on every hop, so the JSON headers are also sent on each redirected request.
     */
    private void configureGetRequest(Map<String, String> request, HttpURLConnection connection) throws ProtocolException {
        connection.setRequestMethod("GET");
        connection.setRequestProperty("charset", "utf-8");
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(25000);
        connection.setDoInput(true);
        connection.setUseCaches(true);
        connection.setInstanceFollowRedirects(true);
        applyJsonHeaders(connection, request.get("properties"));
    }

    /**
     * read returns -1 at the end of input, which ends the loop. Neither stream is closed here, so
     * callers own both.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[4096];
        int bytesRead = input.read(buffer, 0, buffer.length);
        while (bytesRead > 0) {
            output.write(buffer, 0, bytesRead);
            bytesRead = input.read(buffer, 0, buffer.length);
        }
        output.flush();
    }

    // Sets each key/value of the JSON object string as a request header
    private void applyJsonHeaders(HttpURLConnection connection, String properties) {
        if (properties == null) {
            return;
        }
        try {
            // Invalid JSON is logged, and the request goes on with whatever headers were already
            // set.
            JSONObject jsonObj = new JSONObject(properties);
            Iterator<String> keys = jsonObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = jsonObj.getString(key);
                connection.setRequestProperty(key, value);
            }
        } catch (JSONException e) {
            Log.e(TAG, "cannot decode json string: " + properties + " with exception: " + e.getMessage());
        }
    }

    // Copies the header map, leaving out the null key of the status line
    private Map<String, List<String>> copyHeaders(Map<String, List<String>> headers) {
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        if (headers != null) {
            for (String key : headers.keySet()) {
                if (key != null) {
                    map.put(key, headers.get(key));
                }
            }
        }
        return map;
    }
}
