/*
 * Keeps one shared tracker that forwards each playback, play-mode, share and add-video event to an
 * AnalyticsDelegate, which is chosen when initialize runs. Callers get the instance through
 * getInstance, call initialize once with a Context, and then call the track methods, which pass
 * their arguments on unchanged.
 */
package com.teltetix.warpprism.analytics;

import android.content.Context;

public class AnalyticsTracker {
    private static AnalyticsTracker sInstance;
    /**
     * Null until initialize runs; each track method calls through it without a check, so tracking
     * before initialize throws NullPointerException.
     */
    private AnalyticsDelegate delegate;

    private AnalyticsTracker() {
        // don't allow create instance
    }

    /**
     * Creates the instance on the first call; the second check, made while holding the class lock,
     * lets a thread that waited for the lock reuse the instance another thread just built.
     */
    public static AnalyticsTracker getInstance() {
        if (sInstance == null) {
            synchronized (AnalyticsTracker.class) {
                if (sInstance == null) {
                    sInstance = new AnalyticsTracker();
                }
            }
        }
        return sInstance;
    }

    /**
     * Each call builds a fresh EzChannelTracker and replaces the previous delegate, so events
     * after a second call go to the new one.
     */
    public void initialize(Context context) {
        delegate = new EzChannelTracker();
        delegate.initialize(context);
    }

    public void trackPlayback(String contentProvider, String channelName, boolean withDongle, String playerMode) {
        delegate.trackPlayback(contentProvider, channelName, withDongle, playerMode);
    }

    public void trackPrevious() {
        delegate.trackPrevious();
    }

    public void trackStop() {
        delegate.trackStop();
    }

    public void trackSwipeStop() {
        delegate.trackSwipeStop();
    }

    public void trackNext() {
        delegate.trackNext();
    }

    public void trackLq() {
        delegate.trackLq();
    }

    public void trackHq() {
        delegate.trackHq();
    }

    public void trackShuffle() {
        delegate.trackShuffle();
    }

    public void trackSequential() {
        delegate.trackSequential();
    }

    public void trackRepeat() {
        delegate.trackRepeat();
    }

    public void trackNoRepeat() {
        delegate.trackNoRepeat();
    }

    public void trackShare(String contentProvider, String contentSource) {
        delegate.trackShare(contentProvider, contentSource);
    }

    public void trackAddVideoSuccess() {
        delegate.trackAddVideoSuccess();
    }

    /**
     * The error code is forwarded as an int; the delegate decides how it is reported.
     */
    public void trackAddVideoFailed(int error) {
        delegate.trackAddVideoFailed(error);
    }

    public void trackAddVideo() {
        delegate.trackAddVideo();
    }
}
