/*
 * Common contract for playback backends: transport and volume control, listener registration, and
 * SurfaceTexture lifecycle callbacks. Both handlers here give positions and durations in
 * milliseconds.
 */
package com.teltetix.warpprism.player.media;

import android.graphics.SurfaceTexture;

import com.teltetix.warpprism.player.callback.PlayerListener;

public interface MediaPlayHandler {
    /**
     * startPosition is in milliseconds; an implementation may ignore displayName and imageUrl.
     */
    void play(String mediaSrc, String displayName, String imageUrl, int startPosition);
    void seekTo(int timeMs);

    void decreaseVolume();

    void increaseVolume();

    int getDuration();

    int getCurrentPosition();

    String getUrl();

    void start();
    void stop();
    void release();

    void pause();
    boolean isPlaying();
    boolean isPaused();
    boolean isPreparing();

    void addListener(PlayerListener listener);
    void removeListener(PlayerListener listener);

    void onSurfaceAvailable(SurfaceTexture surface, int width, int height);
    void onSurfaceSizeChanged(SurfaceTexture surface, int width, int height);
    boolean onSurfaceDestroyed(SurfaceTexture surface);
    void onSurfaceUpdated(SurfaceTexture surface);
}
