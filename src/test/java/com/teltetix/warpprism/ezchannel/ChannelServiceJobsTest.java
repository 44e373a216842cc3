package com.teltetix.warpprism.ezchannel;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.teltetix.ezchannel.R;
import com.teltetix.warpprism.Page;
import com.teltetix.warpprism.activities.EzAddToChannelActivity;
import com.teltetix.warpprism.activities.ScreensTestBase;
import com.teltetix.warpprism.playlist.JsonPlaylistItem;
import com.teltetix.warpprism.report.DefaultReportBuilder;
import com.teltetix.warpprism.report.EzReportManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** From the app to the channel-service stand-in: adding the played item to a channel, error reports. */
public class ChannelServiceJobsTest extends ScreensTestBase {
    private static final String CLIP = "http://127.0.0.1/clip";

    @Before
    public void openAndPlay() throws Exception {
        open(service);
        playItem("Clip", CLIP, CLIP + ".mp4");
    }

    @Test
    public void addToChannelListsTheUsersChannelsAndFilesTheItemInTheTappedOne() throws Exception {
        signIn("alice-token-0001");
        RecyclerView channels = channels(openAddToChannel());
        assertEquals(Arrays.asList("Favourites, Videos: 2", "Watch later, Videos: 0"), rows(channels));

        tap(channels, 1);
        assertEquals("Added Clip to Watch later.", ShadowToast.getTextOfLatestToast());
        JSONObject state = new JSONObject(service.state());
        JSONObject record = state.getJSONArray("records").getJSONObject(0);
        assertEquals("Clip", record.getString("name"));
        assertEquals(CLIP, record.getString("url"));
        JSONObject move = state.getJSONArray("moves").getJSONObject(0);
        assertEquals("102", move.getString("cid"));
        assertEquals(record.getString("id"), move.getString("mid"));
        assertEquals("Watch later, Videos: 1", rows(channels(openAddToChannel())).get(1));
    }

    @Test
    public void addToChannelShowsTheServersErrorCodeAndFailsToListWithoutToken() throws Exception {
        signIn("alice-token-0001");
        RecyclerView channels = channels(openAddToChannel());
        signIn("unknown-token");
        tap(channels, 0);
        assertEquals("Could not add the video (error 401).", ShadowToast.getTextOfLatestToast());

        page.bridge().sendMessageFromJs("onUserSignOut", null, null);
        EzAddToChannelActivity activity = openAddToChannel();
        assertNull(((RecyclerView) activity.findViewById(R.id.add_to_channel_recyclerview)).getAdapter());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("EzAddToChannelActivity");
        assertEquals("channelsDidGetFailed for reason: access token is null. Please initialize manager with valid arguments!",
                logs.get(logs.size() - 1).msg);
    }

    @Test
    public void errorReportIsStoredOnlyWithValidSignatureBeforeItsTimePasses() throws Exception {
        EzReportManager reports = EzReportManager.getInstance();
        JsonPlaylistItem item = new JsonPlaylistItem(new JSONObject().put("page", CLIP).put("src", CLIP + ".mp4"));
        String key = page.activity.getString(R.string.app_error_report_key);
        reports.setCredentials(key, "not-the-secret");
        reports.sendReport(page.activity, item, "wrong-signature", "gone", "1.0.0");
        reports.setCredentials(key, page.activity.getString(R.string.app_error_report_secret));
        reports.send(service.url, new DefaultReportBuilder(page.activity).setPage(CLIP).setErrorCode("expired").build(), -60);
        reports.sendReport(page.activity, item, "valid", "gone", "1.0.0");
        // reports go out one after another: once the last is stored, the others were answered
        JSONArray[] stored = new JSONArray[1];
        Page.waitFor(() -> (stored[0] = new JSONObject(service.state()).getJSONArray("reports")).length() > 0);
        assertEquals(1, stored[0].length());
        JSONObject body = new JSONObject(stored[0].getJSONObject(0).getString("body"));
        assertEquals("valid", body.getJSONObject("metadata").getJSONObject("error").getString("errorCode"));
    }

    private void signIn(String token) throws Exception {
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
        Page.waitFor(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getItemCount());
        return list;
    }

    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.add_to_channel_name)).getText() + ", "
                    + ((TextView) row.findViewById(R.id.add_to_channel_count)).getText());
        }
        return rows;
    }

    /** Taps a channel and waits until the screen has answered and closed. */
    private static void tap(RecyclerView list, int position) throws Exception {
        list.getChildAt(position).findViewById(R.id.add_to_channel_cardview).performClick();
        Activity activity = (Activity) list.getContext();
        Page.waitFor(activity::isFinishing);
    }
}
