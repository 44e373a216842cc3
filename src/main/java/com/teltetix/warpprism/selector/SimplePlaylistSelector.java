/*
 * Base selector that holds the playlist tree and a current field. Its navigation methods do
 * nothing: they report no next or previous item and return null. Only the tree edits, append and
 * insertAfterCurrent, do real work, and subclasses extend them with their own bookkeeping.
 */
package com.teltetix.warpprism.selector;

import android.util.Log;

import com.teltetix.warpprism.playlist.JsonPlaylistItem;
import com.teltetix.warpprism.playlist.PlaylistItem;

import java.util.ArrayList;
import java.util.List;

public class SimplePlaylistSelector implements PlaylistSelector {
    protected PlaylistItem current;

    protected JsonPlaylistItem playlist;

    // Returns the (possibly nested) list that directly contains the playable
    protected List<PlaylistItem> findContainingList(List<PlaylistItem> playlist, PlaylistItem playable) {
        List<PlaylistItem> ret = null;

        if (playlist != null && playlist.contains(playable)) {
            ret = playlist;
        } else if (playlist != null){
            for (int i=0; i<playlist.size(); i++) {
                PlaylistItem item = playlist.get(i);
                if (item.getChildren() != null) {
                    ret = findContainingList(item.getChildren(), playable);
                    if (ret != null) {
                        return ret;
                    }
                }
            }
        }
        return ret;
    }


    @Override
    public void setCurrent(PlaylistItem playable) {

    }

    @Override
    public void selectFromList(PlaylistItem current, List<PlaylistItem> sameLevelList, boolean fromEnd) {

    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public void append(PlaylistItem playable) {
        // The top-level list is created on first use.
        if (playlist.getChildren() != null) {
            playlist.getChildren().add(playable);
        } else {
            playlist.setChildren(new ArrayList<PlaylistItem>());
            playlist.getChildren().add(playable);
        }
    }

    @Override
    public boolean hasPrevious() {
        return false;
    }

    @Override
    public PlaylistItem next() {
        return null;
    }

    @Override
    public void insertAfterCurrent(PlaylistItem playable) {
        if (playable != null) {
            if (playlist.getChildren() != null){
                // Inserts right after current within current's own list. For example, current at
                // index 2 puts the new item at 3. With no current, or one not in the tree, the item
                // goes to the end of the top level.
                List<PlaylistItem> parent = findContainingList(playlist.getChildren(), current);
                if (parent != null) {
                    // indexOf matches by equals, so when there are duplicates the first equal
                    // entry is the anchor.
                    int idx = parent.indexOf(current);
                    parent.add(idx + 1, playable);
                } else {
                    Log.e("SimplePlaylistSelector", "Cannot find playable in playlists: " + playable);
                    playlist.getChildren().add(playable);
                }
            } else {
                playlist.setChildren(new ArrayList<PlaylistItem>());
                playlist.getChildren().add(playable);
            }
        }
    }

    @Override
    public PlaylistItem previous() {
        return null;
    }

    @Override
    public PlaylistItem getCurrent() {
        return null;
    }


}
