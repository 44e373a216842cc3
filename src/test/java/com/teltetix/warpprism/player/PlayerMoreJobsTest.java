/*
 * Covers the rest of the player screen. Each test starts signed out, with a two-item playlist from
 * the page playing A. The tests tap playlist rows, share, add to channel, wait for history
 * reports, drag the player and press back. Results are read from the shadow MediaPlayer, started
 * intents, bridge messages sent to the page and the test service's state. idle moves the main
 * looper's fake clock, and touch builds MotionEvents in the player view's own coordinates.
 */
package com.teltetix.warpprism.player;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teltetix.ezchannel.R;
import com.teltetix.warpprism.Page;
import com.teltetix.warpprism.activities.EzAddToChannelActivity;
import com.teltetix.warpprism.activities.PageTestBase;
import com.teltetix.warpprism.playlist.PlaylistItem;
import com.teltetix.warpprism.playlist.PlaylistManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6-10 of the player, with a two-item playlist from the page playing item A. */
public class PlayerMoreJobsTest extends PageTestBase {
    /**
     * One shared manager from getInstance; the tests read its full/mini and playing state.
     */
    private final EzMediaPlayerManager player = EzMediaPlayerManager.getInstance();
    private ShadowMediaPlayer media;

    /** A playlist item with page and image, and a src the local player can play. */
    private static String item(String name) {
        return "{\"title\":\"Clip " + name + "\",\"src\":\"" + media(src(name)) + "\",\"page\":\"http://127.0.0.1/page/" + name
                + "\",\"image\":\"http://127.0.0.1/" + name + ".png\"}";
    }

    private static String src(String name) {
        return "http://127.0.0.1/" + name + ".mp4";
    }

