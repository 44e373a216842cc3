/*
 * Builds a PlaylistManager over [A, C], where A has a page and an image but no src. Every listener
 * call is recorded as a string in heard, so the tests compare whole sequences. The @Before step
 * calls refresh, which sends getMedia for A to the page. Each test then answers that one request
 * with a different reply and checks the callbacks and the tree.
 */
package com.teltetix.warpprism.playlist;

import com.teltetix.warpprism.activities.PageTestBase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** The branches of the page's getMedia reply for item A of [A, C], which has no src. */
public class PlaylistManagerTest extends PageTestBase {
    private PlaylistManager playlist;
    private PlaylistItem a;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void askForItemA() throws Exception {
        playlist = new PlaylistManager(open(service).activity, new JSONObject("{\"playlist\":[{\"title\":\"A\","
                + "\"page\":\"http://127.0.0.1/page/A\",\"image\":\"http://127.0.0.1/A.png\"},{\"title\":\"C\"}]}"));
        a = playlist.getCurrentItem();
        // Each callback appends one line, so both the order of the calls and their count are
        // checked.
        playlist.addListener(new PlaylistManager.PlaylistListener() {
            public void onMediaResolved(PlaylistItem item) {
                heard.add("resolved " + item.getTitle() + " " + item.getSrc());
            }

            public void onMediaError(PlaylistItem item, String errorCode, String description) {
                heard.add("error " + item.getTitle() + " " + errorCode + " " + description);
            }

            public void onPlaylistExpanded(PlaylistItem item) {
                heard.add("expanded " + item.getTitle());
            }
        });
        playlist.refresh();
    }

    private void reply(String response) throws Exception {
        page.reply(page.sent("getMedia").get(0), response);
    }

    @Test
    public void oneSrcIsCopiedOntoTheItemWhichThenPlaysWithoutAskingAgain() throws Exception {
        JSONObject ask = new JSONObject(page.sent("getMedia").get(0).getString("data"));
        // The request carries A's page, title and image, with quality "hq" because low quality has
        // not been set.
        assertEquals("http://127.0.0.1/page/A A http://127.0.0.1/A.png hq", ask.getString("page") + " "
                + ask.getString("title") + " " + ask.getString("image") + " " + ask.getString("quality"));
        reply("{\"playlist\":[{\"title\":\"A1\",\"src\":\"http://127.0.0.1/a.mp4\"}]}");
        // assertSame shows the item was updated in place: its src and title came from the reply.
        assertSame(a, playlist.getCurrentItem());
        assertEquals("A1 http://127.0.0.1/a.mp4", a.getTitle() + " " + a.getSrc());

        // Refreshing again sends no second getMedia, because A now has a src, yet listeners still
        // hear resolved.
        playlist.refresh();
        assertEquals(1, page.sent("getMedia").size());
        assertEquals("[resolved A1 http://127.0.0.1/a.mp4, resolved A1 http://127.0.0.1/a.mp4]", heard.toString());
    }

    @Test
    public void severalBecomeASubPlaylistOfTheItemStartingAtItsFirst() throws Exception {
        // Two entries turn A into a branch. Its leaves come before C, and the current item moves
        // to the first of them, B1.
        reply("{\"playlist\":[{\"title\":\"B1\",\"page\":\"http://127.0.0.1/page/B1\"},{\"title\":\"B2\"}]}");
        assertEquals("[expanded A]", heard.toString());
        List<String> leaves = new ArrayList<>();
        for (PlaylistItem item : playlist.getLeafItems()) leaves.add(item.getTitle());
        assertEquals("[B1, B2, C]", leaves.toString());
        assertEquals("B1", playlist.getCurrentItem().getTitle());
    }

    @Test
    public void anErrorReplyIsReportedWithItsCodeAndDescription() throws Exception {
        reply("{\"error\":{\"errorCode\":\"404\",\"description\":\"gone\"}}");
        assertEquals("[error A 404 gone]", heard.toString());
    }

    @Test
    public void aReplyWithNothingToPlayOrNotJsonIsReportedAsAFailure() throws Exception {
        // A reply with neither src, playlist nor error is reported with code -9999999 and a null
        // description. "not json" gets the same code, with a description that depends on the parse
        // failure, so only the prefix is checked.
        reply("{\"title\":\"A\"}");
        playlist.refresh();
        page.reply(page.sent("getMedia").get(1), "not json");
        assertEquals(2, heard.size());
        assertEquals("error A -9999999 null", heard.get(0));
        assertEquals(0, heard.get(1).indexOf("error A -9999999 "));
    }
}
