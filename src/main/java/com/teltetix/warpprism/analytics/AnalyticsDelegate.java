/*
 * Declares the events a tracker passes on to an analytics backend. initialize() is called once
 * with a Context. After that there is one call per playback action, playback-mode or quality
 * switch, share, and add-video outcome.
 */
package com.teltetix.warpprism.analytics;

import android.content.Context;

/**
 * Receives the events AnalyticsTracker forwards.
 */
public interface AnalyticsDelegate {
    void initialize(Context context);

    void trackPlayback(String contentProvider, String channelName, boolean withDongle, String playerMode);

    void trackPrevious();

    void trackSwipeStop();

    void trackStop();

    void trackNext();

    void trackShare(String contentProvider, String contentSource);

    void trackRepeat();

    void trackNoRepeat();

    void trackSequential();

    void trackShuffle();

    void trackLq();

    void trackHq();

    void trackAddVideo();

    void trackAddVideoSuccess();

    void trackAddVideoFailed(int error);
}
