/*
 * Implements every PlaylistListener callback as an empty method, so a caller can register a
 * listener that ignores all events.
 */
package com.teltetix.warpprism.playlist;

public class NoOpPlaylistListener implements PlaylistManager.PlaylistListener {

    @Override
    public void onMediaResolved(PlaylistItem playable) {

    }

    @Override
    public void onMediaError(PlaylistItem playable, String errorCode, String desc) {

    }

    @Override
    public void onPlaylistExpanded(PlaylistItem playable) {

    }
}
