/*
 * Prints a snapshot of the started app: the activity's title and class, the page url with the body
 * the service returns for it, the start of the script injected into the page, and the sorted names
 * of the bridge handlers. The ChannelService rule has the service running before start() begins.
 */
package com.teltetix.warpprism;

import com.teltetix.warpprism.activities.EzChannelActivity;
import com.teltetix.warpprism.bridge.JsBridgeDispatcher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeSet;

/**
 * Starts the app as its user would, under Robolectric: the launcher activity, EzChannelActivity,
 * with its settings pointed at the channel-service stand-in, and prints what the screen holds.
 * Not part of the test suite: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Rule
    public ChannelService service = new ChannelService();

    @Test
    public void start() throws Exception {
        Page app = Page.open(service);
        // Fires the page's started and finished callbacks, which is what makes the app inject its
        // script.
        app.finishLoading();
        EzChannelActivity activity = app.activity;
        ShadowWebView page = app.shadow();
        String url = page.getLastLoadedUrl();

        System.out.println("== Screen: " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")");
        System.out.println("== Page loaded: " + url);
        // Fetches the loaded url over HTTP here, because the Robolectric WebView only records the
        // url and loads nothing.
        try (InputStream in = new URL(url).openStream()) {
            System.out.println(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
        String script = page.getLastEvaluatedJavascript();
        System.out.println("== Script run on the page: " + script.length() + " characters, starting:");
        // Prints at most 300 characters, so a shorter script prints whole.
        System.out.println(script.substring(0, Math.min(300, script.length())));
        Object bridge = page.getJavascriptInterface("JsBridgeDispatcher");
        // handlerMap is private, so reflection reads it; the TreeSet sorts the handler names.
        Field handlers = JsBridgeDispatcher.class.getDeclaredField("handlerMap");
        handlers.setAccessible(true);
        System.out.println("== Bridge handlers the page can call: "
                + new TreeSet<>(((Map<String, ?>) handlers.get(bridge)).keySet()));
    }
}
