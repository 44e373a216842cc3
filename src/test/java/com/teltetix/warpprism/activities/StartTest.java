/*
 * Checks what the main screen does when it opens: it loads the service's url as its portal, never
 * allows mixed content, and evaluates a script that sets AM_INTERNAL_SERVER_URL. The test pulls
 * that url out of the script with a regex and fetches a service file through its url parameter,
 * expecting the copy it gets back to start with the version assignment.
 */
package com.teltetix.warpprism.activities;

import android.webkit.WebSettings;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends PageTestBase {

    @Test
    public void loadsPortalAndRunsScriptWithRunningCache() throws Exception {
        open(service);
        assertEquals(service.url, page.shadow().getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.webView.getSettings().getMixedContentMode());
        // The group captures everything between the quotes that follow AM_INTERNAL_SERVER_URL=.
        Matcher cache = Pattern.compile("AM_INTERNAL_SERVER_URL=\"([^\"]+)\"").matcher(page.shadow().getLastEvaluatedJavascript());
        assertTrue(cache.find());

        // The local server takes the file to fetch as a url-encoded query parameter named url.
        String url = cache.group(1) + "/?url=" + URLEncoder.encode(service.url + "/static/version.js", "UTF-8");
        try (InputStream in = new URL(url).openStream()) {
            // With \A as the delimiter, next() returns the whole stream as a single token.
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().startsWith("window.ezchannelVersion = "));
        }
    }
}
