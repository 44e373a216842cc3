/*
 * Contract for stepping through a playlist tree: it tracks a current item, moves forward and back,
 * and adds items either next in line or at the end.
 */
package com.teltetix.warpprism.selector;

import com.teltetix.warpprism.playlist.PlaylistItem;

import java.util.List;

public interface PlaylistSelector {
    void setCurrent(PlaylistItem playable);

    void selectFromList(PlaylistItem current, List<PlaylistItem> sameLevelList, boolean fromEnd);

    boolean hasNext();

    void append(PlaylistItem playable);

    boolean hasPrevious();

    PlaylistItem next();

    void insertAfterCurrent(PlaylistItem playable);

    PlaylistItem previous();

    PlaylistItem getCurrent();
}
