package com.teltetix.warpprism.activities;

import android.webkit.WebView;

import com.teltetix.ezchannel.R;
import com.teltetix.warpprism.ChannelService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public ChannelService service = new ChannelService();

    @Test
    public void loadsPortalAndRunsScriptWithRunningCache() throws Exception {
        service.pointApp(RuntimeEnvironment.getApplication());
        EzChannelActivity activity = Robolectric.buildActivity(EzChannelActivity.class).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        ShadowWebView page = shadowOf(webView);
        assertEquals(service.url, page.getLastLoadedUrl());

        page.getWebViewClient().onPageStarted(webView, service.url, null);
        page.getWebViewClient().onPageFinished(webView, service.url);
        shadowOf(activity.getMainLooper()).idle();
        Matcher cache = Pattern.compile("AM_INTERNAL_SERVER_URL=\"([^\"]+)\"").matcher(page.getLastEvaluatedJavascript());
        assertTrue(cache.find());

        String url = cache.group(1) + "/?url=" + URLEncoder.encode(service.url + "/static/version.js", "UTF-8");
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().startsWith("window.ezchannelVersion = "));
        }
    }
}
