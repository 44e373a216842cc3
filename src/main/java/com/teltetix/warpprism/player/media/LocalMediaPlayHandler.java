/*
 * Plays media on the device with an Android MediaPlayer and reports its events to PlayerListeners.
 * The handler registers itself for every player callback. prepare resets the player and loads the
 * source asynchronously, and onPrepared reports size and duration, starts playback unless a pause
 * was requested, then seeks to the stored start position. The paused and preparing flags let start
 * and pause calls made during preparation be recorded and applied in onPrepared. Video goes to a
 * Surface built from a SurfaceTexture and owned here. release must be the last call, since it
 * nulls the player the other methods use.
 */
package com.teltetix.warpprism.player.media;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;

import com.teltetix.warpprism.player.callback.PlayerListener;

import java.util.ArrayList;
import java.util.List;

public class LocalMediaPlayHandler implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayHandler {
    private MediaPlayer mediaPlayer;
    private String mediaSrc;
    private Activity activity;
    /**
     * addListener rejects duplicates; callbacks go out in the order listeners were added.
     */
    private List<PlayerListener> listeners = new ArrayList<>();
    /**
     * Milliseconds to seek to once prepared; 0 means start from the beginning.
     */
    private int startPosition;
    /**
     * Records a pause request even while preparing, so onPrepared leaves the player unstarted.
     */
    private boolean paused = false;
    private boolean preparing = false;
    /**
     * The Surface made for the current SurfaceTexture, released when that texture is destroyed or
     * this handler is released.
     */
    private Surface videoSurface;

    public LocalMediaPlayHandler(Activity activity) {
        this.activity = activity;
        mediaPlayer = new MediaPlayer();
        // Audio goes to the music stream, the same stream the volume methods adjust.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public int getCurrentPosition() {
        // A paused or stopped player reports position 0, not where it stopped.
        if (!mediaPlayer.isPlaying()) {
            return 0;
        }
        return mediaPlayer.getCurrentPosition();
    }

    public String getUrl() {
        return mediaSrc;
    }

    public void start() {
        // Starting during preparation is not valid for MediaPlayer; clearing paused below makes
        // onPrepared start it instead.
        if (!isPreparing()) {
            mediaPlayer.start();
        }
        this.paused = false;
    }

    public void stop() {
        if (mediaPlayer.isPlaying() || isPaused()) {
            Log.d("EzLocalMediaPlayHandler", "is playing or pause, stop it");
            mediaPlayer.stop();
            this.paused = false;
        } else {
            Log.d("EzLocalMediaPlayHandler", "not playing, no stop");
        }
        // reset always runs, returning the player to the idle state setDataSource needs and
        // dropping any preparation in progress.
        mediaPlayer.reset();

    }

    @Override
    public void release() {
        stop();
        listeners.clear();
        // The surface is detached before the player is released; videoSurface is freed afterwards.
        mediaPlayer.setSurface(null);
        mediaPlayer.release();
        mediaPlayer = null;
        if (videoSurface != null) {
            videoSurface.release();
            videoSurface = null;
        }
    }

    public void pause() {
        if (!preparing) {
            mediaPlayer.pause();
        }
        this.paused = true;
    }

    @Override
    public void decreaseVolume() {
        ((AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
    }

    @Override
    public void increaseVolume() {
        ((AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
    }

    public void prepare(String path, int startPosition) {
        try {
            // If setDataSource or prepareAsync throws, listeners get onError as for an error the
            // player reports, and preparing is cleared.
            preparing = true;
            stop();
            Log.d("EzLocalMediaPlayHandler", "PrepareAsync called!");
            this.mediaSrc = path;
            this.startPosition = startPosition;
            mediaPlayer.setDataSource(mediaSrc);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("EzLocalMediaPlayHandler", "Failed to play with error: " + e.getMessage() + " for src: " + path);
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /**
     * displayName and imageUrl are ignored; the start position is applied in onPrepared.
     */
    public void play(String mediaSrc, String displayName, String imageUrl, int startPosition) {
        prepare(mediaSrc, startPosition);
    }

    public void seekTo(int timeMs) {
        mediaPlayer.seekTo(timeMs);
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isPreparing() {
        return preparing;
    }

    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log.d("EzLocalMediaPlayHandler", "onVideoSizeChanged - width: "
                + width + " height: " + height);
        for (int i = 0; i < listeners.size(); ++i) {
            // The listener receives this handler, or null when the callback has no player.
            if(mp != null) {
                listeners.get(i).onVideoSizeChanged(this,
                        width, height);
            } else{
                listeners.get(i).onVideoSizeChanged(null,
                        width, height);
            }
        }
    }

    public void onPrepared(MediaPlayer mp) {
        preparing = false;
        // Listeners get the video size before onDurationReady.
        onVideoSizeChanged(mp, mp.getVideoWidth(), mp.getVideoHeight());
        notifyPrepared();
        if (mp != null) {
            Log.d("EzLocalMediaPlayHandler", "onPrepared get duration:"+mp.getDuration());
            if (!isPaused()) {
                mp.start();
            }
            // Seeking follows start, so a startPosition of 30000 begins playback 30 seconds in; it
            // is cleared once used.
            if (startPosition > 0) {
                mp.seekTo(startPosition);
                startPosition = 0;
            }
        }
    }

    private void notifyPrepared() {
        for (int i = 0; i < listeners.size(); ++i) {
            listeners.get(i).onDurationReady(this);
        }
    }

    public void onCompletion(MediaPlayer mp) {
        for (int i = 0; i < listeners.size(); ++i) {
            listeners.get(i).onCompletion(this);
        }
    }

    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.d("EzLocalMediaPlayHandler", "onInfo - what: " + what
                + " extra: " + extra);
        // Info events are only logged; false marks them as not handled.
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("EzLocalMediaPlayHandler", "onError - what: " +
                what + " extra: " + extra);
        // Preparation counts as over for every error, including -38 and the ones prepare raises
        // itself.
        preparing = false;
        // Error -38 is not reported to listeners
        if (what == -38) {
            return false;
        }
        for (int i = 0; i < listeners.size(); ++i) {
            listeners.get(i).onError(this, what, extra);
        }
        // Returning false lets MediaPlayer also call onCompletion for errors it reports, so
        // listeners then get onCompletion too; errors raised from prepare do not go through
        // MediaPlayer and get no such call.
        return false;
    }

    @Override
    public void onSurfaceAvailable(SurfaceTexture surface, int width, int height) {
        // Without a player, as after release, the texture is ignored and no Surface is made.
        if (mediaPlayer != null) {
            videoSurface = new Surface(surface);
            mediaPlayer.setSurface(videoSurface);
        }
    }

    @Override
    public void onSurfaceSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceDestroyed(SurfaceTexture surface) {
        if (mediaPlayer != null) {
            // Detaches the player before releasing the Surface it was drawing into.
            mediaPlayer.setSurface(null);
        }
        if (videoSurface != null) {
            videoSurface.release();
            videoSurface = null;
        }
        return false;
    }

    @Override
    public void onSurfaceUpdated(SurfaceTexture surface) {
    }

    @Override
    public void addListener(PlayerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(PlayerListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }
}
