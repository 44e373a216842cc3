/*
 * Lets a Robolectric test act as the web page inside EzChannelActivity. Calls go into the app
 * through the bridge object the WebView exposes. The app's answers come back as scripts that the
 * Scripts shadow records, and messages() pulls the JSON out of those scripts so call(), replyTo()
 * and sent() can match it by callbackId or handler name. Work the app posts to the main looper
 * only runs when idle() or waitFor() pumps it, so every step that expects an answer waits or idles
 * first.
 */
package com.teltetix.warpprism;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.teltetix.ezchannel.R;
import com.teltetix.warpprism.activities.EzChannelActivity;
import com.teltetix.warpprism.bridge.JsBridgeDispatcher;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the page's part: calls the JsBridgeDispatcher that EzChannelActivity adds to its WebView,
 * as the page's script would, and reads the scripts the app runs on the page.
 * Tests that use it run with @Config(shadows = Page.Scripts.class).
 */
public class Page {
    public final ActivityController<EzChannelActivity> controller;
    public final EzChannelActivity activity;
    public final WebView webView;
    /**
     * Counter behind the callback ids call() makes; the ids never repeat within one Page.
     */
    private int callbackIds = 0;

    /** Keeps every script the app runs on the page, in order. */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        public final List<String> run = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            run.add(script);
            // Passing the script on to ShadowWebView keeps its last evaluated script up to date
            // for tests that read it.
            super.evaluateJavascript(script, callback);
        }
    }

    /** Starts the app with its settings pointed at the service. */
    public static Page open(ChannelService service) {
        // Settings are written before the activity is built, so its startup already reads the
        // service urls.
        service.pointApp(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start and resume.
        return new Page(Robolectric.buildActivity(EzChannelActivity.class).setup());
    }

    public Page(ActivityController<EzChannelActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.webView = (WebView) activity.findViewById(R.id.webview);
    }

    public ShadowWebView shadow() {
        return shadowOf(webView);
    }

    public List<String> scripts() {
        // Works only when the test runs with the Scripts shadow; otherwise the cast fails.
        return ((Scripts) Shadow.extract(webView)).run;
    }

    public JsBridgeDispatcher bridge() {
        return (JsBridgeDispatcher) shadow().getJavascriptInterface("JsBridgeDispatcher");
    }

    /** The WebView reports the last loaded url as started and finished. */
    public void finishLoading() {
        String url = shadow().getLastLoadedUrl();
        // Robolectric's WebView loads nothing, so the client's start and finish callbacks are
        // called by hand with the last url.
        shadow().getWebViewClient().onPageStarted(webView, url, null);
        shadow().getWebViewClient().onPageFinished(webView, url);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 10000 ms. Between checks, idle() runs the main looper so
        // that callbacks posted by background work can land.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            idle();
        }
    }

    /** Calls a handler as the page does, and returns the app's reply message (callbackId, type, responseData). */
    public JSONObject call(String handlerName, String data) throws Exception {
        // Ids run page_cb_1, page_cb_2 and so on, so each call's reply can be told apart.
        final String callbackId = "page_cb_" + (++callbackIds);
        bridge().sendMessageFromJs(handlerName, data, callbackId);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return replyTo(callbackId) != null;
            }
        });
        return replyTo(callbackId);
    }

    /** The app's reply to the page's call with this callbackId (callbackId, type, responseData), or null. */
    public JSONObject replyTo(String callbackId) throws Exception {
        JSONObject reply = null;
        for (JSONObject message : messages("_handlerCallbackFromJava")) {
            // A later reply with the same id wins, so the last match is returned.
            if (callbackId.equals(message.optString("callbackId"))) reply = message;
        }
        return reply;
    }

    /** The messages the app sent to the page's handler so far (handlerName, data, callbackId). */
    public List<JSONObject> sent(String handlerName) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject message : messages("_sendFromJava")) {
            if (handlerName.equals(message.optString("handlerName"))) found.add(message);
        }
        return found;
    }

    /** Answers a message the app sent, as the page's handler does. */
    public void reply(JSONObject message, String response) {
        // The app's message is answered under its own callbackId, just as the page's script would
        // answer it.
        bridge().handleMessageFromJs(message.optString("callbackId"), response);
        idle();
    }

    private List<JSONObject> messages(String function) throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        // Matches WebViewJavascriptBridge.<function>('...') and captures the single-quoted
        // argument, in which any escaped character, such as \', stays inside the string. Only the
        // first such call in each script is read.
        Pattern call = Pattern.compile("WebViewJavascriptBridge\\." + function + "\\('((?:[^'\\\\]|\\\\.)*)'\\)");
        // Iterates over a copy, so scripts recorded during the loop do not disturb it.
        for (String script : new ArrayList<>(scripts())) {
            Matcher m = call.matcher(script);
            if (m.find()) messages.add(new JSONObject(unescape(m.group(1))));
        }
        return messages;
    }

    private static String unescape(String js) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < js.length(); i++) {
            char c = js.charAt(i);
            if (c == '\\' && i + 1 < js.length()) {
                c = js.charAt(++i);
                // n, r and f become their control characters. Any other escaped character is kept
                // without its backslash, so \' gives ' and \\ gives \. A backslash at the very end
                // is kept as it is.
                c = c == 'n' ? '\n' : c == 'r' ? '\r' : c == 'f' ? '\f' : c;
            }
            s.append(c);
        }
        return s.toString();
    }
}
