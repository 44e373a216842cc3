// Stands in for the cast SDK: the media player of a receiver.
package com.teltetix.androidkit.ezcast;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Keeps the player's state and tells the listener, on the main thread, when media starts or stops
 * and, once a second while playing, the play time in seconds. It learns the media's duration as
 * the phone's own player does, with android.media.MediaPlayer, and reports it in seconds after the
 * start; media it can't open is reported as failed. Media ends when its play time reaches that
 * duration: the player goes back to idle and reports the stop with Cause.ENDED. Media whose
 * duration is 0 (not known) plays until it is stopped.
 */
public class MediaPlayerApi {

    public enum State {
        IDLE, PLAYING, PAUSED
    }

    public enum Cause {
        REQUESTED, DISCONNECTED, ENDED
    }

    public interface MediaPlayerStateListener {
        void mediaPlayerDidStart(MediaPlayerApi mediaPlayerApi);

        void mediaPlayerDidStop(MediaPlayerApi mediaPlayerApi, Cause cause);

        void mediaPlayerDidFailed(MediaPlayerApi mediaPlayerApi, int reason);

        void mediaPlayerTimeDidChange(MediaPlayerApi mediaPlayerApi, long time);

        void mediaPlayerDurationIsReady(MediaPlayerApi mediaPlayerApi, long duration);
    }

    /**
     * The reason given when play is asked before connect.
     */
    private static final int NOT_CONNECTED = 1;
    /**
     * The reason given when the media can't be opened.
     */
    private static final int UNPLAYABLE = 2;
    private static final int MAX_VOLUME = 10;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MediaPlayerStateListener listener;
    private boolean connected = false;
    private State state = State.IDLE;
    private long time = 0;
    /**
     * The duration learnt from the media now playing, in seconds; 0 when not known.
     */
    private long learntDuration = 0;
    private int volume = MAX_VOLUME / 2;

    /**
     * Counts a second of play, and ends the media when its time reaches the learnt duration. It is
     * posted only while playing, and at most once at a time.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now;
            boolean ended;
            synchronized (MediaPlayerApi.this) {
                if (state != State.PLAYING) {
                    return;
                }
                now = ++time;
                ended = 0 < learntDuration && learntDuration <= now;
                if (ended) {
                    halt();
                } else {
                    mainHandler.postDelayed(this, 1000);
                }
            }
            listener.mediaPlayerTimeDidChange(MediaPlayerApi.this, now);
            if (ended) {
                listener.mediaPlayerDidStop(MediaPlayerApi.this, Cause.ENDED);
            }
        }
    };

    MediaPlayerApi(MediaPlayerStateListener listener) {
        this.listener = listener;
    }

    public synchronized void connect() {
        connected = true;
    }

    public void disconnect() {
        synchronized (this) {
            connected = false;
        }
        if (halt()) {
            reportStop(Cause.DISCONNECTED);
        }
    }

    /**
     * Media already playing is stopped first. The metadata and the given duration are not used
     * here: the duration is learnt from the media.
     */
    public void play(Context context, String url, Object metadata, long duration, String title) {
        synchronized (this) {
            if (!connected) {
                reportFailed(NOT_CONNECTED);
                return;
            }
        }
        final long seconds;
        try {
            seconds = durationOf(url);
        } catch (IOException | RuntimeException e) {
            reportFailed(UNPLAYABLE);
            return;
        }
        boolean replaced;
        synchronized (this) {
            replaced = halt();
            state = State.PLAYING;
            learntDuration = seconds;
            mainHandler.postDelayed(tick, 1000);
        }
        if (replaced) {
            reportStop(Cause.REQUESTED);
        }
        reportStart();
        reportDuration(seconds);
    }

    /**
     * Opens the media, as the phone's own player does, and reads its duration in seconds.
     */
    private static long durationOf(String url) throws IOException {
        MediaPlayer media = new MediaPlayer();
        try {
            media.setDataSource(url);
            media.prepare();
            return media.getDuration() / 1000;
        } finally {
            media.release();
        }
    }

    public void seek(int seconds) {
        long now;
        synchronized (this) {
            if (state == State.IDLE) {
                return;
            }
            time = Math.max(0, seconds);
            now = time;
        }
        reportTime(now);
    }

    public void stop() {
        if (halt()) {
            reportStop(Cause.REQUESTED);
        }
    }

    public synchronized void pause() {
        if (state == State.PLAYING) {
            state = State.PAUSED;
            mainHandler.removeCallbacks(tick);
        }
    }

    public synchronized void resume() {
        if (state == State.PAUSED) {
            state = State.PLAYING;
            mainHandler.postDelayed(tick, 1000);
        }
    }

    public synchronized State getState() {
        return state;
    }

    public synchronized void increaseVolume() {
        volume = Math.min(MAX_VOLUME, volume + 1);
    }

    public synchronized void decreaseVolume() {
        volume = Math.max(0, volume - 1);
    }

    /**
     * Ends any media and tells whether there was media to end.
     */
    private synchronized boolean halt() {
        mainHandler.removeCallbacks(tick);
        boolean active = state != State.IDLE;
        state = State.IDLE;
        time = 0;
        return active;
    }

    private void reportStart() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.mediaPlayerDidStart(MediaPlayerApi.this);
            }
        });
    }

    private void reportStop(final Cause cause) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.mediaPlayerDidStop(MediaPlayerApi.this, cause);
            }
        });
    }

    private void reportFailed(final int reason) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.mediaPlayerDidFailed(MediaPlayerApi.this, reason);
            }
        });
    }

    private void reportDuration(final long seconds) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.mediaPlayerDurationIsReady(MediaPlayerApi.this, seconds);
            }
        });
    }

    private void reportTime(final long now) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.mediaPlayerTimeDidChange(MediaPlayerApi.this, now);
            }
        });
    }
}
