/*
 * Tests the app's calls to the channel service: the add-to-channel screen, error reports, and the
 * listeners of EzChannelApiManager. Each test first opens the main screen and plays one clip, so
 * the add-to-channel button has an item to file. signIn passes a token through the page bridge, as
 * the page's script does. The service's state() JSON shows what it stored, and the helpers wait
 * through Page.waitFor until the channel list is filled or a screen is finishing.
 */
package com.teltetix.warpprism.ezchannel;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.teltetix.ezchannel.R;
import com.teltetix.warpprism.Page;
import com.teltetix.warpprism.activities.EzAddToChannelActivity;
import com.teltetix.warpprism.activities.ScreensTestBase;
import com.teltetix.warpprism.listener.ChannelListener;
import com.teltetix.warpprism.model.Channel;
import com.teltetix.warpprism.model.Media;
import com.teltetix.warpprism.playlist.JsonPlaylistItem;
import com.teltetix.warpprism.report.DefaultReportBuilder;
import com.teltetix.warpprism.report.EzReportManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From the app to the channel-service stand-in: adding the played item to a channel, error reports. */
public class ChannelServiceJobsTest extends ScreensTestBase {
    /**
     * Page url of the played clip; its stream is this url plus .mp4, and the record the service
     * stores must hold the page url.
     */
    private static final String CLIP = "http://127.0.0.1/clip";

    @Before
    public void openAndPlay() throws Exception {
        open(service);
        playItem("Clip", CLIP, CLIP + ".mp4");
    }

