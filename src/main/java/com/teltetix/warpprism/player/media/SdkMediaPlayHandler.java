/*
 * Controls playback on a remote device through the EzCast SDK. authorize must be called first:
 * once authorization is granted, or no authorization API is built, connectPlayer creates the
 * MediaPlayerApi and the PlayerCallback gets onSuccess; until then play only logs and the other
 * controls do nothing. play and stop run on a single-thread executor, so they happen in the order
 * submitted, and the SDK's state listener feeds time, duration and stop events back into fields
 * and listener calls. The SDK counts in seconds, which the getters and seekTo convert from and to
 * milliseconds.
 */
package com.teltetix.warpprism.player.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;

import com.teltetix.androidkit.ezcast.AuthorizationApi;
import com.teltetix.androidkit.ezcast.AuthorizationApiBuilder;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.androidkit.ezcast.MediaPlayerApiBuilder;
import com.teltetix.warpprism.player.callback.PlayerCallback;
import com.teltetix.warpprism.player.callback.PlayerListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SdkMediaPlayHandler implements MediaPlayHandler {
    private PlayerCallback callback;
    private AuthorizationApi authorizationApi;
    private MediaPlayerApi mediaPlayerApi;
    private String mediaSrc;
    /**
     * One thread, so queued play and stop tasks never overlap and run in call order; release shuts
     * it down.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private long duration = 0;
    /**
     * Makes onDurationReady go out once per play, whichever of the duration or time callbacks
     * comes first.
     */
    private boolean durationKnown = false;
    private long currentTime = 0;
    /**
     * Seconds to seek to once the duration is ready; 0 means no pending seek.
     */
    private long seekTarget = 0;
    private Context context;
    private String imageUrl;
    private Bitmap thumbnail;
    private SurfaceHolder surfaceHolder;
    private HolderImageDrawer mImageDrawer;
    /**
     * Set initially, when the handler itself stops playback, and on failure; mediaPlayerDidStop
     * reports onCompletion only when it is false, so only stops the handler did not request count
     * as completion.
     */
    private boolean stopped = true;
    private boolean preparing = false;
    private DeviceInfo deviceInfo;
    private List<PlayerListener> listeners = new ArrayList<>();

    public SdkMediaPlayHandler(Context context, final DeviceInfo info) {
        this.context = context;
        this.deviceInfo = info;
    }

    public void setCallback(PlayerCallback callback) {
        this.callback = callback;
    }

    @Override
    public int getDuration() {
        // duration is in seconds, so 125 gives 125000 ms.
        return (int) (duration * 1000);
    }

    @Override
    public int getCurrentPosition() {
        // Whole seconds only: a currentTime of 42 reads as 42000.
        return (int) (currentTime * 1000);
    }

    @Override
    public String getUrl() {
        return mediaSrc;
    }

    public void authorize() {
        authorize(deviceInfo);
    }

    private void authorize(final DeviceInfo device) {
        authorizationApi = new AuthorizationApiBuilder(EzCastSdk.getSharedSdk(), deviceInfo).setAuthorizationListener(new AuthorizationApi.AuthorizationListener() {
            @Override
            public void authorizationIsGranted(AuthorizationApi authorizationApi, int total, int position) {
                Log.d("EzSdkMediaPlayHandler", "authorizationIsGranted");
                // connectPlayer builds mediaPlayerApi before onSuccess, so a caller may call play
                // from that callback.
                connectPlayer(device);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void authorizationIsDenied(AuthorizationApi authorizationApi, DeniedReason reason) {
                Log.d("EzSdkMediaPlayHandler", "authorizationIsDenied");
                if (callback != null) {
                    callback.onError(reason.toString());
                }
            }
        }).build();

        // A null authorization API is taken to mean no authorization is needed, so the player is
        // connected at once.
        if (authorizationApi != null) {
            authorizationApi.connect();
            authorizationApi.requestToDisplay(0, 0);
        } else {
            Log.d("EzSdkMediaPlayHandler", "Don't need to authorize");
            connectPlayer(device);
            if (callback != null) {
                callback.onSuccess();
            }
        }

    }

    private void connectPlayer(final DeviceInfo device) {
        mediaPlayerApi = new MediaPlayerApiBuilder(EzCastSdk.getSharedSdk(), device).setMediaPlayerStateListener(new MediaPlayerApi.MediaPlayerStateListener() {

            @Override
            public void mediaPlayerDidStart(MediaPlayerApi api) {
                // A start clears stopped, so a later stop the handler did not request is reported
                // as completion.
                currentTime = 0;
                stopped = false;
            }

            @Override
            public void mediaPlayerDidStop(MediaPlayerApi api, MediaPlayerApi.Cause cause) {
                currentTime = 0;
                if (!stopped) {
                    for (int i = 0; i < listeners.size(); ++i) {
                        listeners.get(i).onCompletion(SdkMediaPlayHandler.this);
                    }
                }
            }

            @Override
            public void mediaPlayerDidFailed(MediaPlayerApi api, int reason) {
                Log.e("EzSdkMediaPlayHandler", "mediaPlayerDidFailed:" + reason);
                currentTime = 0;
                // Failure sets stopped, so a stop callback after it is not also reported as
                // completion.
                stopped = true;
                notifyError(reason);
            }

            @Override
            public void mediaPlayerTimeDidChange(MediaPlayerApi api, long time) {
                currentTime = time;
                // If time updates arrive before any duration, listeners get onDurationReady once so
                // they do not keep waiting, and preparing ends here too.
                if (0 == duration && !durationKnown) {
                    durationKnown = true;
                    preparing = false;
                    notifyPrepared();
                }
            }

            @Override
            public void mediaPlayerDurationIsReady(MediaPlayerApi api, long seconds) {

                Log.d("EzSdkMediaPlayHandler", "mediaPlayerDurationIsReady:");
                // The pending seek is sent once the media's duration is known; for example a play
                // at 30000 ms seeks to 25 seconds here and clears the target.
                if (0 < seekTarget) {
                    Log.d("EzSdkMediaPlayHandler", "seek to " + seekTarget);
                    mediaPlayerApi.seek((int) (seekTarget));
                    seekTarget = 0;
                }
                duration = seconds;
                preparing = false;
                notifyPrepared();
                // Setting durationKnown keeps the time-change path from sending a second
                // onDurationReady.
                durationKnown = true;
            }
        }).build();
        if (mediaPlayerApi != null) {
            mediaPlayerApi.connect();
        }
    }

    private void notifyPrepared() {
        for (int i = 0; i < listeners.size(); ++i) {
            listeners.get(i).onDurationReady(this);
        }
    }

    /**
     * Ends preparing and passes a failure to listeners as onError, with the reason as both codes.
     */
    private void notifyError(int reason) {
        preparing = false;
        for (int i = 0; i < listeners.size(); ++i) {
            listeners.get(i).onError(this, reason, reason);
        }
    }

    public void resumePlayback() {
        if (mediaPlayerApi != null) {
            mediaPlayerApi.resume();
        }
    }

    @Override
    public void stop() {
        if (mediaPlayerApi != null) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    // stopped is set on the executor thread just before the stop, so it is ordered
                    // against any play still queued.
                    stopped = true;
                    mediaPlayerApi.stop();
                }
            });
        }

    }

    @Override
    public void seekTo(int timeMs) {
        if (mediaPlayerApi != null) {
            // Milliseconds become whole seconds: 90500 seeks to 90.
            mediaPlayerApi.seek(timeMs / 1000);
        }
    }

    @Override
    public boolean isPlaying() {
        // State comes from the SDK, not from flags kept here.
        return mediaPlayerApi != null && MediaPlayerApi.State.PLAYING == mediaPlayerApi.getState();
    }

    @Override
    public boolean isPaused() {
        return mediaPlayerApi != null && MediaPlayerApi.State.PAUSED == mediaPlayerApi.getState();
    }

    @Override
    public boolean isPreparing() {
        return preparing;
    }

    @Override
    public void release() {
        // Set first so the stop below does not trigger onCompletion; this stop runs directly, not
        // on the executor, whose thread ends once the tasks already submitted are done.
        stopped = true;
        executor.shutdown();
        if (authorizationApi != null) {
            authorizationApi.cancelPendingRequest();
            authorizationApi.disconnect();
            authorizationApi = null;
        }
        if (mediaPlayerApi != null) {
            mediaPlayerApi.stop();
            mediaPlayerApi.disconnect();
            mediaPlayerApi = null;
        }
    }

    @Override
    public void start() {
        if (!isPlaying()) {
            resumePlayback();
        }
    }

    public void pause() {
        if (mediaPlayerApi != null) {
            mediaPlayerApi.pause();
        }
    }

    public void play(final String url, final String name, final String photoUrl, final int position) {

        if (mediaPlayerApi != null) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    // Example for the seek target: position 30000 gives 25 seconds, 4000 gives 4
                    // because -1 is not positive, and 5000 gives 5 because 0 is not positive.
                    try {
                        // Seek target in seconds, starting 5 seconds before the requested position when possible
                        seekTarget = position / 1000 - 5 > 0 ? position / 1000 - 5 : position / 1000;
                        mediaSrc = url;
                        imageUrl = photoUrl;
                        thumbnail = null;
                        // Each play makes a new drawer for the thumbnail; with a null
                        // surfaceHolder, loadImage returns without loading anything.
                        mImageDrawer = new HolderImageDrawer(surfaceHolder);
                        mImageDrawer.loadImage(imageUrl);
                        // Clearing these means the next duration or time callback sends exactly
                        // one onDurationReady for this media.
                        duration = 0;
                        durationKnown = false;
                        preparing = true;
                        if (MediaPlayerApi.State.PAUSED == mediaPlayerApi.getState() ||
                                MediaPlayerApi.State.PLAYING == mediaPlayerApi.getState()) {
                            // Setting stopped first keeps the stop of the current media from being
                            // reported as completion.
                            stopped = true;

                            mediaPlayerApi.stop();
                        }
                        mediaPlayerApi.play(context, url, null, -1L, name);
                    } catch (Exception ex) {
                        Log.e("EzSdkMediaPlayHandler", "Failed to play media with src: " + url);
                        // Any exception here ends preparing and reaches listeners as
                        // MEDIA_ERROR_UNKNOWN.
                        notifyError(MediaPlayer.MEDIA_ERROR_UNKNOWN);
                    }
                }
            });
        } else {
            // No player means authorize has not connected one yet or release has run; the request
            // is dropped.
            Log.e("EzSdkMediaPlayHandler", "MediaPlayerApi is not initialized.");
        }
    }

    @Override
    public void decreaseVolume() {
        if (mediaPlayerApi != null) {
            mediaPlayerApi.decreaseVolume();
        }
    }

    @Override
    public void increaseVolume() {
        if (mediaPlayerApi != null) {
            mediaPlayerApi.increaseVolume();
        }
    }


    @Override
    public void addListener(PlayerListener listener) {
        // Duplicates are ignored; listeners are called in the order added.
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

    /**
     * Video is not shown through the SurfaceTexture in this handler, so these callbacks do
     * nothing.
     */
    @Override
    public void onSurfaceAvailable(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceDestroyed(SurfaceTexture surface) {
        return false;
    }

    @Override
    public void onSurfaceUpdated(SurfaceTexture surface) {

    }
}
