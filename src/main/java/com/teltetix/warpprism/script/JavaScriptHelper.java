/*
 * Assembles the script injected into a WebView and runs scripts on it. selectScript picks either
 * the stored script, which falls back to a bundled raw resource, or a downloaded one, by comparing
 * the version each declares. cacheScript stores a script under the preference key that
 * readCachedScript reads. buildScript puts JavaScript variable declarations before the chosen
 * source and appends the bridge, bridge handler and proxy resources. runJavascript evaluates the
 * result on the UI thread.
 */
package com.teltetix.warpprism.script;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import com.teltetix.ezchannel.R;
import com.teltetix.warpprism.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JavaScriptHelper {
    /**
     * Captures the raw text between the colon and the first semicolon after it, so
     * "AM_JAVASCRIPT_VERSION: 1.2.3;" gives "1.2.3". A null script or no match gives null.
     */
    public String extractVersion(String script) {
        String version = null;
        if (script != null) {
            Pattern p = Pattern.compile("AM_JAVASCRIPT_VERSION\\s*:\\s*(.*?);");
            Matcher m = p.matcher(script);
            if (m.find()) {
                version = m.group(1);
            }
        }
        return version;
    }

    /**
     * Compares dotted versions part by part, numeric parts by value, so 1.10 is newer than 1.9.
     */
    public int compareVersions(String a, String b) {
        // When all shared parts match, the longer version counts as newer: "1.2" against "1.2.0"
        // returns 2 - 3 = -1. Parts that are not both numeric are compared as strings.
        String[] as = a.split("\\."), bs = b.split("\\.");
        for (int i = 0; i < as.length && i < bs.length; i++) {
            int c = as[i].matches("\\d+") && bs[i].matches("\\d+")
                    ? new BigInteger(as[i]).compareTo(new BigInteger(bs[i])) : as[i].compareTo(bs[i]);
            if (c != 0) {
                return c;
            }
        }
        return as.length - bs.length;
    }

    /**
     * The variable declarations come first so that the source and the appended bridge and proxy
     * scripts can read them.
     */
    public String buildScript(Context context, String internalServerURL, String source) {
        String proxyScript = readProxyScript(context);
        String bridgeScript = readBridgeScript(context);
        String bridgeHandlers = readBridgeHandlers(context);
        String params = StringUtils.toJsVars(buildParams(internalServerURL));
        return params + source + bridgeScript + bridgeHandlers + proxyScript;
    }

    /**
     * WebView calls are posted to the UI thread. evaluateJavascript exists from KitKat on; older
     * releases run the script as a javascript: URL. A null activity or webView makes this a no-op.
     */
    public static void runJavascript(Activity activity, final WebView webView, final String script) {
        if (activity != null && webView != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript(script, null);
                    } else {
                        webView.loadUrl("javascript:" + script);
                    }
                }
            });
        }
    }

    private Map<String, Object> buildParams(String internalServerURL) {
        String locale = Locale.getDefault().toString() != null ? Locale.getDefault().toString() : "";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("AM_INTERNAL_SERVER_URL", internalServerURL);
        params.put("AM_LOCALE", locale);
        params.put("AM_SUPPORT_CACHE", "true");
        return params;
    }

    private String readRawResource(Context context, int resourceID) {
        String script = null;
        try {
            InputStream is = context.getResources().openRawResource(resourceID);
            script = StringUtils.readAll(is);
        } catch (IOException e) {
            Log.e("JavaScriptHelper", "Failed to get script with exception: " + e.getMessage());
        }
        return script;
    }

    private String readProxyScript(Context context) {
        return readRawResource(context, R.raw.proxy);
    }

    private String readBridgeScript(Context context) {
        return readRawResource(context, R.raw.bridge);
    }

    private String readBridgeHandlers(Context context) {
        return readRawResource(context, R.raw.bridge_handlers);
    }

    // Falls back to the bundled script when nothing has been cached yet
    private String readCachedScript(Context context) {
        SharedPreferences pref = context.getSharedPreferences("AiurPrefs", Context.MODE_PRIVATE);
        String cachedAiur = pref.getString("AiurScript", readRawResource(context, R.raw.detect_dynamic_video));

        return cachedAiur;
    }

    /**
     * Uses the downloaded script only when both scripts carry a version and the stored one is not
     * newer, so a tie goes to the download. For example, stored 1.9 against downloaded 1.10
     * compares negative, so the download wins. Nothing is cached here; keeping a download needs a
     * call to cacheScript.
     */
    public String selectScript(Context context, String downloadedAiur) {
        String cachedAiur = readCachedScript(context);
        String version = extractVersion(cachedAiur);
        String source;
        if (downloadedAiur != null) {
            Log.d("JavaScriptHelper", "downloadedAiur: " + downloadedAiur.length());
            String v = extractVersion(downloadedAiur);
            if (v != null && version != null && compareVersions(version, v) <= 0) {
                Log.d("JavaScriptHelper", "Apply downloaded version: " + v);
                source = downloadedAiur;
            } else {
                Log.d("JavaScriptHelper", "Apply raw version: " + version);
                source = cachedAiur;
            }
        } else {
            Log.d("JavaScriptHelper", "No download aiur. Apply raw version: " + version);
            source = cachedAiur;
        }
        return source;
    }

    /**
     * Later calls to selectScript compare against the script saved here instead of the bundled
     * one. commit writes synchronously.
     */
    public void cacheScript(Context context, String script) {
        SharedPreferences pref = context.getSharedPreferences("AiurPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("AiurScript", script);
        editor.commit();
    }

}
