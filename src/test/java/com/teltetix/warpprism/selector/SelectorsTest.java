/*
 * Exercises four selector kinds over a JsonPlaylistItem tree. The tree is built from nested JSON,
 * where L is a branch holding B1 and B2 and the rest are leaves. walk calls a step n times and
 * joins the titles, so a run of moves compares as a single string. The last two tests check that
 * insertAfterCurrent and append change the tree and the order of later steps.
 */
package com.teltetix.warpprism.selector;

import com.teltetix.warpprism.playlist.JsonPlaylistItem;
import com.teltetix.warpprism.playlist.PlaylistItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The selectors on the tree [A, L[B1, B2], C], as PlaylistManager builds it from the page's JSON. */
@RunWith(RobolectricTestRunner.class)
public class SelectorsTest {
    private JsonPlaylistItem tree;
    private PlaylistItem a, b1, c;

    @Before
    public void buildTree() throws Exception {
        tree = new JsonPlaylistItem(new JSONObject("{\"playlist\":[{\"title\":\"A\"},"
                + "{\"title\":\"L\",\"playlist\":[{\"title\":\"B1\"},{\"title\":\"B2\"}]},{\"title\":\"C\"}]}"));
        // a, b1 and c are kept so tests can set the current item and compare results.
        a = tree.getChildren().get(0);
        b1 = tree.getChildren().get(1).getChildren().get(0);
        c = tree.getChildren().get(2);
    }

    private static PlaylistItem item(String title) {
        PlaylistItem item = new JsonPlaylistItem();
        item.setTitle(title);
        return item;
    }

    /** The titles of n steps, space separated. */
    private static String walk(Supplier<PlaylistItem> step, int n) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < n; i++) {
            PlaylistItem item = step.get();
            // A null step is written as "null", so stepping past an end shows up in the compared
            // string.
            titles.append(i > 0 ? " " : "").append(item == null ? null : item.getTitle());
        }
        return titles.toString();
    }

    private static String titles(List<PlaylistItem> items) {
        StringBuilder titles = new StringBuilder();
        for (PlaylistItem item : items) {
            titles.append(titles.length() > 0 ? " " : "").append(item.getTitle());
        }
        return titles.toString();
    }

    @Test
    public void sequentialWalksTheLeavesDepthFirstAndStopsAtBothEnds() {
        // A new selector starts on the first leaf, A. next then skips the branch L and visits only
        // its leaves.
        SequentialSelector selector = new SequentialSelector(tree);
        assertEquals(a, selector.getCurrent());
        assertFalse(selector.hasPrevious());
        assertEquals("B1 B2 C", walk(selector::next, 3));
        assertFalse(selector.hasNext());
        assertEquals("B2 B1 A", walk(selector::previous, 3));
        assertFalse(selector.hasPrevious());
    }

    @Test
    public void emptyBranchesAtBothEndsCountAsLeaves() {
        // E1 and E2 have empty child lists, yet they are stepped onto like leaves: next from X
        // reaches E2, and previous twice goes X, then E1.
        PlaylistItem first = item("E1"), x = item("X"), last = item("E2");
        first.setChildren(new ArrayList<PlaylistItem>());
        last.setChildren(new ArrayList<PlaylistItem>());
        JsonPlaylistItem root = new JsonPlaylistItem();
        root.setChildren(new ArrayList<>(Arrays.asList(first, x, last)));
        SequentialSelector selector = new SequentialSelector(root);
        selector.setCurrent(x);
        assertTrue(selector.hasNext());
        assertTrue(selector.hasPrevious());
        assertEquals("E2 X E1", walk(selector::next, 1) + " " + walk(selector::previous, 2));
    }

    @Test
    public void wrapAroundGoesFromTheLastItemToTheFirstAndBack() {
        WrapAroundSelector selector = new WrapAroundSelector(tree);
        // From C, next wraps to A, and previous from A wraps back to C.
        selector.setCurrent(c);
        assertTrue(selector.hasNext());
        assertEquals("A C", walk(selector::next, 1) + " " + walk(selector::previous, 1));
    }

    @Test
    public void shufflePlaysEveryOtherLeafOnceThenPreviousRetracesTheWay() {
        ShuffleSelector selector = new ShuffleSelector(tree);
        // From A, shuffle visits B1, B2 and C once each in random order, so they are compared as a
        // set. previous then retraces that way in reverse back to A.
        selector.setCurrent(a);
        assertFalse(selector.hasPrevious());
        String forward = walk(selector::next, 3);
        assertEquals(new HashSet<>(Arrays.asList("B1", "B2", "C")), new HashSet<>(Arrays.asList(forward.split(" "))));
        assertFalse(selector.hasNext());
        String[] way = forward.split(" ");
        assertEquals(way[1] + " " + way[0] + " A", walk(selector::previous, 3));
        assertFalse(selector.hasPrevious());
    }

    @Test
    public void historyShuffleRefillsFromTheWholeTreeAndNeverRunsOut() {
        HistoryShuffleSelector selector = new HistoryShuffleSelector(tree);
        selector.setCurrent(a);
        Set<String> seen = new HashSet<>();
        // Seven steps over four leaves never run out, and all four titles appear, A included, so
        // refills draw from the whole tree.
        for (int i = 0; i < 7; i++) {
            assertTrue(selector.hasNext());
            PlaylistItem next = selector.next();
            assertNotNull(next);
            seen.add(next.getTitle());
        }
        assertEquals(4, seen.size());
    }

    @Test
    public void insertAfterCurrentGoesRightAfterItInItsOwnListAndPlaysNext() {
        SequentialSelector sequential = new SequentialSelector(tree);
        sequential.setCurrent(b1);
        // X goes into L right after B1, so it is the next item played.
        sequential.insertAfterCurrent(item("X"));
        assertEquals("B1 X B2", titles(tree.getChildren().get(1).getChildren()));
        assertEquals("X", sequential.next().getTitle());

        ShuffleSelector shuffle = new ShuffleSelector(tree);
        // Both Y and Z go right after A, so the later insertion, Z, comes first, and next plays Z
        // and then Y.
        shuffle.setCurrent(a);
        shuffle.insertAfterCurrent(item("Y"));
        shuffle.insertAfterCurrent(item("Z"));
        assertEquals("A Z Y L C", titles(tree.getChildren()));
        assertEquals("Z Y", walk(shuffle::next, 2));

        JsonPlaylistItem empty = new JsonPlaylistItem();
        // With nothing current in an empty tree, the item goes into the top-level list.
        new SequentialSelector(empty).insertAfterCurrent(item("W"));
        assertEquals("W", titles(empty.getChildren()));
    }

    @Test
    public void appendGoesToTheEndOfTheTopLevelAndIsStillToCome() {
        SequentialSelector sequential = new SequentialSelector(tree);
        sequential.setCurrent(c);
        // X lands at the top level after C, so a selector that was at the end has a next again.
        sequential.append(item("X"));
        assertEquals("A L C X", titles(tree.getChildren()));
        assertTrue(sequential.hasNext());
        assertEquals("X", sequential.next().getTitle());

        ShuffleSelector shuffle = new ShuffleSelector(tree);
        shuffle.setCurrent(a);
        // Four steps from A use up B1, B2, C and X. Y, appended afterwards, is still counted as to
        // come.
        walk(shuffle::next, 4);
        assertFalse(shuffle.hasNext());
        shuffle.append(item("Y"));
        assertEquals("Y", shuffle.next().getTitle());
    }
}
