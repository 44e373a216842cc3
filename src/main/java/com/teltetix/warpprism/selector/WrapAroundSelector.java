/*
 * A sequential walk that never ends: past the last item, next() jumps back to the first top-level
 * entry, and before the first item, previous() jumps to the last top-level entry.
 */
package com.teltetix.warpprism.selector;

import com.teltetix.warpprism.playlist.JsonPlaylistItem;
import com.teltetix.warpprism.playlist.PlaylistItem;

public class WrapAroundSelector extends SequentialSelector {
    public WrapAroundSelector(JsonPlaylistItem playlist) {
        super(playlist);
    }

    @Override
    public boolean hasNext() {
        // A non-empty top level is enough, because next() and previous() wrap around instead of
        // running out.
        return playlist != null && playlist.getChildren() != null && playlist.getChildren().size() > 0;
    }

    @Override
    public boolean hasPrevious() {
        return playlist != null && playlist.getChildren() != null && playlist.getChildren().size() > 0;
    }

    @Override
    public PlaylistItem next() {
        // At the end: wrap around to the first top-level item
        if (!super.hasNext()) {
            // The first top-level entry may be a branch; the next call to next() then descends
            // into its first leaf.
            setCurrent(playlist.getChildren().get(0));
            return getCurrent();
        }
        return super.next();
    }

    @Override
    public PlaylistItem previous() {
        // At the start: wrap around to the last top-level item
        if (!super.hasPrevious()) {
            setCurrent(playlist.getChildren().get(playlist.getChildren().size() - 1));
            return getCurrent();
        }
        return super.previous();
    }
}
