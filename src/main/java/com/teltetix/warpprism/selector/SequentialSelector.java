/*
 * Walks the playlist tree in depth-first order. Empty branches count as leaves, and a non-empty
 * branch is entered at its first leaf. Only current changes during the walk. next() and previous()
 * each search the whole tree from the root for current through a shared SearchResult. hasNext()
 * and hasPrevious() follow the chain of last or first entries downward. If current is not in the
 * tree, next() sets it to null.
 */
package com.teltetix.warpprism.selector;

import android.util.Log;

import com.teltetix.warpprism.playlist.JsonPlaylistItem;
import com.teltetix.warpprism.playlist.PlaylistItem;

import java.util.List;

public class SequentialSelector extends SimplePlaylistSelector {
    // State shared across the recursive tree walk
    private class SearchResult {
        /**
         * This is the item chosen so far. findNext stops its loop at every depth once this is set,
         * while findPrevious keeps overwriting it until found is set.
         */
        PlaylistItem result;
        /**
         * Set once the walk meets the target item. The same instance is passed to every level of
         * the recursion, so every level sees the match.
         */
        boolean found = false;

        private SearchResult(boolean found) {
            this.found = found;
        }
    }

    /**
     * Starts on the first top-level entry, which may be a branch; calling next() from a branch
     * descends to that branch's first leaf. With no children, current stays null and hasNext() is
     * false.
     */
    public SequentialSelector(JsonPlaylistItem playlist) {
        this.playlist = playlist;
        if (this.playlist != null && this.playlist.getChildren() != null && this.playlist.getChildren().size() > 0) {
            this.current = this.playlist.getChildren().get(0);
        }
    }

    @Override
    public void selectFromList(PlaylistItem current, List<PlaylistItem> sameLevelList, boolean fromEnd) {
        if (fromEnd) {
            setCurrent(sameLevelList.get(sameLevelList.size() - 1));
        } else {
            setCurrent(sameLevelList.get(0));
        }
    }

    @Override
    public PlaylistItem getCurrent() {
        return current;
    }

    @Override
    public void setCurrent(PlaylistItem playable) {
        current = playable;
    }

    /**
     * True when item is the last entry of rootList, or of the last entry's list, following last
     * entries downward. A last entry whose list is empty counts as a leaf, as in findNext. A null
     * item or list counts as last, so hasNext() is false without a current item.
     */
    private boolean isLastItem(List<PlaylistItem> rootList, PlaylistItem item) {
        if (item == null || rootList == null) {
            return true;
        }
        PlaylistItem lastOne = rootList.get(rootList.size() - 1);

        if (lastOne == item) {
            return true;
        }

        if (lastOne.getChildren() != null && lastOne.getChildren().size() > 0) {
            return isLastItem(lastOne.getChildren(), item);
        }
        return false;
    }

    @Override
    public boolean hasNext() {
        return !isLastItem(playlist.getChildren(), current);
    }

    /**
     * Returns the item that follows itemToFind, or null when itemToFind is the last item or is not
     * in the tree. For example, with children [A, B[C, D], E] and A as the target, B is met after
     * the match and the walk descends to C. With D as the target, the inner loop ends with nothing
     * set and the outer loop then yields E.
     */
    private PlaylistItem findNext(PlaylistItem root, PlaylistItem itemToFind, SearchResult result) {
        if (root == null || root.getChildren() == null) {
            return result.result;
        }

        for (int i = 0; i < root.getChildren().size(); i++) {
            PlaylistItem child = root.getChildren().get(i);
            if (result.found) {
                result.result = child;
            } else if (itemToFind == child) {
                result.found = true;
            }
            // The walk descends even into the matched item, so a current branch steps to its own
            // first leaf. An empty child list returns the child itself.
            if (child.getChildren() != null) {
                result.result = findNext(child, itemToFind, result);
            }
            if (result.result != null) {
                break;
            }
        }
        return result.result;
    }

    @Override
    public PlaylistItem next() {
        // A fresh SearchResult is used for each call, because found and result must both start
        // clear.
        current = findNext(playlist, current, new SearchResult(false));

        return current;
    }

    /**
     * Mirror of isLastItem: true when item is the first entry of rootList, or of a chain of first
     * entries going down. A null item or list counts as first, so hasPrevious() is false without a
     * current item.
     */
    private boolean isFirstItem(List<PlaylistItem> rootList, PlaylistItem item) {
        if (item == null || rootList == null) {
            return true;
        }
        PlaylistItem firstOne = rootList.get(0);

        if (firstOne == item) {
            return true;
        }

        // A first entry whose list is empty counts as a leaf, as in findPrevious.
        if (firstOne.getChildren() != null && firstOne.getChildren().size() > 0) {
            return isFirstItem(firstOne.getChildren(), item);
        }
        return false;
    }

    @Override
    public boolean hasPrevious() {
        return playlist != null && playlist.getChildren() != null && !isFirstItem(playlist.getChildren(), current);
    }

    /**
     * Returns the last leaf met before itemToFind in depth-first order. For example, with [A, B[C,
     * D], E] and D as the target, A and then C are remembered, the match at D sets found, and
     * every level then breaks, giving C.
     */
    private PlaylistItem findPrevious(PlaylistItem root, PlaylistItem itemToFind, SearchResult result) {
        if (root == null || root.getChildren() == null) {
            return result.result;
        }
        // Remember the last leaf seen until the item to find is reached
        for (int i = 0; i < root.getChildren().size(); i++) {
            PlaylistItem child = root.getChildren().get(i);
            if (itemToFind == child && result.result != null) {
                result.found = true;
            } else if (itemToFind == child && result.result == null) {
                Log.e("SequentialSelector", "get previous should not return current as previous. Track it!");
            }
            if (!result.found) {
                // Non-empty branches are searched, and anything else is remembered as the latest
                // leaf.
                if (child.getChildren() != null && child.getChildren().size() > 0) {
                    findPrevious(child, itemToFind, result);
                } else {
                    result.result = child;
                }
            } else {
                break;
            }
        }
        return result.result;

    }

    @Override
    public PlaylistItem previous() {
        current = findPrevious(playlist, current, new SearchResult(false));
        return current;
    }
}
