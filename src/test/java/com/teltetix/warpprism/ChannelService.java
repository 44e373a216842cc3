/*
 * JUnit rule that starts a separate Java process serving channel data from a properties file,
 * waits until it says it is listening, and stops it after the test. pointApp() writes the server's
 * address into the app's default preferences, and state() fetches its debug state.
 */
package com.teltetix.warpprism;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.rules.ExternalResource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * Runs the channel-service stand-in (stubs/server/ChannelServer.java) on a free loopback port,
 * and points the app's own settings at it.
 */
public class ChannelService extends ExternalResource {
    private final String dataFile;
    private Process process;
    /**
     * Set only once before() has seen the server become ready; null until then.
     */
    public String url;

    public ChannelService() {
        this("stubs/server/data.properties");
    }

    public ChannelService(String dataFile) {
        this.dataFile = dataFile;
    }

    @Override
    public void before() throws IOException {
        int port;
        // Binding port 0 on loopback finds a free port; the socket is closed straight away so the
        // child process can bind that port.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // Runs the single source file with the current JDK's java launcher and passes it the port
        // and the data file. Stderr is merged into stdout, so one reader sees both.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/ChannelServer.java", String.valueOf(port), dataFile).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        // Blocks until the server prints a line containing "listening" and echoes the output
        // before it. If the process ends first, readLine() returns null and the wait stops.
        while ((line = out.readLine()) != null && !line.contains("listening")) {
            System.out.println(line);
        }
        url = "http://127.0.0.1:" + port;
    }

    /** Stops the server and waits until it has ended. */
    @Override
    public void after() {
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the catch cleared, so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /** Sets pref_ezchannel_url and pref_iezvu_url to this server. */
    public void pointApp(Context context) {
        // commit() writes before it returns, so an activity built next reads these urls.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_ezchannel_url", url).putString("pref_iezvu_url", url).commit();
    }

    /** What the server holds (GET /debug/state). */
    public String state() throws IOException {
        try (InputStream in = new URL(url + "/debug/state").openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
