/*
 * Shuffles through the playlist's leaves without end: when both the unplayed and the queued pools
 * are empty, next() trims the history and refills the unplayed pool from the whole tree before it
 * draws again.
 */
package com.teltetix.warpprism.selector;

import com.teltetix.warpprism.playlist.JsonPlaylistItem;
import com.teltetix.warpprism.playlist.PlaylistItem;

public class HistoryShuffleSelector extends ShuffleSelector {
    public HistoryShuffleSelector(JsonPlaylistItem playlist) {
        super(playlist);
    }

    @Override
    public boolean hasNext() {
        // A non-empty playlist is enough, because next() refills an exhausted pool instead of
        // running out.
        return playlist != null && playlist.getChildCount() > 0;
    }

    @Override
    public PlaylistItem next() {
        if (super.hasNext()) {
            return super.next();
        } else {
            // Keep only the latest 30 history entries, then reshuffle everything
            if (history.size() > 30){
                // Index 0 holds the oldest entry, so with 35 entries excess is 5 and the five
                // oldest are dropped.
                int excess = history.size() - 30;
                for (int i=0;i<excess; i++) {
                    history.remove(0);
                }
            }
            queued.clear();
            unplayed.clear();
            unplayed.addAll(flatten(playlist));

            return super.next();
        }
    }
}
