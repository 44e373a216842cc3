/*
 * Passes on a MediaPlayHandler's completion, error, video-size and duration-ready events. Each
 * event names the handler it came from, and onError returns a boolean to its caller.
 */
package com.teltetix.warpprism.player.callback;

import com.teltetix.warpprism.player.media.MediaPlayHandler;

/**
 * Receives a MediaPlayHandler's playback events.
 */
public interface PlayerListener {
    void onCompletion(MediaPlayHandler mp);

    boolean onError(MediaPlayHandler mp, int what, int extra);

    void onVideoSizeChanged(MediaPlayHandler mp, int width, int height);

    void onDurationReady(MediaPlayHandler mp);
}
