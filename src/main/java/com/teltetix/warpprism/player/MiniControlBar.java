/*
 * Drives a compact player bar whose views are looked up in the hosting activity's layout. Button
 * clicks are forwarded to a PlaybackController, and clicks are ignored until setController
 * supplies one. As a playlist listener, the bar reacts to onMediaResolved by loading the
 * thumbnail, setting the title and enabling the controls. showLoading, hideLoading, setPlaying and
 * setRemainingTime hop onto the UI thread themselves. reset, setControlsHidden,
 * setControlsEnabled, setCastSelected and setTitle change views directly and so expect UI-thread
 * callers.
 */
package com.teltetix.warpprism.player;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.teltetix.ezchannel.R;
import com.teltetix.warpprism.util.DurationFormatter;
import com.teltetix.warpprism.util.ImageLoader;
import com.teltetix.warpprism.util.NoOpImageCallback;
import com.teltetix.warpprism.player.callback.PlaybackController;
import com.teltetix.warpprism.playlist.PlaylistItem;
import com.teltetix.warpprism.playlist.PlaylistManager;

/**
 * Mini playback control bar.
 */
public class MiniControlBar implements PlaylistManager.PlaylistListener {
    private MediaControl playerControl = null;
    /**
     * Null until setController; every click handler checks it before forwarding.
     */
    private PlaybackController controller = null;

    private Activity activity = null;
    private View controlView = null;
    private ToggleButton playToggleButton = null;
    private ImageButton playStopButton = null;
    private ImageButton playNextButton = null;
    private ImageButton playPreviousButton = null;
    private ImageView thumbView = null;
    private TextView titleText = null;
    private TextView remainingTimeText = null;
    private ImageButton castSwitchButton = null;
    private ProgressBar loadingIndicator = null;

    /**
     * Built lazily by setRemainingTime and cleared by onMediaResolved, so each item gets its own
     * formatter.
     */
    private DurationFormatter timeFormatter = null;
    /**
     * Mirrors the last value passed to setControlsEnabled.
     */
    private boolean enabled = false;

    private MiniControlBar() {
    }

