/*
 * Runs a small HTTP server on a free loopback port that fetches the url named in a request's query
 * string and keeps each body in a file under the app's cache dir. load() opens the socket and
 * starts an accept loop on a cached thread pool, which hands every connection to serve(). serve()
 * parses the request line, asks cachedFile() for the body, and writes a 200 with the file or a
 * 404. release() closes the socket, which ends the loop, and getServerUrl() gives the base address
 * only while a socket is open. Cached files outlive the server, so later requests for the same url
 * skip the network.
 */
package com.teltetix.warpprism.cache;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.teltetix.warpprism.http.HttpRequestHelper;
import com.teltetix.warpprism.http.HttpResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loopback HTTP cache for the page. GET /?url=<encoded> answers the body of that url, fetched once
 * and then served from a file in the app's cache dir.
 */
public class ChannelCache {
    private static final String TAG = "ChannelCache";
    private Context context;
    /**
     * Null before load(), after release(), or when binding failed; getServerUrl() reads it.
     */
    private ServerSocket serverSocket;
    private ExecutorService executor;
    private HttpRequestHelper httpClient = new HttpRequestHelper();

    public ChannelCache(Context context) {
        this.context = context;
    }

    public void load() {
        try {
            // Port 0 lets the system pick a free port, 50 is the backlog of pending connections,
            // and binding to loopback makes the server reachable only from this device.
            serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            Log.e(TAG, "Failed to start cache server with error: " + e.getMessage());
            // Without a socket no executor starts, so getServerUrl() stays null and release() has
            // nothing to stop.
            return;
        }
        // The loop holds its own reference, so it keeps testing the socket it started with after
        // release() sets the field to null.
        final ServerSocket server = serverSocket;
        executor = Executors.newCachedThreadPool();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // release() closes the socket, which makes the blocked accept() throw; the catch
                // logs it and this check then ends the loop.
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        // Each connection gets its own pool thread, so a slow fetch does not hold
                        // up accepting the next connection.
                        executor.submit(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                    } catch (Exception e) {
                        Log.d(TAG, "Cache server stopped: " + e.getMessage());
                    }
                }
            }
        });
    }

    public void release() {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "Failed to stop cache server with error: " + e.getMessage());
        }
        if (executor != null) executor.shutdown();
        serverSocket = null;
    }

    public String getServerUrl() {
        return serverSocket != null ? "http://127.0.0.1:" + serverSocket.getLocalPort() : null;
    }

    private void serve(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String requestLine = reader.readLine();
            String line;
            // Reads up to the blank line that ends the headers, so the whole request is consumed
            // before the answer is written.
            while ((line = reader.readLine()) != null && line.length() > 0) {
                // headers are not used
            }
            String url = null;
            // For "GET /?url=abc%20d HTTP/1.1" the second token is the path with its query;
            // prefixing the loopback origin lets Uri parse it and return the decoded value "abc
            // d".
            if (requestLine != null && requestLine.split(" ").length > 1) {
                url = Uri.parse("http://127.0.0.1" + requestLine.split(" ")[1]).getQueryParameter("url");
            }
            // A request line with no second token, or no url parameter, leaves null and falls
            // through to the 404.
            File file = url != null ? cachedFile(url) : null;
            OutputStream out = socket.getOutputStream();
            if (file == null) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
            } else {
                // Content-Length is the file's byte count, which matches the UTF-8 bytes
                // cachedFile() wrote. The CORS header lets a page from any origin read the reply,
                // and Connection: close matches the socket being closed after one reply.
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + file.length()
                        + "\r\nAccess-Control-Allow-Origin: *\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                InputStream in = new FileInputStream(file);
                HttpRequestHelper.copyStream(in, out);
                in.close();
            }
            out.flush();
        } catch (Exception e) {
            Log.e(TAG, "Failed to serve request with error: " + e.getMessage());
        } finally {
            try {
                // Every connection serves one request and is closed here, whatever happened
                // before.
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The file of the url in the cache dir, fetched first when missing. Null when the fetch fails.
     */
    private synchronized File cachedFile(String url) throws Exception {
        // The name is the url's MD5 digest read as an unsigned number in hex, so equal urls always
        // map to the same file and every url gives a name usable in the filesystem.
        String name = new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))).toString(16);
        File file = new File(context.getCacheDir(), "channel_" + name);
        // Because the method is synchronized, the exists check and the fetch happen as one step,
        // so concurrent requests never fetch the same url twice; requests for different urls also
        // wait on each other's fetches.
        if (!file.exists()) {
            Map<String, String> request = new HashMap<>();
            request.put("url", url);
            request.put("method", "GET");
            HttpResponse response = httpClient.execute(request);
            // A failed fetch writes nothing, so the next request for this url tries the network
            // again.
            if (response == null || response.getBody() == null) {
                return null;
            }
            // The body goes to a .part file first, and only the rename puts it under the checked
            // name, so an interrupted write never leaves a partial file that exists() would
            // accept.
            File part = new File(file.getPath() + ".part");
            OutputStream out = new FileOutputStream(part);
            out.write(response.getBody().getBytes("UTF-8"));
            out.close();
            part.renameTo(file);
        }
        return file;
    }
}
