/*
 * Covers how the main screen reacts outside single bridge calls: the offline page and its
 * recovery, a changed service url, updates of the cached page script and their version compare,
 * the page-version check on resume, volume keys, analytics passed to the page, and the
 * ChannelCache server. Network state is faked through Robolectric's connectivity shadow. Script
 * updates use a second ChannelService built from a copy of the default data file with a
 * script_version line appended.
 */
package com.teltetix.warpprism.activities;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;

import com.teltetix.ezchannel.R;
import com.teltetix.warpprism.ChannelService;
import com.teltetix.warpprism.util.FileDownloader;
import com.teltetix.warpprism.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.teltetix.warpprism.Page.idle;
import static com.teltetix.warpprism.Page.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends PageTestBase {
    /**
     * Asset page the WebView shows while no network is connected.
     */
    private static final String OFFLINE = "file:///android_asset/offline/offline.html";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void setNetwork(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Installs a Wi-Fi network info that is connected or disconnected, which is what
        // NetworkUtils.isNetworkAvailable reads through getActiveNetworkInfo().
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void offlinePageShowsUntilTheNetworkIsBack() {
        setNetwork(false);
        open(service);
        assertEquals(OFFLINE, page.shadow().getLastLoadedUrl());
        assertTrue(page.shadow().getWebViewClient().shouldOverrideUrlLoading(page.webView, "settings://wifi"));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started().getAction());

        setNetwork(true);
        // Restoring the network alone changes nothing; the connectivity broadcast is what makes
        // the screen load the service url again.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(service.url, page.shadow().getLastLoadedUrl());
    }

    @Test
    public void changedServiceUrlLoadsItsHomePage() {
        open(service);
        PreferenceManager.getDefaultSharedPreferences(page.activity).edit().putString("pref_ezchannel_url", service.url + "/home").commit();
        // There is no idle() between the commit and the check, so the new url is loaded as part of
        // the preference change itself.
        assertEquals(service.url + "/home", page.shadow().getLastLoadedUrl());
    }

    /** Opens the main screen at a service whose update script has this version, once its download is handled. */
    private void openWithUpdateScript(String version) throws Exception {
        File data = folder.newFile();
        // Appending script_version to a copy of the default data makes this server offer an update
        // script of that version.
        Files.write(data.toPath(), (new String(Files.readAllBytes(Paths.get("stubs/server/data.properties")), StandardCharsets.UTF_8)
                + "\nscript_version=" + version + "\n").getBytes(StandardCharsets.UTF_8));
        ChannelService updates = new ChannelService(data.getPath());
        // Started by hand instead of as a rule, so after() in the finally stops it even when
        // open() or the wait fails.
        updates.before();
        try {
            open(updates);
            // downloads run one at a time in order: when this one is done, the screen's is handled
            final boolean[] done = new boolean[1];
            new FileDownloader(updates.url).download(body -> done[0] = true);
            waitFor(() -> done[0]);
        } finally {
            updates.after();
        }
    }

    private String cachedScript() {
        // The script the app keeps in its AiurPrefs file under AiurScript; null when none has been
        // cached.
        return page.activity.getSharedPreferences("AiurPrefs", Context.MODE_PRIVATE).getString("AiurScript", null);
    }

    @Test
    public void newerScriptIsCachedAndThePageReloadedWithIt() throws Exception {
        openWithUpdateScript("1.0.1");
        assertTrue(cachedScript().contains("AM_JAVASCRIPT_VERSION: 1.0.1;"));
        // Exactly one reload follows the cached update.
        assertEquals(1, page.shadow().getReloadInvocations());
        // The reload is finished by hand so the app injects its script again, now carrying the new
        // version.
        page.finishLoading();
        assertTrue(page.shadow().getLastEvaluatedJavascript().contains("window.AM_SCRIPT_VERSION = \"1.0.1\""));
    }

    @Test
    public void scriptVersionsCompareNumberByNumber() throws Exception {
        // 1.0.9 is stored first. 1.0.10 still replaces it because the parts compare as numbers, 10
        // above 9, whereas a text compare would put 1.0.10 first.
        RuntimeEnvironment.getApplication().getSharedPreferences("AiurPrefs", Context.MODE_PRIVATE).edit()
                .putString("AiurScript", "/* AM_JAVASCRIPT_VERSION: 1.0.9; */").commit();
        openWithUpdateScript("1.0.10");
        assertTrue(cachedScript().contains("AM_JAVASCRIPT_VERSION: 1.0.10;"));
    }

    @Test
    public void scriptVariablesKeepQuotesBackslashesAndLineBreaksInTheirStrings() {
        // Inside the double-quoted value, a quote becomes \", a backslash becomes \\ and a line
        // break becomes \n.
        assertEquals("var AM_LOCALE=\"a \\\"b\\\" c:\\\\d\\ne\";",
                StringUtils.toJsVars(Collections.<String, Object>singletonMap("AM_LOCALE", "a \"b\" c:\\d\ne")));
    }

    @Test
    public void olderScriptChangesNothing() throws Exception {
        openWithUpdateScript("0.9.9");
        // An older script leaves the cache empty and the page not reloaded.
        assertEquals(null, cachedScript());
        assertEquals(0, page.shadow().getReloadInvocations());
    }

    @Test
    public void channelPageReloadsWhenTheCloudVersionDiffersFromThePage() throws Exception {
        open(service);
        // The version check that each resume starts runs on this channel page.
        page.webView.loadUrl("http://www.portal.example/channel");
        // the service's cloud version is 1.0.0; the two rounds' answers come back in order
        String[] pageVersions = {"1.0.0", "0.9.0"};
        for (int i = 0; i < pageVersions.length; i++) {
            // Each pause and resume starts one getInfo request to the page. Waiting for the count
            // to reach the round number keeps the rounds from overlapping.
            page.controller.pause().resume();
            final int round = i + 1;
            waitFor(() -> page.sent("getInfo").size() == round);
            // The first answer matches the service version and changes nothing; the second
            // differs, which gives the single reload checked below.
            page.reply(page.sent("getInfo").get(i), "{\"release_version\":\"" + pageVersions[i] + "\"}");
        }
        waitFor(() -> page.shadow().getReloadInvocations() > 0);
        assertEquals(1, page.shadow().getReloadInvocations());
    }

    @Test
    public void volumeKeysMoveTheLocalPlayersMusicStream() {
        open(service);
        AudioManager audio = (AudioManager) page.activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // From 5, one press up gives 6 and two presses down give 4, so each key moves the music
        // stream by one step.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void analyticsEventsReachThePage() throws Exception {
        open(service);
        JSONObject item = new JSONObject().put("page", "https://www.tube.example/watch?v=1").put("cid", "101")
                .put("src", media("http://127.0.0.1:9/v.mp4"));
        // Playing a one-item playlist makes the app report trackPlayback to the page. The test
        // expects provider tube for this page, channelName taken from cid, and withDongle false
        // since no device is connected.
        page.call("playlist", new JSONObject().put("playlist", new JSONArray().put(item)).toString());
        JSONObject playback = new JSONObject(page.sent("trackPlayback").get(0).getString("data"));
        assertEquals("tube", playback.getString("contentProvider"));
        assertEquals("101", playback.getString("channelName"));
        assertFalse(playback.getBoolean("withDongle"));

        page.activity.findViewById(R.id.mini_control_play_stop).performClick();
        List<JSONObject> track = page.sent("track");
        // The last track message is checked, because earlier ones may come before the stop.
        JSONObject stop = new JSONObject(track.get(track.size() - 1).getString("data"));
        assertEquals("playback", stop.getString("category"));
        assertEquals("stop", stop.getString("action"));
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The \A delimiter makes the whole body a single token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void channelCacheServesFromItsFileAgainAndAnswers404ForAnUnknownUrl() throws Exception {
        open(service);
        // The cache server's address reaches the page as AM_INTERNAL_SERVER_URL in the injected
        // script.
        Matcher cache = Pattern.compile("AM_INTERNAL_SERVER_URL=\"([^\"]+)\"").matcher(page.shadow().getLastEvaluatedJavascript());
        assertTrue(cache.find());
        String base = cache.group(1) + "/?url=";
        String version = base + URLEncoder.encode(service.url + "/static/version.js", "UTF-8");
        String body = get(version);
        // An unknown url fails at the service, so cachedFile() returns null and the cache answers
        // 404, for which URL.openStream() throws FileNotFoundException.
        try {
            get(base + URLEncoder.encode(service.url + "/no/such/file", "UTF-8"));
            fail("an unknown url is answered");
        } catch (FileNotFoundException notFound) {
            // 404
        }
        // With the service stopped, the same body can come only from the file cached by the first
        // get.
        service.after();
        assertEquals(body, get(version));
    }
}
