/*
 * Checks, one handler at a time, that a page call on the bridge reaches the part of the app it
 * names: app info and settings, the connected device, the playlist and up-next queue in the shared
 * EzMediaPlayerManager, the getMedia round trip, sharing, the access token in EzChannelApiManager,
 * ads, and the settings screen. Each test opens the main screen with open(service). It then either
 * awaits a reply through page.call(), or sends directly with sendMessageFromJs() when the handler
 * answers by asking the page or by starting an activity.
 */
package com.teltetix.warpprism.activities;

import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import com.teltetix.androidkit.ezcast.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.warpprism.ezchannel.EzChannelApiManager;
import com.teltetix.warpprism.player.EzMediaPlayerManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import static com.teltetix.warpprism.Page.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The handlers the page calls on the bridge reach the part of the app they name. */
public class BridgeHandlersTest extends PageTestBase {
    /**
     * The player is a singleton, so the url it reports is whatever the bridge handlers last set.
     */
    private final EzMediaPlayerManager player = EzMediaPlayerManager.getInstance();

    private static String item(String title, String src) throws Exception {
        // Builds one item's JSON text: the title, a page url made from the title, and a src built
        // by media().
        return new JSONObject().put("title", title).put("page", "https://www.tube.example/" + title).put("src", media(src)).toString();
    }

    @Test
    public void getAppInfoAnswersTheAppAndItsSettings() throws Exception {
        // Set before open() so the app reads the setting at startup; the reply returns it as
        // audioMode.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_music_mode", true).commit();
        open(service);
        // responseData is itself JSON text, so it is parsed a second time here.
        JSONObject info = new JSONObject(page.call("getAppInfo", null).getString("responseData"));
        assertEquals("android", info.getString("os"));
        assertEquals(Build.VERSION.RELEASE, info.getString("osVersion"));
        assertEquals("1.0", info.getString("appVersion"));
        assertEquals("1", info.getString("protocolVersion"));
        assertEquals("1.0.0", info.getString("aiurVersion"));
        assertEquals(Locale.getDefault().toString(), info.getString("locale"));
        assertEquals(Locale.getDefault().getLanguage(), info.getString("language"));
        assertEquals("com.teltetix.ezchannel", info.getString("appId"));
        assertTrue(info.getBoolean("audioMode"));
    }

    @Test
    public void getConnectedDeviceAnswersTheDeviceSwitchedTo() throws Exception {
        open(service);
        // With no device switched to yet, the reply's type field reads "null".
        assertEquals("null", page.call("getConnectedDevice", null).getString("type"));
        Map<String, String> parameters = new HashMap<>();
        parameters.put("deviceid", "box-1");
        player.switchDevice(new PigeonDeviceInfo("Box", InetAddress.getLoopbackAddress(), parameters));
        // The app sends the page onConnectToDevice once the switch is done, so waiting for that
        // message keeps the next call from racing it.
        waitFor(() -> !page.sent("onConnectToDevice").isEmpty());
        JSONObject device = new JSONObject(page.call("getConnectedDevice", null).getString("responseData"));
        // The id comes from the deviceid parameter and the name from the constructor's first
        // argument.
        assertEquals("box-1", device.getString("id"));
        assertEquals("Box", device.getString("name"));
    }

    @Test
    public void playlistPlaysItsStartItemAndAddedItemsJoinIt() throws Exception {
        open(service);
        String a = "http://127.0.0.1:9/a.mp4", b = "http://127.0.0.1:9/b.mp4", c = "http://127.0.0.1:9/c.mp4";
        // start_index counts from 0, so 1 picks the second item, a.
        JSONObject playlist = new JSONObject().put("start_index", 1)
                .put("playlist", new JSONArray().put(new JSONObject(item("x", "http://127.0.0.1:9/x.mp4"))).put(new JSONObject(item("a", a))));
        assertEquals("", page.call("playlist", playlist.toString()).getString("responseData"));
        assertEquals(a, player.getCurrentUrl());

        // addItemToUpNext appends c at the end, and addItemAsNext then puts b right after the
        // playing item, so the next two items are b and then c.
        assertEquals("null", page.call("addItemToUpNext", item("c", c)).getString("type"));
        assertEquals("null", page.call("addItemAsNext", item("b", b)).getString("type"));
        player.playNext();
        assertEquals(b, player.getCurrentUrl());
        player.playNext();
        assertEquals(c, player.getCurrentUrl());
    }

    @Test
    public void onplayAsksThePageForTheMediaAndPlaysIt() throws Exception {
        open(service);
        // Sent without waiting for a reply, because the handler answers by asking the page for
        // getMedia. That message is expected to be recorded already when this returns, since the
        // next line reads it at once.
        page.bridge().sendMessageFromJs("onplay", "{\"page\":\"https://www.tube.example/v\"}", "onplay_1");
        JSONObject getMedia = page.sent("getMedia").get(0);
        assertEquals("https://www.tube.example/v", new JSONObject(getMedia.getString("data")).getString("page"));
        String src = "http://127.0.0.1:9/v.mp4";
        // Answering getMedia with a one-item playlist makes the player start that item.
        page.reply(getMedia, new JSONObject().put("playlist", new JSONArray().put(new JSONObject(item("v", src)))).toString());
        assertEquals(src, player.getCurrentUrl());
    }

    @Test
    public void shareVideoLinkOpensTheShareChooser() throws Exception {
        open(service);
        page.bridge().sendMessageFromJs("shareVideoLink",
                "{\"sharingUrl\":\"http://s.example/1\",\"title\":\"T\",\"originalUrl\":\"https://www.tube.example/1\"}", "share_1");
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, whose text is the sharingUrl rather than the
        // originalUrl.
        assertEquals("http://s.example/1", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void signInAndOutSetAndClearTheServiceToken() throws Exception {
        open(service);
        // The manager is a singleton that keeps its token across tests, so the token is cleared
        // here first.
        EzChannelApiManager.getInstance().clearAccessToken();
        page.bridge().sendMessageFromJs("onUserSignIn", "{\"accessToken\":\"alice-token-0001\"}", "in_1");
        assertTrue(EzChannelApiManager.getInstance().hasAccessToken());
        page.bridge().sendMessageFromJs("onUserSignOut", "{}", "out_1");
        assertFalse(EzChannelApiManager.getInstance().hasAccessToken());
    }

    @Test
    public void adClickOpensTheAdAndShowAppSettingsTheSettings() throws Exception {
        open(service);
        // The ad url opens in an ACTION_VIEW intent, and the page's reply carries no data.
        assertEquals("null", page.call("onUserClickAd", "{\"url\":\"http://ads.example/1\"}").getString("type"));
        Intent ad = started();
        assertEquals(Intent.ACTION_VIEW, ad.getAction());
        assertEquals("http://ads.example/1", ad.getDataString());

        page.bridge().sendMessageFromJs("showAppSettings", null, "settings_1");
        assertEquals(SettingsActivity.class.getName(), started().getComponent().getClassName());
    }
}