    /**
     * The activity must already have its layout set, because every button gets a click listener as
     * soon as it is looked up.
     */
    public MiniControlBar(Activity activity, MediaControl playerControl) {
        this.activity = activity;
        this.playerControl = playerControl;

        this.controlView = activity.findViewById(R.id.mini_control_view);

        this.thumbView = (ImageView) activity.findViewById(R.id.mini_thumb);
        this.titleText = (TextView) activity.findViewById(R.id.mini_media_text);
        this.remainingTimeText = (TextView) activity.findViewById(R.id.mini_media_remaining_time);

        this.playNextButton = (ImageButton) activity.findViewById(R.id.mini_play_next);
        this.playNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("EzMediaControlBar", "play next clicked.");
                if (controller != null) {
                    controller.onNextClicked();
                }
            }
        });
        this.playPreviousButton = (ImageButton) activity.findViewById(R.id.mini_play_previous);
        this.playPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("EzMediaControlBar", "play previous clicked.");
                if (controller != null) {
                    controller.onPreviousClicked();
                }
            }
        });
        this.playToggleButton = (ToggleButton) activity.findViewById(R.id.mini_play_toggle);
        this.playToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("EzMediaControlBar", "play toggle clicked.");
                if (controller != null) {
                    controller.onPlayPauseClicked();
                }
            }
        });
        this.playStopButton = (ImageButton) activity.findViewById(R.id.mini_control_play_stop);
        this.playStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controller != null) {
                    controller.onCloseClicked();
                }
            }
        });
        this.castSwitchButton = (ImageButton) activity.findViewById(R.id.mini_cast_switch);
        this.castSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("EzMediaControlBar", "cast switch clicked.");
                if (controller != null) {
                    controller.onCastClicked();
                }
            }
        });

        this.loadingIndicator = (ProgressBar) activity.findViewById(R.id.mini_loading_indicator);
    }

    public void setController(PlaybackController controller) {
        this.controller = controller;
    }

    /**
     * Returns the bar to its empty state: controls disabled, texts blank, and the play toggle
     * shown instead of the spinner. The thumbnail and the time formatter are left as they are.
     */
    public void reset() {
        setControlsEnabled(false);
        titleText.setText("");
        remainingTimeText.setText("");
        playToggleButton.setVisibility(View.VISIBLE);
        loadingIndicator.setVisibility(View.INVISIBLE);
    }

    /**
     * GONE also frees the bar's layout space, not just its pixels.
     */
    public void setControlsHidden(boolean hide) {
        if (hide) {
            controlView.setVisibility(View.GONE);
        } else {
            controlView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The cast switch is not included, so it stays clickable while the playback buttons are
     * disabled.
     */
    public void setControlsEnabled(boolean enable) {
        this.enabled = enable;

        playToggleButton.setEnabled(enabled);
        playNextButton.setEnabled(enabled);
        playPreviousButton.setEnabled(enabled);
        playStopButton.setEnabled(enabled);
    }

    public boolean isControlsEnabled() {
        return enabled;
    }

    public void setCastSelected(boolean selected) {
        castSwitchButton.setSelected(selected);
    }

    /**
     * runOnUiThread runs the change at once on the UI thread or queues it from any other thread.
     * The toggle and the spinner share a spot and are swapped.
     */
    public void showLoading() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playToggleButton.setVisibility(View.INVISIBLE);
                loadingIndicator.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideLoading() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playToggleButton.setVisibility(View.VISIBLE);
                loadingIndicator.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void setPlaying(final boolean playing) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // setChecked only changes the toggle's state; the click listener fires on user
                // clicks, so this does not call back into the controller.
                playToggleButton.setChecked(playing);
            }
        });
    }

    /**
     * A negative value shows "--:--". The formatter is built from the first non-negative value
     * received after onMediaResolved and is reused for later values of the same item.
     */
    public void setRemainingTime(final long milliseconds) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For example, if the first value is 125000 ms, the formatter is built from
                // 125000. A later 60000 is then formatted by that same formatter.
                if (timeFormatter == null && milliseconds >= 0) {
                    timeFormatter = new DurationFormatter(milliseconds);
                }

                if (milliseconds < 0) {
                    remainingTimeText.setText("--:--");
                } else {
                    // The leading "- " marks the text as time remaining.
                    remainingTimeText.setText("- " + timeFormatter.formatFixedWidth(milliseconds));
                }
            }
        });
    }

    @Override
    public void onMediaResolved(final PlaylistItem item) {
        // A null item is ignored, leaving the previous title and controls.
        if ( item != null ) {
            // When the item has no image, the previous item's thumbnail stays in place.
            if (item.getImage() != null) {
                new ImageLoader(item.getImage()).load(new NoOpImageCallback() {
                    @Override
                    public void onLoaded(Bitmap bitmap) {
                        thumbView.setImageBitmap(bitmap);
                    }
                });
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ( item != null ) {
                        // Cleared on the UI thread, after any update already queued for the previous
                        // item, so the next setRemainingTime builds a new formatter from this
                        // item's time.
                        timeFormatter = null;
                        setTitle(item.getTitle());
                        // Selecting the TextView is what lets marquee ellipsizing scroll, if the
                        // layout uses it.
                        titleText.setSelected(true);
                        // Controls are enabled only once an item has resolved; reset disables them
                        // again.
                        setControlsEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * Errors do not change the bar.
     */
    @Override
    public void onMediaError(PlaylistItem item, String errorCode, String description) {

    }

    /**
     * Expansion does not change the bar.
     */
    @Override
    public void onPlaylistExpanded(PlaylistItem item) {

    }

    /**
     * Changes the view directly, which is why onMediaResolved calls it from its UI-thread
     * runnable. A null title shows the untitled-video string.
     */
    public void setTitle(String title) {
        if (title != null) {
            titleText.setText(title);
        } else {
            titleText.setText(R.string.title_untitled_video);
        }

    }

}
