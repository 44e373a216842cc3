/*
 * Declares the callbacks the player controls fire: button clicks, the quality toggle with its new
 * setting, requests to skip or stop, and the end of playback.
 */
package com.teltetix.warpprism.player.callback;

/**
 * Receives the user's actions on the player controls.
 */
public interface PlaybackController {
    void onCastClicked();

    void onQualityChanged(boolean isHighQuality);

    void onNextRequested();

    void onStopRequested();

    void onPlayPauseClicked();

    void onNextClicked();

    void onPreviousClicked();

    void onCloseClicked();

    void onAddToChannelClicked();

    void onPlaybackFinished();
}