    @Before
    public void playPlaylist() throws Exception {
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> media = shadow);
        // Signing out first leaves no access token, so add-to-channel stays hidden and no history
        // is sent until signIn.
        open(service).bridge().sendMessageFromJs("onUserSignOut", "{}", "signout");
        page.call("playlist", "{\"start_index\":0,\"playlist\":[" + item("A") + "," + item("B") + "]}");
        // After one second of looper time A must be loaded, so every test starts from the same
        // state.
        idle(1);
        assertEquals(DataSource.toDataSource(src("A")), media.getDataSource());
    }

    @Test
    public void tappingAPlaylistRowPlaysThatItem() {
        ListView list = view(R.id.media_list);
        // Passes the row view the adapter builds for position 1, as a tap on B's row would.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        idle(1);
        assertEquals(DataSource.toDataSource(src("B")), media.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, media.getState());
        assertEquals("Clip B", ((TextView) view(R.id.mini_media_text)).getText().toString());
    }

    @Test
    public void theListLeftWithoutAPlaylistScrollsNowhere() throws Exception {
        // The view is given a one-item playlist and then null. scrollToPlaying must then do
        // nothing, and the test passes as long as nothing throws while the looper runs for a
        // second.
        PlaylistView list = new PlaylistView(page.activity);
        list.setPlaylist(new PlaylistManager(page.activity, new JSONObject("{\"playlist\":[{\"title\":\"A\"}]}")));
        list.setPlaylist(null);
        list.scrollToPlaying(false);
        idle(1);
    }

    @Test
    public void shareOpensTheChooserWithTheShortLinkOrTheLongOneWhenShorteningFails() throws Exception {
        // The long link carries the current item's page and image as encoded query parameters. It
        // is what shortenUrl receives.
        String longUrl = "https://www.streamhub.example/share/clip-a?url=http%3A%2F%2F127.0.0.1%2Fpage%2FA"
                + "&image=http%3A%2F%2F127.0.0.1%2FA.png";
        view(R.id.media_player_share).performClick();
        JSONObject ask = page.sent("shortenUrl").get(0);
        assertEquals(longUrl, ask.getString("data"));
        // A reply with shortUrl puts the short link into the chooser.
        page.reply(ask, "{\"shortUrl\":\"https://s.example/a\"}");
        assertEquals("https://s.example/a", sharedText());

        view(R.id.media_player_share).performClick();
        // The second click sends a second shortenUrl request, at index 1. An error reply makes the
        // share fall back to the long link.
        page.reply(page.sent("shortenUrl").get(1), "{\"error\":\"quota\"}");
        assertEquals(longUrl, sharedText());
    }

    private String sharedText() {
        // started() gives the next started activity. The chooser wraps the share intent under
        // EXTRA_INTENT, and the link is that intent's EXTRA_TEXT.
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void addToChannelShowsOnlyWithATokenAndOpensWithTheCurrentItem() {
        View add = view(R.id.media_control_add_to_channel);
        assertEquals(View.GONE, add.getVisibility());

        signIn();
        // Collapse to the mini bar, then tap the player: a down and an up at the same y, 50 ms
        // apart. That expands it again, and now that the user is signed in, the button shows.
        view(R.id.control_top_exit_fullscreen).performClick();
        idle(1);
        touch(MotionEvent.ACTION_DOWN, 10, 0);
        touch(MotionEvent.ACTION_UP, 10, 50);
        idle(1);
        assertTrue(player.isFullPlayer());
        assertEquals(View.VISIBLE, add.getVisibility());

        add.performClick();
        Intent intent = started();
        assertEquals(EzAddToChannelActivity.class.getName(), intent.getComponent().getClassName());
        // The current item travels serialized under "playable".
        assertEquals("Clip A", ((PlaylistItem) intent.getSerializableExtra("playable")).getTitle());
    }

    /** HISTORY_VALID_DURATION (10000) is compared with the play time in milliseconds. */
    @Test
    public void historyIsSentOnceAfterTheValidDurationOfPlay() throws Exception {
        signIn();
        // Five seconds of play is under the valid duration, and the half-second sleep gives an
        // asynchronous send the time to appear, so zero means none was sent.
        playFor(5);
        Thread.sleep(500);
        assertEquals(0, histories().length());

        // Six more seconds bring the total to eleven, which sends exactly one history. Another
        // five seconds must not send a second one.
        playFor(6);
        Page.waitFor(() -> histories().length() == 1);
        assertEquals("http://127.0.0.1/page/A", histories().getJSONObject(0).getString("page"));
        playFor(5);
        Thread.sleep(500);
        assertEquals(1, histories().length());
    }

    @Test
    public void playerExpandsCollapsesAndFollowsADragThenSnaps() {
        View uni = view(R.id.media_uni_player);
        // The full player sits at y 0. The mini position leaves only the mini control visible at
        // the bottom of channel_layout.
        assertEquals(0, uni.getY(), 0);
        view(R.id.control_top_exit_fullscreen).performClick();
        idle(1);
        assertFalse(player.isFullPlayer());
        float miniY = view(R.id.channel_layout).getHeight() - view(R.id.mini_control_view).getHeight();
        assertEquals(miniY, uni.getY(), 0);

        // Moving from y 10 to -190 shifts the view by -200, so it follows the finger. The release
        // 1000 ms after the down then snaps it to full.
        drag(10, -190);
        assertEquals(miniY - 200, uni.getY(), 0);
        touch(MotionEvent.ACTION_UP, -190, 1000);
        idle(1);
        assertTrue(player.isFullPlayer());
        assertEquals(0, uni.getY(), 0);

        // A +300 drag from the full position leaves the view at 300, and the release snaps it back
        // to the mini position.
        drag(10, 310);
        assertEquals(300, uni.getY(), 0);
        touch(MotionEvent.ACTION_UP, 310, 1000);
        idle(1);
        assertFalse(player.isFullPlayer());
        assertEquals(miniY, uni.getY(), 0);

        touch(MotionEvent.ACTION_DOWN, 10, 0);
        touch(MotionEvent.ACTION_UP, 10, 50);
        idle(1);
        assertTrue(player.isFullPlayer());
    }

    @Test
    public void backClosesTheMoreMenuThenTheFullPlayerThenGoesBackInThePage() {
        // Letting the page go back shows that the first two presses are taken by the player: the
        // first closes the more menu, the second collapses the full player. Only the third calls
        // goBack, and playback keeps running through all three.
        page.shadow().setCanGoBack(true);
        view(R.id.control_top_more).performClick();
        idle(1);
        assertEquals(View.VISIBLE, view(R.id.media_player_menu_more).getVisibility());

        page.activity.onBackPressed();
        idle(1);
        assertEquals(View.GONE, view(R.id.media_player_menu_more).getVisibility());
        assertTrue(player.isFullPlayer());

        page.activity.onBackPressed();
        idle(1);
        assertFalse(player.isFullPlayer());
        assertEquals(0, page.shadow().getGoBackInvocations());

        page.activity.onBackPressed();
        assertEquals(1, page.shadow().getGoBackInvocations());
        assertTrue(player.isPlaying());
    }

    private <T extends View> T view(int id) {
        // The generic return lets callers assign the view to any View type without a cast.
        return page.activity.findViewById(id);
    }

    private static void idle(int seconds) {
        // Advances the looper's fake clock and runs whatever falls due, without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void signIn() {
        // The token from this message is what shows add-to-channel and lets histories be sent.
        page.bridge().sendMessageFromJs("onUserSignIn", "{\"accessToken\":\"alice-token-0001\"}", "signin");
    }

    /** Plays on for the given seconds, until a progress tick has shown the new time. */
    private void playFor(int seconds) throws Exception {
        final TextView elapsed = view(R.id.time_elapsed_view);
        // Read before idling, so that waitFor can see the text change that a progress tick makes
        // once the clock has moved.
        final String before = elapsed.getText().toString();
        idle(seconds);
        Page.waitFor(() -> !before.equals(elapsed.getText().toString()));
    }

    private JSONArray histories() throws Exception {
        return new JSONObject(service.state()).getJSONArray("histories");
    }

    /** A finger down on the player at y, moved to toY (both in the player's own coordinates). */
    private void drag(float y, float toY) {
        touch(MotionEvent.ACTION_DOWN, y, 0);
        touch(MotionEvent.ACTION_MOVE, toY, 50);
        idle(1);
    }

    private void touch(int action, float y, long after) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time differ by `after`, which makes the gesture slow or quick. x is
        // fixed at 100, and y is in the player's own coordinates because the event goes straight
        // to that view.
        view(R.id.media_uni_player).dispatchTouchEvent(MotionEvent.obtain(now, now + after, action, 100, y, 0));
    }
}
