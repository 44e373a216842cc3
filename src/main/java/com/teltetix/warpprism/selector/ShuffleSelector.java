/*
 * Plays the playlist's leaves in random order using three lists. unplayed is the pool that random
 * picks draw from, queued holds items inserted to play next, and history records what has been
 * played so previous() can step back. setCurrent rebuilds the pool from the whole tree,
 * selectFromList adds a level's list to it, and append adds single items to it.
 */
package com.teltetix.warpprism.selector;

import android.util.Log;

import com.teltetix.warpprism.playlist.JsonPlaylistItem;
import com.teltetix.warpprism.playlist.PlaylistItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ShuffleSelector extends SimplePlaylistSelector {
    protected List<PlaylistItem> unplayed;
    protected List<PlaylistItem> history;
    protected List<PlaylistItem> queued;

    public ShuffleSelector(JsonPlaylistItem playlist) {
        unplayed = new ArrayList<>();
        history = new ArrayList<>();
        queued = new ArrayList<>();

        this.playlist = playlist;
    }

    @Override
    public boolean hasNext() {
        return unplayed.size() > 0 || queued.size() > 0;
    }

    @Override
    public boolean hasPrevious() {
        return history.size() > 0;
    }

    @Override
    public PlaylistItem next() {
        // Moving on pushes current onto history, so previous() can return to it.
        if (current != null) {
            history.add(current);
        }
        // Queued items take priority over random picks
        if (queued.size() > 0) {
            // The most recent insert is taken first, so two inserts play in the reverse of their
            // insertion order.
            current = queued.remove(queued.size() - 1);
        } else {
            Random rand = new Random();
            // With one item left, idx is 0; with four items, nextInt(4) gives 0 to 3. An empty
            // pool makes remove throw, so callers check hasNext() first.
            int idx = unplayed.size() - 1 > 0 ? rand.nextInt(unplayed.size()) : 0;
            current = unplayed.remove(idx);
        }
        return current;
    }

    @Override
    public PlaylistItem previous() {
        // Puts current back into the pool, unless it is already there, so it can be drawn again.
        if (current != null && !unplayed.contains(current)) {
            unplayed.add(current);
        }
        // Throws on an empty history, so callers check hasPrevious() first.
        current = history.remove(history.size() - 1);
        return current;
    }

    @Override
    public PlaylistItem getCurrent() {
        return current;
    }

    // Collects all leaf items below the given root
    protected List<PlaylistItem> flatten(PlaylistItem itemRoot) {
        // A child with an empty list adds nothing to the result. itemRoot must have a non-null
        // child list.
        List<PlaylistItem> all = new ArrayList<>();
        for (int i = 0; i < itemRoot.getChildren().size(); i++) {
            PlaylistItem item = itemRoot.getChildren().get(i);
            if (item.getChildren() != null) {
                all.addAll(flatten(item));
            } else {
                all.add(item);
            }
        }
        return all;
    }

    @Override
    public void setCurrent(PlaylistItem playable) {
        // Resets all three lists and rebuilds the pool, so picking an item this way discards both
        // the history and the queue. A null argument changes nothing. If playable is not among the
        // leaves, current keeps its old value.
        if (playable != null) {
            queued.clear();
            history.clear();
            unplayed.clear();
            unplayed.addAll(flatten(playlist));
            if (unplayed.remove(playable)) {
                current = playable;
            } else {
                Log.e("ShuffleSelector", "Cannot find playable: " + playable);
            }
        }
    }

    @Override
    public void append(PlaylistItem playable) {
        super.append(playable);
        // The appended item joins the pool, so it can be drawn at random.
        unplayed.add(playable);
    }

    @Override
    public void insertAfterCurrent(PlaylistItem playable) {
        super.insertAfterCurrent(playable);
        // The inserted item is also queued, so next() picks it before any random draw.
        queued.add(playable);
    }

    @Override
    public void selectFromList(PlaylistItem current, List<PlaylistItem> sameLevelList, boolean fromEnd) {
        // The current parameter, not the field, is removed from history. The whole list then joins
        // the pool, and the random pick is taken back out; with a single entry, that entry is
        // chosen. The list must be non-empty.
        if (history.contains(current)) {
            history.remove(current);
        }

        PlaylistItem next;
        Random rand = new Random();
        next = (sameLevelList.size() > 1) ?
                sameLevelList.get(rand.nextInt(sameLevelList.size())) :
                sameLevelList.get(0);
        unplayed.addAll(sameLevelList);
        unplayed.remove(next);
        this.current = next;
    }
}
