/*
 * Holds a playlist tree and drives playback over it through a selector chosen from the shuffle and
 * repeat flags. next, previous and playIndex move the selector's current item. loadCurrentMedia
 * then either reports that item's source to the listeners, or asks the JS bridge to resolve the
 * item's page when it has no source. The bridge reply fills in the item, expands it into a child
 * list handed to the selector, or becomes an error event. Both public constructors create the
 * selector, so any manager built through them has one.
 */
package com.teltetix.warpprism.playlist;

import android.app.Activity;
import android.util.Log;

import com.teltetix.warpprism.bridge.JsBridgeDispatcher;
import com.teltetix.warpprism.bridge.JsBridgeManager;
import com.teltetix.warpprism.prefs.PlayerPreferences;
import com.teltetix.warpprism.selector.HistoryShuffleSelector;
import com.teltetix.warpprism.selector.PlaylistSelector;
import com.teltetix.warpprism.selector.SequentialSelector;
import com.teltetix.warpprism.selector.ShuffleSelector;
import com.teltetix.warpprism.selector.WrapAroundSelector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PlaylistManager {

    /**
     * playIndex indexes only the direct children of this node, while leaf collection and item
     * search walk the whole tree.
     */
    private JsonPlaylistItem root;
    /**
     * Notified in registration order; the same listener added twice is notified twice.
     */
    private List<PlaylistListener> listeners = new ArrayList<>();
    /**
     * Set by setPlaybackMode. hasNext, getCurrentItem, insertAfterCurrent, appendItem and
     * loadCurrentMedia use it directly, so they need a manager built through a public constructor.
     */
    private PlaylistSelector backend = null;

    private Activity activity;

    private PlaylistManager() {

    }

    public PlaylistManager(Activity activity) {
        this(activity, null);
    }

    /**
     * A null playlist gives an empty root. The selector then starts in whatever shuffle and repeat
     * mode is stored in the preferences.
     */
    public PlaylistManager(Activity activity, JSONObject playlist) {
        this.activity = activity;
        if (playlist != null) {
            this.root = new JsonPlaylistItem(playlist);
        } else {
            this.root = new JsonPlaylistItem();
        }

        setPlaybackMode(PlayerPreferences.isShuffle(this.activity), PlayerPreferences.isRepeat(this.activity));
    }

    /**
     * Replaces the selector with a new one over the same root. Shuffle with repeat gives
     * HistoryShuffleSelector, and shuffle alone gives ShuffleSelector. Repeat alone gives
     * WrapAroundSelector, and neither flag gives SequentialSelector. The old selector's current
     * item is handed to the new one.
     */
    public void setPlaybackMode(boolean isShuffle, boolean isWrapAround) {
        PlaylistItem current = null;
        if (backend != null)
            current = backend.getCurrent();

        if (isShuffle) {
            if (isWrapAround)
                backend = new HistoryShuffleSelector(root);
            else
                backend = new ShuffleSelector(root);
        } else {
            if (isWrapAround)
                backend = new WrapAroundSelector(root);
            else
                backend = new SequentialSelector(root);
        }

        // Skipped on the constructor's first call, when there is no earlier selector to read from.
        if (current != null)
            backend.setCurrent(current);
    }

    public void resetBridge() {
        // Uses the same group name that loadCurrentMedia sends its getMedia requests under.
        JsBridgeManager.getInstance().clearDispatches("PLAYLISTMANAGER_GROUP");
    }

    public void addListener(PlaylistListener listener) {
        if (listener != null)
            listeners.add(listener);
    }


    public void removeListener(PlaylistListener listener) {
        if (listener != null)
            listeners.remove(listener);
    }

    public void insertAfterCurrent(PlaylistItem item) {
        backend.insertAfterCurrent(item);
    }

    public void appendItem(PlaylistItem item) {
        backend.append(item);
    }

    /**
     * Sets src to null on the item and every descendant, so each must be resolved again through
     * the bridge when next loaded.
     */
    private void clearSources(PlaylistItem item) {
        if (item != null) {
            item.setSrc(null);

            List<PlaylistItem> children = item.getChildren();
            if (children == null)
                return;

            for (int i = 0; i < children.size(); i++) {
                PlaylistItem subItem = children.get(i);
                subItem.setSrc(null);
                if (subItem.getChildren() != null)
                    clearSources(subItem);
            }
        }
    }

    /**
     * Remembers the current item and wipes every source in the tree. It then searches for that
     * item, which points the selector at it again when it sits below root, so the next
     * loadCurrentMedia requests it anew.
     */
    public void reloadCurrent() {
        PlaylistItem current = getCurrentItem();
        clearSources(root);
        containsItem(current);
    }

    public List<PlaylistItem> getLeafItems() {
        return collectLeaves(root);
    }

    /**
     * Walks depth-first, left to right: a child with a non-null list is descended into, and any
     * other child is a leaf. For example, root [A, B[C, D], E] gives A, C, D, E.
     */
    private List<PlaylistItem> collectLeaves(PlaylistItem item) {

        List<PlaylistItem> leaves = new ArrayList<>();
        List<PlaylistItem> children = item.getChildren();
        if (children == null)
            return leaves;
        for (int i = 0; i < children.size(); i++) {
            PlaylistItem subItem = children.get(i);
            if (subItem.getChildren() != null) {
                leaves.addAll(collectLeaves(subItem));
            } else {
                leaves.add(subItem);
            }
        }
        return leaves;
    }

    /**
     * An index outside root's direct children is ignored. The manager is returned either way.
     */
    public PlaylistManager playIndex(int index) {
        if (index >= 0 && index < root.getChildCount()) {
            PlaylistItem item = root.getChildren().get(index);
            backend.setCurrent(item);
        }
        return this;
    }

    public PlaylistManager getSelf() {
        return this;
    }

    public boolean hasNext() {
        return backend.hasNext();
    }

    /**
     * Returns null when there is no next item, so a caller chaining on the result must check it
     * first.
     */
    public PlaylistManager next() {
        if (backend != null && backend.hasNext()) {
            backend.next();
            return this;
        } else {
            return null;
        }
    }

    public boolean hasPrevious() {
        if (backend != null) {
            return backend.hasPrevious();
        } else {
            return false;
        }
    }

    /**
     * Same contract as next: null means no move happened.
     */
    public PlaylistManager previous() {
        if (backend != null && backend.hasPrevious()) {
            backend.previous();
            return this;
        } else {
            return null;
        }
    }

    public PlaylistItem getCurrentItem() {
        return backend.getCurrent();
    }

    /**
     * Compares by reference, so a different object with equal fields is not found. Matching root
     * itself returns true without touching the selector.
     */
    public boolean containsItem(PlaylistItem item) {
        return containsItemIn(root, item);
    }

    // When the item is found below the given playlist it also becomes the current item.
    private boolean containsItemIn(PlaylistItem playlist, PlaylistItem item) {
        if (playlist == null || item == null) {
            return false;
        } else if (playlist == item) {
            return true;
        } else {
            if (playlist.getChildren() != null) {
                for (int i = 0; i < playlist.getChildren().size(); i++) {
                    PlaylistItem child = playlist.getChildren().get(i);
                    if (item == child) {
                        backend.setCurrent(item);
                        return true;
                    }
                    // Descends into sublists in order and stops at the first match.
                    if (child.getChildren() != null) {
                        if (containsItemIn(child, item))
                            return true;
                    }
                }
                return false;
            } else {
                return false;
            }
        }
    }

    public void refresh() {
        loadCurrentMedia(false);
    }

    /**
     * With a known src, listeners get onMediaResolved at once. Otherwise a getMedia request is
     * sent and the outcome is reported later from the bridge handler. forceReloadChild is passed
     * to the selector only when the reply expands into a list.
     */
    public void loadCurrentMedia(final boolean forceReloadChild) {
        final PlaylistItem current = backend.getCurrent();

        if (current != null) {

            if (current.getSrc() != null) {
                for (PlaylistListener listener : listeners)
                    listener.onMediaResolved(current);
            } else {
                // No source yet: ask the bridge to resolve the item's page into media
                JSONObject getMedia = new JSONObject();
                try {
                    // The request always carries page. It adds title and image when set, and
                    // quality "lq" or "hq" from the stored low-quality flag.
                    getMedia.put("page", current.getPage());
                    if (current.getTitle() != null)
                        getMedia.put("title", current.getTitle());
                    if (current.getImage() != null)
                        getMedia.put("image", current.getImage());
                    if (PlayerPreferences.isLowQuality(activity))
                        getMedia.put("quality", "lq");
                    else
                        getMedia.put("quality", "hq");

                    JsBridgeManager.getInstance().sendMessage("PLAYLISTMANAGER_GROUP",
                            "getMedia",
                            getMedia.toString(),
                            new JsBridgeDispatcher.MessageHandler() {
                                @Override
                                public void handle(String data, JsBridgeDispatcher.Callback cb) {
                                    try {
                                        JSONObject json = new JSONObject(data);
                                        // isNull is also true for a missing key, so a reply
                                        // without "error" takes the else branch.
                                        if (!json.isNull("error")) {
                                            JSONObject playError = json.getJSONObject("error");
                                            Log.e("PlaylistManager", "Failed to get playlist with " + playError.getString("errorCode") + " desc: " + playError.getString("description"));
                                            String errorCode = playError.getString("errorCode");
                                            String desc = playError.getString("description");
                                            for (PlaylistListener listener : listeners)
                                                listener.onMediaError(current, errorCode, desc);

                                        } else {
                                            JsonPlaylistItem mediaItem = new JsonPlaylistItem(json);
                                            List<PlaylistItem> playList = mediaItem.getChildren();
                                            // More than one child, or a single child still lacking
                                            // src, means the item is a list: it takes those
                                            // children and the selector picks among them. Exactly
                                            // one child with src makes the item itself playable.
                                            // For example, [X] with X.src null expands, and with
                                            // X.src set it resolves. No children falls to the
                                            // error branch.
                                            if (playList != null && (playList.size() > 1 || (1 == playList.size() && playList.get(0).getSrc() == null))) {
                                                current.setChildren(playList);
                                                backend.selectFromList(current, playList, forceReloadChild);
                                                for (int i = 0; i < listeners.size(); i++)
                                                    listeners.get(i).onPlaylistExpanded(current);
                                            } else if (playList != null && (1 == playList.size() && playList.get(0).getSrc() != null)) {
                                                // The current object keeps its identity, and only
                                                // its fields are overwritten from the child. So the
                                                // object the selector already holds as current now
                                                // carries the source.
                                                PlaylistItem playable = playList.get(0);
                                                current.setSrc(playable.getSrc());
                                                current.setImage(playable.getImage());
                                                current.setPage(playable.getPage());
                                                current.setTitle(playable.getTitle());
                                                current.setCid(playable.getCid());
                                                for (PlaylistListener listener : listeners)
                                                    listener.onMediaResolved(current);
                                            } else {
                                                // Reached when the reply has no usable playlist.
                                                Log.e("PlaylistManager", "Cannot find anything for playable of url: " + current.getPage() + " error: " + mediaItem.getError());
                                                String errorStr = mediaItem.getError();
                                                for (PlaylistListener listener : listeners)
                                                    listener.onMediaError(current, "-9999999", errorStr);
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Any failure while handling the reply is reported as
                                        // onMediaError with the same fixed code. Examples are data
                                        // that is not JSON, or an error object without errorCode.
                                        Log.e("PlaylistManager", e.getMessage());
                                        String errMsg = e.getMessage();
                                        for (PlaylistListener listener : listeners)
                                            listener.onMediaError(current, "-9999999", errMsg);
                                    }
                                }
                            });

                } catch (Exception e) {
                    // If building the request throws, the error is reported synchronously in the
                    // same way.
                    Log.e("PlaylistManager", "Failed to generate json object with error: " + e.getMessage());
                    Log.e("PlaylistManager", e.getMessage());
                    String errStr = e.getMessage();
                    for (PlaylistListener listener : listeners)
                        listener.onMediaError(current, "-9999999", errStr);
                }
            }
        } else {
            // The item argument passed to listeners here is null.
            for (PlaylistListener listener : listeners) {
                if (listener != null)
                    listener.onMediaError(current, "-9999999", "Null current playable.");
            }
        }
    }

    /**
     * onPlaylistExpanded means the item now has children and the selector has chosen among them.
     * onMediaResolved means the item has a src.
     */
    public interface PlaylistListener {

        void onMediaResolved(PlaylistItem item);

        void onMediaError(PlaylistItem item, String errorCode, String description);

        void onPlaylistExpanded(PlaylistItem item);
    }
}