    @Test
    public void addToChannelListsTheUsersChannelsAndFilesTheItemInTheTappedOne() throws Exception {
        // The token is sent before the screen opens, because the screen lists the channels for
        // that token.
        signIn("alice-token-0001");
        EzAddToChannelActivity screen = openAddToChannel();
        RecyclerView channels = channels(screen);
        // Each row reads as name and count; the service starts with two channels for this token.
        assertEquals(Arrays.asList("Favourites, Videos: 2", "Watch later, Videos: 0"), rows(channels));
        // Going to the background and coming back must leave the list shown.
        pauseAndResume(screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // An alpha of 0 means the progress view has faded out.
        assertEquals(0f, screen.findViewById(R.id.add_to_channel_progress).getAlpha(), 0f);  // the list shows

        // Row 1 is Watch later; the toast names both the clip and the channel.
        tap(channels, 1);
        assertEquals("Added Clip to Watch later.", ShadowToast.getTextOfLatestToast());
        JSONObject state = new JSONObject(service.state());
        JSONObject record = state.getJSONArray("records").getJSONObject(0);
        assertEquals("Clip", record.getString("name"));
        assertEquals(CLIP, record.getString("url"));
        JSONObject move = state.getJSONArray("moves").getJSONObject(0);
        // The move files the new record, by its id, into channel 102, the channel that row 1 was
        // tapped on.
        assertEquals("102", move.getString("cid"));
        assertEquals(record.getString("id"), move.getString("mid"));
        // A freshly opened screen shows Watch later's count gone up from 0 to 1.
        assertEquals("Watch later, Videos: 1", rows(channels(openAddToChannel())).get(1));
    }

    @Test
    public void addToChannelShowsTheServersErrorCodeAndFailsToListWithoutToken() throws Exception {
        signIn("alice-token-0001");
        RecyclerView channels = channels(openAddToChannel());
        // The list was loaded with a good token; changing the token before the tap makes the
        // server refuse the add, and its 401 shows in the toast.
        signIn("unknown-token");
        tap(channels, 0);
        assertEquals("Could not add the video (error 401).", ShadowToast.getTextOfLatestToast());

        // Sign-out carries no data and no callback id, and it leaves the manager without a token.
        page.bridge().sendMessageFromJs("onUserSignOut", null, null);
        EzAddToChannelActivity activity = openAddToChannel();
        // When loading fails, no adapter is ever set.
        assertNull(((RecyclerView) activity.findViewById(R.id.add_to_channel_recyclerview)).getAdapter());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("EzAddToChannelActivity");
        // The last log line for this tag carries the reason for the failure.
        assertEquals("channelsDidGetFailed for reason: access token is null. Please initialize manager with valid arguments!",
                logs.get(logs.size() - 1).msg);
        assertEquals("access token is null. Please initialize manager with valid arguments!", ShadowToast.getTextOfLatestToast());
        // After showing the error, the screen closes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addToChannelFailsWhenTheServiceIsGoneAfterListing() throws Exception {
        signIn("alice-token-0001");
        RecyclerView channels = channels(openAddToChannel());
        // The service is shut down after the list has loaded, so the add finds nothing to answer
        // it; the toast reports 1005.
        service.after();
        tap(channels, 0);
        assertEquals("Could not add the video (error 1005).", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void errorReportIsStoredOnlyWithValidSignatureBeforeItsTimePasses() throws Exception {
        EzReportManager reports = EzReportManager.getInstance();
        JsonPlaylistItem item = new JsonPlaylistItem(new JSONObject().put("page", CLIP).put("src", CLIP + ".mp4"));
        String key = page.activity.getString(R.string.app_error_report_key);
        // The first report is signed with the wrong secret, so the service must not store it.
        reports.setCredentials(key, "not-the-secret");
        reports.sendReport(page.activity, item, "wrong-signature", "gone", "1.0.0");
        reports.setCredentials(key, page.activity.getString(R.string.app_error_report_secret));
        // Sent straight through send with -60, which places the report's time in the past, so the
        // service does not store it.
        reports.send(service.url, new DefaultReportBuilder(page.activity).setPage(CLIP).setErrorCode("expired").build(), -60);
        // Only this report has both the right secret and a time still to come; the accented
        // description checks that the text survives encoding.
        reports.sendReport(page.activity, item, "valid", "vidéo supprimée", "1.0.0");
        // reports go out one after another: once the last is stored, the others were answered
        JSONArray[] stored = new JSONArray[1];
        // The assignment inside the lambda keeps the array from the last poll for the asserts
        // below.
        Page.waitFor(() -> (stored[0] = new JSONObject(service.state()).getJSONArray("reports")).length() > 0);
        // Exactly one report is stored, so both earlier ones were refused.
        assertEquals(1, stored[0].length());
        JSONObject body = new JSONObject(stored[0].getJSONObject(0).getString("body"));
        assertEquals("valid", body.getJSONObject("metadata").getJSONObject("error").getString("errorCode"));
        assertEquals("vidéo supprimée", body.getJSONObject("metadata").getJSONObject("error").getString("description"));
    }

    @Test
    public void aScreenLeavingWhileChannelsArriveLeavesTheOthersTheirCall() throws Exception {
        signIn("alice-token-0001");
        EzChannelApiManager api = EzChannelApiManager.getInstance();
        // leaving blocks inside its callback until its latch opens; staying has no latch and
        // returns at once.
        Loads leaving = new Loads(new CountDownLatch(1)), staying = new Loads(null);
        api.addListener(leaving);
        api.addListener(staying);
        // The channels are delivered off the main thread: while leaving's callback blocks, the
        // test keeps running.
        api.fetchCollection(1, 25);
        // leaving now has its channels but is held inside the call, so staying has not been told
        // yet.
        Page.waitFor(() -> leaving.channels != null);
        // on the main thread, as the screen's onDestroy does, while the others are still to be told
        api.removeListener(leaving);
        // Opening the latch lets the delivery go on to the listener that is left.
        leaving.go.countDown();
        Page.waitFor(() -> staying.channels != null);
        api.removeListener(staying);
        // The service lists two channels for this token.
        assertEquals(2, staying.channels.size());
    }

    /** Keeps the channels it is given; with a latch, waits in the call until the latch opens. */
    private static class Loads implements ChannelListener {
        /**
         * Null for a listener that returns from its callback at once.
         */
        final CountDownLatch go;
        /**
         * volatile because the delivery thread writes it while the test thread polls it.
         */
        volatile List<Channel> channels;

        Loads(CountDownLatch go) {
            this.go = go;
        }

        public void onChannelsLoaded(List<Channel> channels) {
            this.channels = channels;
            try {
                if (go != null) go.await();
            } catch (InterruptedException e) {
                // The interrupt flag is set again so that the calling thread can still see it.
                Thread.currentThread().interrupt();
            }
        }

        /**
         * Only channel loading matters to these tests; the other callbacks do nothing.
         */
        public void onMediaAddFailed(int errorCode) {
        }

        public void onMediaAdded(Media media, Channel channel) {
        }

        public void onError(String error) {
        }
    }

    private void signIn(String token) throws Exception {
        // The token goes in the message data as accessToken, with no callback id, because no reply
        // is read.
        page.bridge().sendMessageFromJs("onUserSignIn", new JSONObject().put("accessToken", token).toString(), null);
    }

    /** Opens the channel list as the player's add-to-channel button does. */
    private EzAddToChannelActivity openAddToChannel() {
        page.activity.findViewById(R.id.media_control_add_to_channel).performClick();
        return openStarted(EzAddToChannelActivity.class);
    }

    /** The list, once the channels have come in. */
    private static RecyclerView channels(EzAddToChannelActivity activity) throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.add_to_channel_recyclerview);
        // Filled once the adapter is set and every item has a laid-out row, so rows can read them
        // all.
        Page.waitFor(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getItemCount());
        return list;
    }

    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Reads laid-out children, so it sees only the rows that are on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.add_to_channel_name)).getText() + ", "
                    + ((TextView) row.findViewById(R.id.add_to_channel_count)).getText());
        }
        return rows;
    }

    /** Taps a channel and waits until the screen has answered and closed. */
    private static void tap(RecyclerView list, int position) throws Exception {
        // The click goes to the card view inside the row, which is where the screen listens.
        list.getChildAt(position).findViewById(R.id.add_to_channel_cardview).performClick();
        // The list's context is the add-to-channel screen itself, so its finishing can be awaited.
        Activity activity = (Activity) list.getContext();
        Page.waitFor(activity::isFinishing);
    }
}
