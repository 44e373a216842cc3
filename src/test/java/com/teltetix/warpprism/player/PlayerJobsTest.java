/*
 * Drives the player screen through Robolectric. The page sends a playlist over its bridge, and the
 * test clicks the real controls as a user would. Each step is checked against the shadow
 * MediaPlayer's data source and state, the saved PlayerPreferences, the getMedia requests the page
 * receives, and the service start and stop intents the application recorded. Each helper ends with
 * Page.idle, so work the activity posts runs before the next assertion.
 */
package com.teltetix.warpprism.player;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teltetix.ezchannel.R;
import com.teltetix.warpprism.Page;
import com.teltetix.warpprism.activities.PageTestBase;
import com.teltetix.warpprism.playlist.PlaylistItem;
import com.teltetix.warpprism.prefs.PlayerPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-5 of the player: playlist from the page, the controls, repeat/shuffle, quality, getMedia. */
public class PlayerJobsTest extends PageTestBase {
    /** The local player's MediaPlayer (the activity makes it). */
    private ShadowMediaPlayer mediaPlayer;

    /**
     * The create listener must be set before open(service), because the activity makes its
     * MediaPlayer while opening. The listener reassigns the field every time a player is created,
     * so the field always refers to the newest one.
     */
    @Before
    public void openScreen() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayer = shadow);
        open(service);
    }

    private static String src(String name) {
        return media("http://127.0.0.1/media/" + name + ".mp4");
    }

    /** An item as the page lists it, with or without its src. */
    private static JSONObject item(String name, boolean withSrc) throws Exception {
        // The page URL differs per name, and the getMedia and report tests assert it, so they can
        // tell which item a request was for.
        JSONObject item = new JSONObject().put("title", "Title " + name).put("page", "http://127.0.0.1/page/" + name);
        return withSrc ? item.put("src", src(name)) : item;
    }

    /** The page sends a playlist, as its `playlist` bridge message. */
    private void playlist(int startIndex, JSONObject... items) throws Exception {
        // An empty responseData means the bridge accepted the playlist. Page.idle then runs the
        // playback start that the activity posted.
        JSONObject reply = page.call("playlist", new JSONObject().put("start_index", startIndex)
                .put("playlist", new JSONArray(Arrays.asList(items))).toString());
        assertEquals("", reply.getString("responseData"));
        Page.idle();
    }

    private void assertPlaying(String name) {
        Page.idle();
        // DataSource.toDataSource builds the same key the shadow recorded in setDataSource, so
        // this compares URLs.
        assertEquals(DataSource.toDataSource(src(name)), mediaPlayer.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, mediaPlayer.getState());
    }

    /** Clicks a view the user can see and use. */
    private void click(int id) {
        View view = page.activity.findViewById(id);
        // This assertion fails the test instead of quietly clicking a hidden or disabled control,
        // so only what a user could press gets pressed.
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
        Page.idle();
    }

    private String text(int id) {
        return ((TextView) page.activity.findViewById(id)).getText().toString();
    }

    @Test
    public void playlistFromPagePlaysStartItemAndRunsService() throws Exception {
        // Start index 1 selects the second entry, so b plays and its title is shown in the mini
        // bar.
        playlist(1, item("a", true), item("b", true), item("c", true));
        assertPlaying("b");
        assertEquals("Title b", text(R.id.mini_media_text));
        // The next started service must be the player service, and resolveService being non-null
        // shows that the package manager knows it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(EzMediaPlayerService.class.getName(), started.getComponent().getClassName());
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveService(started, 0));
        // Robolectric only records startService, so the test builds the service from the same
        // intent and delivers onStartCommand itself. After that the service holds a wake lock.
        Robolectric.buildService(EzMediaPlayerService.class, started).create().startCommand(0, 1);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void playPauseNextPreviousFromFullAndMiniControlsThenStop() throws Exception {
        playlist(0, item("a", true), item("b", true), item("c", true));
        // Runs the same script twice: first with the full-player controls, then with the mini-bar
        // controls. Each row lists toggle, next, previous and then a control that leaves that
        // mode. The first row ends with exit-fullscreen, so a is still playing when the mini round
        // starts. The second row ends with stop, which closes the player.
        for (int[] ids : new int[][]{
                {R.id.media_player_play_toggle, R.id.media_player_play_next, R.id.media_player_play_previous, R.id.control_top_exit_fullscreen},
                {R.id.mini_play_toggle, R.id.mini_play_next, R.id.mini_play_previous, R.id.mini_control_play_stop}}) {
            assertPlaying("a");
            click(ids[0]);
            assertEquals(ShadowMediaPlayer.State.PAUSED, mediaPlayer.getState());
            click(ids[0]);
            assertPlaying("a");
            click(ids[1]);
            assertPlaying("b");
            assertEquals("Title b", text(R.id.mini_media_text));
            click(ids[2]);
            assertPlaying("a");
            click(ids[3]);
            // Moves the main looper's clock on by one second, so delayed posts run before the next
            // round or before assertClosed.
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        }
        assertClosed();

        // A fresh playlist after closing reopens the player. Start index 2 plays the last item,
        // and the full player's stop must close it in the same way.
        playlist(2, item("a", true), item("b", true), item("c", true));
        assertPlaying("c");
        click(R.id.media_player_play_stop);
        assertClosed();
    }

    /**
     * Closed means three things: the player is reset to IDLE, the media_player view is GONE, and a
     * service stop was recorded. getNextStoppedService consumes that entry, so each close needs
     * its own stop.
     */
    private void assertClosed() {
        assertEquals(ShadowMediaPlayer.State.IDLE, mediaPlayer.getState());
        assertEquals(View.GONE, page.activity.findViewById(R.id.media_player).getVisibility());
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(EzMediaPlayerService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void repeatAndShuffleSaveAndSwitchTheOrder() throws Exception {
        playlist(1, item("a", true), item("b", true));
        // The shuffle and repeat buttons are opened through the more menu first.
        click(R.id.control_top_more);
        // With neither mode saved, next on b (the last item) leaves b playing, so the default
        // order does not wrap.
        click(R.id.media_player_play_next);
        assertPlaying("b");
        click(R.id.media_player_shuffle);
        assertTrue(PlayerPreferences.isShuffle(page.activity));
        // With shuffle on and only two items, the only other item is a.
        click(R.id.media_player_play_next);
        assertPlaying("a");
        click(R.id.media_player_shuffle);
        click(R.id.media_player_repeat);
        assertTrue(PlayerPreferences.isRepeat(page.activity) && !PlayerPreferences.isShuffle(page.activity));
        // With repeat on, previous from the first item wraps to b, and next from the last item
        // wraps back to a.
        click(R.id.media_player_play_previous);
        assertPlaying("b");
        click(R.id.media_player_play_next);
        assertPlaying("a");
    }

    @Test
    public void qualitySavesAndReloadsItemAtItsPosition() throws Exception {
        playlist(0, item("a", true));
        // Lets a play for two simulated seconds, so its position is at least 2000 ms when the
        // quality changes.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        click(R.id.control_top_more);
        // Toggling quality saves low quality and asks the page again, through getMedia, for the
        // current item's page with quality "lq".
        click(R.id.media_player_quality);
        assertTrue(PlayerPreferences.isLowQuality(page.activity));
        JSONObject getMedia = last(page.sent("getMedia"));
        JSONObject asked = new JSONObject(getMedia.getString("data"));
        assertEquals("lq", asked.getString("quality"));
        assertEquals("http://127.0.0.1/page/a", asked.getString("page"));
        // Answers that request. The replacement plays from the old position, and a position of at
        // least 2000 ms shows it resumed rather than restarted.
        page.reply(getMedia, "{\"playlist\":[" + item("a-lq", true) + "]}");
        assertPlaying("a-lq");
        assertTrue(mediaPlayer.getCurrentPositionRaw() >= 2000);

        // The second toggle switches back, and the new request asks for "hq".
        click(R.id.media_player_quality);
        assertFalse(PlayerPreferences.isLowQuality(page.activity));
        assertEquals("hq", new JSONObject(last(page.sent("getMedia")).getString("data")).getString("quality"));
    }

    /**
     * Assumes the list is not empty; an empty list makes get(-1) throw.
     */
    private static JSONObject last(List<JSONObject> list) {
        return list.get(list.size() - 1);
    }

    @Test
    public void itemWithoutSrcResolvesThroughGetMedia() throws Exception {
        // b and c have no src, so reaching b sends a getMedia request. The reply of two items
        // expands b into b1 and b2. The list then holds a, b1, b2 and c, which is four rows with
        // b2 at index 2.
        playlist(0, item("a", true), item("b", false), item("c", false));
        click(R.id.media_player_play_next);
        page.reply(last(page.sent("getMedia")), "{\"playlist\":[" + item("b1", true) + "," + item("b2", true) + "]}");
        assertPlaying("b1");
        ListView list = (ListView) page.activity.findViewById(R.id.media_list);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Title b2", ((PlaylistItem) list.getAdapter().getItem(2)).getTitle());
        click(R.id.media_player_play_next);
        assertPlaying("b2");
        // Next after b2 reaches c, which also has no src, so a new request names c's page.
        click(R.id.media_player_play_next);
        JSONObject getMedia = last(page.sent("getMedia"));
        assertEquals("http://127.0.0.1/page/c", new JSONObject(getMedia.getString("data")).getString("page"));
        page.reply(getMedia, "{\"playlist\":[" + item("c", true) + "]}");
        assertPlaying("c");
    }

    @Test
    public void getMediaErrorShowsDialogAndSendsReport() throws Exception {
        String error = "{\"error\":{\"errorCode\":\"404\",\"description\":\"gone\"}}";
        // The start item x has no src, so the first getMedia request is for x, and an error reply
        // to it opens the dialog.
        playlist(0, item("x", false), item("a", true), item("z", false));
        page.reply(last(page.sent("getMedia")), error);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button moves on to the next item, a.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertPlaying("a");
        // The report reaches the test service asynchronously, so waitFor polls its state until
        // exactly one report names x's page.
        Page.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                JSONArray reports = new JSONObject(service.state()).getJSONArray("reports");
                return reports.length() == 1 && new JSONObject(reports.getJSONObject(0).getString("body"))
                        .getString("page").equals("http://127.0.0.1/page/x");
            }
        });

        // Next from a reaches z, which is last and also has no src. Its error dialog shows no
        // positive button, and the negative one closes the player.
        click(R.id.media_player_play_next);
        page.reply(last(page.sent("getMedia")), error);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Page.idle();
        assertEquals(View.GONE, page.activity.findViewById(R.id.media_player).getVisibility());
    }

    /** playSource sets no playlist, so the dialog offers only Exit. */
    @Test
    public void aSourceThePlayerCannotOpenShowsTheErrorDialogWithoutAPlaylist() {
        // This URL never went through media(), unlike the playlist sources, so the player cannot
        // open it.
        EzMediaPlayerManager.getInstance().playUrl("http://127.0.0.1/media/missing.mp4", 0);
        Page.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        // Besides showing the dialog, the failure must also clear the loading state.
        assertFalse(EzMediaPlayerManager.getInstance().isLoading());
    }
}
