/*
 * Runs one shared media player screen that slides a player view between a collapsed strip at the
 * bottom of the screen and a full-screen view, and switches playback between a local handler and a
 * cast device handler. init must run first: it binds the activity's views, builds the player,
 * control and playlist views, and installs touch, layout and orientation handling. After that, the
 * play methods use the playlist set through setPlaylist or made by playItem. Playlist, control and
 * player-view callbacks come back here and drive the mini control bar, analytics, error reports,
 * history uploads and the player service. The flags fullPlayerShown, castMode and animating are
 * shared by the animations, gestures and orientation handling, and decide which of them take
 * effect.
 */
package com.teltetix.warpprism.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezchannel.R;
import com.teltetix.warpprism.activities.EzAddToChannelActivity;
import com.teltetix.warpprism.activities.EzCastDeviceSelectActivity;
import com.teltetix.warpprism.analytics.AnalyticsTracker;
import com.teltetix.warpprism.analytics.ContentSourceUtils;
import com.teltetix.warpprism.bridge.JsBridgeDispatcher;
import com.teltetix.warpprism.device.NoneDevice;
import com.teltetix.warpprism.ezchannel.EzChannelApiManager;
import com.teltetix.warpprism.report.EzReportManager;
import com.teltetix.warpprism.util.DisplayUtils;
import com.teltetix.warpprism.playlist.JsonPlaylistItem;
import com.teltetix.warpprism.playlist.PlaylistItem;
import com.teltetix.warpprism.playlist.PlaylistManager;
import com.teltetix.warpprism.player.callback.PlaybackController;
import com.teltetix.warpprism.player.listener.PlaybackListener;
import com.teltetix.warpprism.player.callback.PlayerCallback;
import com.teltetix.warpprism.player.listener.PlayerGestureListener;
import com.teltetix.warpprism.player.media.LocalMediaPlayHandler;
import com.teltetix.warpprism.player.media.MediaPlayHandler;
import com.teltetix.warpprism.player.media.SdkMediaPlayHandler;
import com.teltetix.warpprism.prefs.PlayerPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives playlist, control-bar, playlist-view and player-view callbacks in one object, so every
 * event updates the same views and flags.
 */
public class EzMediaPlayerManager implements PlaylistManager.PlaylistListener, MediaControl.ControlListener, PlaybackController, PlaylistView.PlaylistItemListener, PlayerView.PlayerViewListener
{
    /**
     * The single instance, created on the first getInstance call and kept for the life of the
     * process, so its views belong to whichever activity last called init.
     */
    private static EzMediaPlayerManager instance = null;

    private String aiurVersion = null;
    private boolean historyUploaded = false;
    private boolean controlsEnabled = true;
    private String pageScript;
    private boolean autoHide = false;
    private GestureDetector gestureDetector;
    private int videoWidth;
    private int videoHeight;
    private List<StateListener> stateListeners = new ArrayList<>();

    private EzMediaPlayerManager() {
    }

    /**
     * Checks the field both outside and inside the class lock, so concurrent first callers still
     * end up sharing one instance.
     */
    public static EzMediaPlayerManager getInstance(){
        if(instance == null){
            synchronized (EzMediaPlayerManager.class){
                if(instance == null){
                    instance = new EzMediaPlayerManager();
                }
            }
        }
        return instance;
    }

    /**
     * Listeners are told when the full player is shown or hidden; each call is posted to the UI
     * thread.
     */
    public interface StateListener {
        public void onShown();
        public void onHidden();
    }

    @Override
    public void onMediaResolved(PlaylistItem item) {
        // The provider, channel, window size and dongle flag are computed from the current mode at
        // the moment the media resolves, so the same item is reported as "mini" or "full"
        // depending on the player's state then.
        String contentProvider = ContentSourceUtils.parseProviderName(item);
        String channelName = ContentSourceUtils.getContentSource(item);
        String windowSize = isFullPlayer() ? "full" : "mini";
        boolean dongle = !isLocalPlayer();
        Log.d(TAG, "contentProvider: " + contentProvider + " channelName: " + channelName + " playerMode: " + windowSize + " withDongle: " + dongle);
        AnalyticsTracker.getInstance().trackPlayback(contentProvider, channelName, dongle, windowSize);
        // This lets the new item upload its history once in onProgress.
        historyUploaded = false;
    }

    @Override
    public void onMediaError(PlaylistItem item, String errorCode, String description) {
        // Reports are sent only for a known item, together with the version string passed to
        // setAiurVersion, which stays null until that is called.
        if (item != null) {
            EzReportManager.getInstance().sendReport(activity, item, errorCode, description, aiurVersion);
        }
    }

    @Override
    public void onPlaylistExpanded(PlaylistItem item) {

    }

    private static final String TAG = "EzMediaPlayerManager";

    /**
     * Set by init and used for every view lookup, resource read, service call and UI-thread post,
     * so all of those need init to have run.
     */
    protected Activity activity;

    private RelativeLayout channelLayout = null;
    private RelativeLayout mediaPlayerLayout = null;
    protected View uniPlayerView = null;
    private View miniControlView = null;
    /**
     * The handler that plays media: the one passed to init, then a LocalMediaPlayHandler or
     * SdkMediaPlayHandler chosen by switchDevice.
     */
    private MediaPlayHandler currentPlayer = null;
    private PlayerView miniPlayer = null;
    private LinearLayout mediaHolder = null;
    private MediaControl playerControl = null;
    private MiniControlBar controlBar = null;
    private PlaylistView playlistView = null;
    protected PlaylistManager playlist = null;
    /**
     * True while the full player is shown: animateExpand and
     * showFullPlayer set it, while collapse and dragTo clear it. The orientation receiver, the
     * touch snap and exitCastMode all read it with that meaning.
     */
    private boolean fullPlayerShown = false;
    /**
     * True while the player layout sits inside mediaHolder for a cast device; it changes how
     * isFullPlayer, resizing and dragging behave.
     */
    private boolean castMode = false;

    /**
     * Given in dp to init and stored there in pixels; it is how much of the collapsed player stays
     * visible above the bottom of the screen.
     */
    private int bottomMargin = 50;

    public void setPageScript(String pageScript){
        this.pageScript=pageScript;
    }

    private BroadcastReceiver orientationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "receive orientation change");
            // The orientation comes from the "orientation" extra of a local "orientation-change"
            // broadcast, and defaults to portrait when the extra is missing.
            int orientation = intent.getIntExtra("orientation", Configuration.ORIENTATION_PORTRAIT);

            Rect screenSize = DisplayUtils.getScreenRect(activity);
            // The full player keeps its state through the turn and only resizes: portrait shows
            // the list under a 16:9 video, landscape hides the list and fills the screen.
            if (fullPlayerShown) {
                if (Configuration.ORIENTATION_PORTRAIT == orientation) {//Turn from landscape to portrait
                    playlistView.setListHidden(false);
                    // Screen height divided by the aspect scale equals width times 0.5625, so a
                    // 1080-pixel-wide portrait screen gets a 607-pixel-high video.
                    miniPlayer.setSize(screenSize.width(), (int) (screenSize.height() / getAspectScale()));
                    resetMediaHolderHeight();
                } else {//Turn from portrait to landscape
                    playlistView.setListHidden(true);
                    // A zero duration snaps the player to the top at once, and also marks the full
                    // player as shown.
                    animateExpand(0);
                    miniPlayer.setSize(screenSize.width(), screenSize.height());
                    if (castMode) {
                        // In cast mode the player layout is inside mediaHolder, so the holder has
                        // to grow to the full screen height too.
                        expandMediaHolder();
                    }
                }
            } else {
                if (Configuration.ORIENTATION_PORTRAIT == orientation) {//Turn from landscape to portrait
                    // When the player is not full, turning to portrait always drops it back to the
                    // collapsed strip at once.
                    collapse(0);
                    playlistView.setListHidden(false);
                    if (castMode) {
                        miniPlayer.setSize(screenSize.width(), (int) (screenSize.height() / getAspectScale()));
                        resetMediaHolderHeight();
                    }
                } else {//Turn from portrait to landscape
                    // A visible mini player goes full screen in landscape; a hidden one stays
                    // collapsed.
                    if (!miniPlayer.isHidden()) {
                        showFullPlayer(0);
                        if (castMode) {
                            miniPlayer.setSize(screenSize.width(), screenSize.height());
                            playlistView.setListHidden(true);
                            expandMediaHolder();
                        }
                        // Clears the flag that showFullPlayer just set, so the touch snap and the
                        // next orientation event treat the player as not full.
                        fullPlayerShown = false;
                    } else {
                        collapse(0);
                    }
                }
            }
        }
    };

    /**
     * Each listener is posted to the UI thread separately, so listeners can be notified from any
     * thread; notifyHidden does the same for onHidden.
     */
    private void notifyShown() {
        for (int index = 0; index < stateListeners.size(); index++) {
            final StateListener listener = stateListeners.get(index);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onShown();
                }
            });
        }
    }

    private void notifyHidden() {
        for (int index = 0; index < stateListeners.size(); index++) {
            final StateListener listener = stateListeners.get(index);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onHidden();
                }
            });
        }
    }

    // Ratio of the screen height to a 16:9 frame spanning the screen width
    private float getAspectScale() {
        Rect screenSize = DisplayUtils.getScreenRect(activity);
        int screenWidth = screenSize.width();
        int screenHeight = screenSize.height();
        // 0.5625 is 9/16. Example: a 1080 by 1920 screen gives a frame height of 607.5 and a scale
        // of about 3.16; in landscape, 1920 by 1080 gives 1080 and a scale of 1.0.
        float height = screenWidth * 0.5625f;
        return screenHeight / height;
    }

    /**
     * Only acts when the player is not already full; it unhides the mini player first so the
     * expansion is visible.
     */
    public void expand() {
        if (!isFullPlayer()) {
            miniPlayer.setHidden(false);
            showFullPlayer(300);
        }
    }

    /**
     * Ignored in cast mode, where the player layout is moved into mediaHolder and has no mini
     * position.
     */
    public void setMiniPlayerLocation(float miniPlayerLocationX, float miniPlayerLocationY) {
        if (!castMode) {
            miniPlayer.setPosition(miniPlayerLocationX, miniPlayerLocationY);
        }
    }

    /**
     * True from the start of animateExpand until its animation ends; while it is set, dragging and
     * the release snap are ignored.
     */
    private boolean animating = false;

    public JsBridgeDispatcher init(Activity activity, MediaPlayHandler player, int bottomMargin) {
        this.activity = activity;
        currentPlayer = player;

        // Converted once here; every later use of bottomMargin is in pixels. Example: 50 dp at
        // density 3 is 150 px.
        this.bottomMargin = DisplayUtils.dpToPx(this.activity, bottomMargin);

        channelLayout = (RelativeLayout) activity.findViewById(R.id.channel_layout);
        mediaPlayerLayout = (RelativeLayout) activity.findViewById(R.id.media_player);
        uniPlayerView = activity.findViewById(R.id.media_uni_player);
        // Starts the player collapsed: with a 1920-pixel screen and a 150-pixel margin the view's
        // top sits at y 1770.
        uniPlayerView.setY(DisplayUtils.getScreenRect(this.activity).height() - this.bottomMargin);
        channelLayout.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                Rect rect = DisplayUtils.getScreenRectForFlags(EzMediaPlayerManager.this.activity, visibility);
                // Only a collapsed player, one whose top is in the lower half, is moved to the new
                // bottom when system bars appear or disappear; a full player at y 0 is left alone.
                if(uniPlayerView.getY() > rect.height() / 2){
                    uniPlayerView.setY(rect.height() - EzMediaPlayerManager.this.bottomMargin);
                }
            }
        });
        channelLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Same rule for layout changes: the collapsed strip is moved again only when the
                // layout's bottom edge has actually moved.
                if(oldBottom != bottom && uniPlayerView.getY() > (bottom / 2)){
                    uniPlayerView.setY(bottom - EzMediaPlayerManager.this.bottomMargin);
                }
            }
        });

        gestureDetector = new GestureDetector(activity, new PlayerGestureListener(uniPlayerView){

            @Override
            public boolean onSwipeDown() {
                collapse(300);
                return true;
            }

            @Override
            public boolean onSwipeUp() {
                Log.d(TAG, "onSwipeUp");
                // While the mini controls are disabled, swipes up and taps never open the full
                // player.
                if (controlBar.isControlsEnabled()) {
                    showFullPlayer(300);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onDrag(float x, float y) {
                return dragTo(x, y);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                if (controlBar.isControlsEnabled()) {
                    if (!isFullPlayer()) {
                        showFullPlayer(300);
                    } else if (playerControl.isControlsHidden()) {
                        playerControl.showControls(EzMediaPlayerManager.this.activity.getResources().getInteger(R.integer.control_fadein_time), isLocalPlayer());
                    } else if (isLocalPlayer()) {
                        playerControl.fadeOutControlsNow();
                    }
                }

                return true;
            }
        });

        uniPlayerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches the gesture detector did not consume still reach the view's own
                // handling, and a release snaps the player open or closed.
                if (!gestureDetector.onTouchEvent(event)) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        if (!animating && !fullPlayerShown) {
                            // Snap to whichever state is nearer once the drag ends
                            Rect rect = DisplayUtils.getScreenRect(EzMediaPlayerManager.this.activity);
                            // The midpoint decides the snap: on a 1920-pixel screen a release with
                            // the view's top above y 960 opens the full player, and anything lower
                            // collapses it.
                            if (uniPlayerView.getY() < rect.height()/2)
                            {
                                showFullPlayer(300);
                            }
                            else
                            {
                                collapse(300);
                            }
                        }
                    }

                    return v.onTouchEvent(event);
                }
                return true;
            }
        });

        miniControlView = activity.findViewById(R.id.mini_control_view);
        // The mini player has to exist before initMiniPlayerLocations runs, since that reads its
        // mini width and height.
        miniPlayer = new PlayerView(activity, currentPlayer);
        // The mini player stays hidden until onLoadingStarted, expand or showFullPlayer reveals it.
        miniPlayer.setHidden(true);
        miniPlayer.setListener(this);

        // The control is wired to this manager for control events and player actions; its
        // exit-fullscreen button collapses with the same 300 ms animation as a swipe down.
        playerControl = new MediaControl(activity, currentPlayer);
        playerControl.setExitFullscreenListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapse(300);
            }
        });
        playerControl.setControlListener(this);
        playerControl.setPlayerActionListener(this);

        controlBar = new MiniControlBar(this.activity, playerControl);
        // The mini bar starts hidden; collapsing and dragging show it, and the end of an expand
        // hides it again.
        controlBar.setControlsHidden(true);
        controlBar.setController(this);

        playlistView = new PlaylistView(this.activity);
        playlistView.addListener(this);

        mediaHolder = (LinearLayout) activity.findViewById(R.id.media_holder);
        // Sizes the holder to a 16:9 frame of the screen width, so portrait playback begins at the
        // same height that resetMediaHolderHeight sets later.
        int height = (int) (DisplayUtils.getScreenRect(this.activity).height() / getAspectScale());
        ViewGroup.LayoutParams layoutParams = mediaHolder.getLayoutParams();
        layoutParams.height = height;
        mediaHolder.setLayoutParams(layoutParams);

        initMiniPlayerLocations();
        // Unregistered first, so a later activity's init does not register the receiver again.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(orientationReceiver);
        LocalBroadcastManager.getInstance(activity).registerReceiver(orientationReceiver, new IntentFilter("orientation-change"));

        // The browser bar, page view and progress view are hidden while this player is set up on
        // the activity.
        activity.findViewById(R.id.browser_control_bar).setVisibility(View.GONE);
        activity.findViewById(R.id.original_page_web_view).setVisibility(View.GONE);
        activity.findViewById(R.id.webview_progress).setVisibility(View.GONE);

        return null;
    }

    public void addStateListener(StateListener listener) {
        // Null and duplicate listeners are ignored, so a listener added twice is still notified
        // once.
        if (listener != null && !stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public void removeStateListener(StateListener listener) {
        if (listener != null && stateListeners.contains(listener)) {
            stateListeners.remove(listener);
        }
    }

    /**
     * While something is playing or loading, the item is put right after the current one;
     * otherwise the playlist is replaced and the item starts playing.
     */
    public void enqueue(final JsonPlaylistItem playlistItem) {
        if (playlistItem == null) {
            return;
        }
        if (isPlaying() || isLoading()) {
            playlist.insertAfterCurrent(playlistItem);
            playlistView.setPlaylist(playlist);
            playlistView.scrollToPlaying(false);
        } else {
            playItem(playlistItem);
        }
    }

    /**
     * Same as enqueue except a busy playlist gets the item at its end, not after the current one.
     */
    public void addMediaToUpNext(final JsonPlaylistItem playlistItem) {
        if (playlistItem == null) {
            return;
        }
        if (isPlaying() || isLoading()) {
            playlist.appendItem(playlistItem);
            playlistView.setPlaylist(playlist);
            playlistView.scrollToPlaying(false);
        } else {
            playItem(playlistItem);
        }
    }

    private void enterCastMode() {
        // Acts only while the player layout is still under channelLayout, so a second call before
        // exitCastMode does nothing.
        if (channelLayout == mediaPlayerLayout.getParent()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    castMode = true;
                    playerControl.showCover();
                    playerControl.showVolumeButtons();
                    // The layout has to leave channelLayout before it can be added to mediaHolder,
                    // because a view can have only one parent.
                    channelLayout.removeView(mediaPlayerLayout);

                    mediaHolder.addView(mediaPlayerLayout);

                    // Sizes the video at once to the 16:9 full width and turns off its touch
                    // handling, since the layout now sits inside mediaHolder.
                    miniPlayer.animateToFullScreen(getAspectScale(), 0);
                    miniPlayer.setTouchEnabled(false, true);
                    castMode = true;
                }
            });
        }
    }

    private void exitCastMode() {
        // The reverse move is done only while the layout is inside mediaHolder, which also makes
        // repeated calls harmless.
        if (mediaHolder == mediaPlayerLayout.getParent()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    playerControl.hideVolumeButtons();
                    mediaHolder.removeView(mediaPlayerLayout);
                    channelLayout.addView(mediaPlayerLayout);

                    castMode = false;
                    // The player is collapsed after casting unless the full player is still open;
                    // touch is turned back on, with the second flag following isFullPlayer.
                    if (!fullPlayerShown) {
                        collapse(0);
                    }
                    miniPlayer.setTouchEnabled(true, isFullPlayer());
                }
            });
        }
    }

    private void updateCastButtons(final DeviceInfo device) {
        // Only the NoneDevice instance counts as "not casting"; any other device marks both cast
        // buttons selected.
        if (NoneDevice.getInstance() == device) {
            playerControl.setSwitchDeviceSelected(false);
            controlBar.setCastSelected(false);
        } else {
            playerControl.setSwitchDeviceSelected(true);
            controlBar.setCastSelected(true);
        }
    }

    private void refreshControls() {
        // Controls are refreshed only while the full player is shown, so a mini player swapped to
        // a new handler shows no full controls.
        if (playerControl != null && isFullPlayer()) {
            playerControl.showControls(activity.getResources().getInteger(R.integer.control_fadein_time), isLocalPlayer());
        }
    }

    public void switchDevice(DeviceInfo device) {
        // Three cases: NoneDevice with a local player only notifies listeners; a real device
        // creates and authorizes a cast handler; NoneDevice with a cast player (or no player)
        // switches to a new local player.
        if ((currentPlayer != null && currentPlayer instanceof LocalMediaPlayHandler) || (!(device instanceof NoneDevice))) {
            // With a local player already playing, choosing NoneDevice just reports the disconnect
            // and leaves playback as it is.
            if (device instanceof NoneDevice) {
                for (int index = 0; index < deviceListeners.size(); index++) {
                    final PlaybackListener listener = deviceListeners.get(index);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDeviceDisconnected(device);
                        }
                    });
                }
            } else {
                if (currentPlayer != null && currentPlayer instanceof SdkMediaPlayHandler) {
                    // Any earlier cast handler is released before the new one is made, so at most
                    // one cast handler is open through this path.
                    currentPlayer.release();
                }
                final SdkMediaPlayHandler handler = new SdkMediaPlayHandler(activity, device);
                handler.setCallback(new PlayerCallback() {
                    @Override
                    public void onSuccess() {
                        // The player becomes the new handler only after authorization succeeds;
                        // until then playback controls still use the previous handler.
                        currentPlayer = handler;
                        playerControl.setPlayer(currentPlayer);
                        miniPlayer.setPlayer(currentPlayer);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateCastButtons(device);
                            }
                        });

                        for (int index = 0; index < deviceListeners.size(); index++) {
                            final PlaybackListener listener = deviceListeners.get(index);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onDeviceConnected(device);
                                }
                            });
                        }

                        refreshControls();
                    }

                    @Override
                    public void onError(String message) {
                        // A failed connection clears both cast buttons and moves the layout back
                        // out of mediaHolder before any fallback.
                        controlBar.setCastSelected(false);
                        playerControl.setSwitchDeviceSelected(false);
                        exitCastMode();
                        if (handler != null && handler instanceof SdkMediaPlayHandler) {
                            handler.release();
                        }
                        // A previous cast handler was released before this one was made, so
                        // playback falls back to a new local player, as for a NoneDevice.
                        if (currentPlayer instanceof SdkMediaPlayHandler) {
                            switchDevice(NoneDevice.getInstance());
                        }

                        for (int index = 0; index < deviceListeners.size(); index++) {
                            final PlaybackListener listener = deviceListeners.get(index);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onDeviceDisconnected(device);
                                }
                            });
                        }
                    }
                });
                // The layout moves into mediaHolder before authorization begins, so the cast view
                // is shown while the connection is being made.
                enterCastMode();
                // A zero delay still runs later: connect happens after switchDevice returns, and
                // is then posted back to the UI thread. The timer is cancelled by its only task,
                // which ends its thread.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        timer.cancel();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handler.authorize();
                            }
                        });
                    }
                }, 0L);
            }
        } else {
            if (currentPlayer != null && currentPlayer instanceof SdkMediaPlayHandler) {
                currentPlayer.release();
            }
            // Switching to NoneDevice from a cast handler always creates a new local handler and
            // gives it to both the control and the mini player.
            currentPlayer = new LocalMediaPlayHandler(activity);
            playerControl.setPlayer(currentPlayer);
            miniPlayer.setPlayer(currentPlayer);
            refreshControls();
            exitCastMode();
            // The listeners get onDeviceConnected with the NoneDevice itself, which marks the move
            // back to local playback.
            updateCastButtons(device);
            for (int index = 0; index < deviceListeners.size(); index++) {
                final PlaybackListener listener = deviceListeners.get(index);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDeviceConnected(device);
                    }
                });
            }
    }
    }

    // Stores default mini player positions for portrait and landscape when none are saved yet
    private void initMiniPlayerLocations() {
        Rect rect = DisplayUtils.getScreenRect(activity);
        // The false key gets the short side as width (the portrait layout) and the true key the
        // long side (landscape). Example for portrait with a 1080 by 1920 screen, a 320 by 180
        // mini player, a 150-pixel bar and a 150-pixel margin: x = 1080 − 160 = 920 and y = 1920 −
        // 90 − 150 − 150 = 1530.
        if (PlayerPreferences.loadLocation(activity, false) == null) {
            float width = rect.width() > rect.height() ? rect.height() : rect.width();
            float height = rect.width() > rect.height() ? rect.width() : rect.height();
            int barHeight = DisplayUtils.dpToPx(activity, activity.getResources().getInteger(R.integer.ezchannel_bar_height));
            float x = width - miniPlayer.getMiniWidth() / 2.0f;
            float y = height - miniPlayer.getMiniHeight() / 2.0f - barHeight - this.bottomMargin;
            PlayerPreferences.saveLocation(activity, new Point((int) x, (int) y), false);
        }

        if (PlayerPreferences.loadLocation(activity, true) == null) {
            float width = rect.width() > rect.height() ? rect.width() : rect.height();
            float height = rect.width() > rect.height() ? rect.height() : rect.width();
            int barHeight = DisplayUtils.dpToPx(activity, activity.getResources().getInteger(R.integer.ezchannel_bar_height));
            float x = width - miniPlayer.getMiniWidth() / 2.0f;
            float y = height - miniPlayer.getMiniHeight() / 2.0f - barHeight - this.bottomMargin;
            PlayerPreferences.saveLocation(activity, new Point((int) x, (int) y), true);
        }
    }

    public void update() {
    }

    /**
     * Without a control (before init) the status methods report a stopped state: not playing, not
     * loading, paused, hidden mini player, position 0 and a null URL.
     */
    public boolean isPlaying() {
        return playerControl != null ? playerControl.isPlaying() : false;
    }

    public int getCurrentPosition() {
        return currentPlayer != null ? currentPlayer.getCurrentPosition() : 0;
    }

    public String getCurrentUrl() {
        return currentPlayer != null ? currentPlayer.getUrl() : null;
    }

    public boolean isLoading() {
        return playerControl != null ? playerControl.isBuffering() : false;
    }

    public boolean isPaused() {
        return playerControl != null ? playerControl.isPaused() : true;
    }

    public boolean isMiniPlayerHidden() {
        return miniPlayer != null ? miniPlayer.isHidden() : true;
    }

    /**
     * pause, resume and the other control calls here assume init has run; before it they fail on
     * the null control.
     */
    public void pause() {
        playerControl.pause();
    }

    /**
     * Closing hides the mini player, collapses, stops playback, detaches the playlist from the
     * control, control bar and list, and then stops the player service.
     */
    public void close() {
        miniPlayer.setHidden(true);
        collapse(300);
        playerControl.stop();
        playerControl.setPlaylist(null);
        controlBar.reset();
        playlistView.setPlaylist(null);
        if (playlist != null) {
            // Only the control bar listener is removed; this manager stays registered on the
            // playlist object, which is kept in the field.
            playlist.removeListener(controlBar);
            playlist.resetBridge();
        }
        stopPlayerService();
    }

    public boolean isFullPlayer() {
        // In cast mode the player counts as full only when its view sits exactly at y 0; otherwise
        // the mini player's own expanded state decides.
        return castMode ? 0.0f == uniPlayerView.getY() : miniPlayer.isExpanded();
    }

    public void minimize() {
        collapse(300);
    }

    public void resume() {
        playerControl.resume();
    }

    public void playPrevious() {
        // Does nothing without a control or a previous item, so the first item of a playlist is
        // not reloaded.
        if (playerControl != null && playerControl.hasPreviousItem()) {
            // -1 is passed until onProgress reports the new item's remaining time.
            controlBar.setRemainingTime(-1L);

            playerControl.playPreviousItem();
            controlBar.showLoading();
            playlistView.scrollToPlaying(true);
            // Reads the title after playPreviousItem, so it is the new current item's title.
            controlBar.setTitle(playlist.getCurrentItem().getTitle());
            startForeground();
            startPlayerService();
        }
    }

    private void startForeground() {

    }

    /**
     * The player service is started on every new item from the play methods, and stopped only by
     * close.
     */
    private void startPlayerService() {
        Intent startForegroundIntent = new Intent(activity, EzMediaPlayerService.class);
        activity.startService(startForegroundIntent);
    }

    private void stopPlayerService() {
        Intent stopForegroundIntent = new Intent(activity, EzMediaPlayerService.class);
        activity.stopService(stopForegroundIntent);
    }

    public void playNext() {
        // Mirrors playPrevious: it acts only when there is a next item, resets the remaining time,
        // shows loading and takes the title after the move.
        if (playerControl != null && playerControl.hasNextItem()) {
            controlBar.setRemainingTime(-1L);
            playerControl.playNextItem();
            controlBar.showLoading();
            playlistView.scrollToPlaying(true);
            PlaylistItem currentItem = playlist.getCurrentItem();
            controlBar.setTitle(currentItem.getTitle());
            startForeground();
            startPlayerService();
        }
    }

    public void shareVideoLink(final String url, final String title, final String originalUrl) {
        playerControl.shareText(url, title, originalUrl);
    }

    /**
     * Must be called with a non-null playlist; the control bar and this manager both listen to it,
     * and the control and list view share it.
     */
    public void setPlaylist(PlaylistManager playlist) {
        this.playlist = playlist;
        this.playlist.addListener(controlBar);
        this.playlist.addListener(this);
        playerControl.setPlaylist(playlist);
        playlistView.setPlaylist(playlist);
    }

    public boolean isMoreMenuHidden() {
        return playerControl.isMoreMenuHidden();
    }

    public void hideMoreMenu() {
        playerControl.hideMoreMenu();
    }

    /**
     * Starts from the playlist's next item as the control picks it, and shows the loading state
     * first.
     */
    public void startPlayback() {
        controlBar.showLoading();
        playerControl.startNextPlaylistItem();
    }

    public void playAt(int index) {
        // Any current playback is stopped before jumping, so two items never load at once.
        if (playerControl.isBuffering() || playerControl.isPlaying()) {
            playerControl.stop();
        }
        controlBar.showLoading();
        playerControl.playPlaylistItem(index);
        PlaylistItem currentItem = playlist.getCurrentItem();
        assert(currentItem !=null);
        if (currentItem != null) {
            controlBar.setTitle(currentItem.getTitle());
        }
        controlBar.setRemainingTime(-1L);
        playlistView.scrollToPlaying(true);
        startForeground();
        startPlayerService();
    }

    /**
     * Plays a URL directly through the control without adding it to the playlist.
     */
    public void playUrl(String url, int startPosition) {
        controlBar.showLoading();
        playerControl.playSource(url, startPosition);
    }

    private void playItem(PlaylistItem item) {
        if (item == null) {
            return;
        }
        // Each call replaces the playlist with a new one that holds only this item, so earlier
        // items are dropped.
        playlist = new PlaylistManager(activity);
        playlist.insertAfterCurrent(item);
        playlist.containsItem(item);
        setPlaylist(playlist);
        playlistView.scrollToPlaying(false);
        playerControl.loadCover(playlist.getCurrentItem().getImage());
        // A new item always opens the full player if it is not already open.
        if (!isFullPlayer()) {
            expand();
        }
        startPlayback();
        startForeground();
        startPlayerService();
    }

    public void setAiurVersion(String aiurVersion) {
        this.aiurVersion = aiurVersion;
    }

    /**
     * Public and unsynchronized; switchDevice posts each listener's callback to the UI thread one
     * at a time.
     */
    public List<PlaybackListener> deviceListeners = new ArrayList<>();

    public void addPlaybackListener(PlaybackListener listener) {
        if (listener != null && !deviceListeners.contains(listener)) {
            deviceListeners.add(listener);
        }
    }

    public boolean isLocalPlayer() {
        // No handler at all counts as not local, so isDongleMode is true before any player is set.
        return currentPlayer != null && currentPlayer instanceof LocalMediaPlayHandler;
    }

    public boolean isDongleMode() {
        return !isLocalPlayer();
    }

    /**
     * Volume calls go straight to the current handler, which may be local or a cast device.
     */
    public void volumeUp() {
        currentPlayer.increaseVolume();
    }

    public void volumeDown() {
        currentPlayer.decreaseVolume();
    }

    public void removePlaybackListener(PlaybackListener listener) {
        if (listener != null && deviceListeners.contains(listener)) {
            deviceListeners.remove(listener);
        }
    }

    @Override
    public void onTap() {
        // Taps on the player view only act while the mini controls are enabled; on a full player
        // they always show the controls and never hide them.
        if (controlBar.isControlsEnabled()) {
            if (!isFullPlayer()) {
                showFullPlayer(300);
            } else {
                playerControl.showControls(activity.getResources().getInteger(R.integer.control_fadein_time), isLocalPlayer());
            }
        }
    }

    @Override
    public void onTouchEnd() {
        Log.d(TAG, "playerDidTouchUp");
    }

    @Override
    public void onFlingStart() {
        // A fling in either phase closes the player and records the swipe stop; close runs again
        // for both events when they both come.
        close();
        AnalyticsTracker.getInstance().trackSwipeStop();
    }

    @Override
    public void onFlingEnd() {
        close();
        AnalyticsTracker.getInstance().trackSwipeStop();
    }

    @Override
    public boolean onDrag(float x, float y) {
        // The player view's own drag is reported as handled only in cast mode.
        return castMode;
    }

    private void animateCollapse(int duration) {
        Rect rect = DisplayUtils.getScreenRect(activity);
        // Animates the top down to the screen height minus the margin, the same collapsed y that
        // init and the layout listeners use.
        ObjectAnimator fullPlayerYTranslator = ObjectAnimator.ofFloat(uniPlayerView, "y", uniPlayerView.getY(), rect.height() - bottomMargin).setDuration(duration);
        ObjectAnimator miniPlayerVisibility = ObjectAnimator.ofFloat(miniControlView, "alpha", 1).setDuration(duration);
        ObjectAnimator playlistVisibility = ObjectAnimator.ofFloat(playlistView, "alpha", 0).setDuration(duration);
        ObjectAnimator videoHolderVisibility = ObjectAnimator.ofFloat(mediaHolder, "alpha", 0).setDuration(duration);
        AnimatorSet set = new AnimatorSet();
        set.play(fullPlayerYTranslator).with(miniPlayerVisibility)
                .with(playlistVisibility)
                .with(videoHolderVisibility);
        set.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The mini bar is shown and the full controls are hidden as the animation starts,
                // not when it ends, so they do not overlap during the slide.
                controlBar.setControlsHidden(false);
                playerControl.fadeOutControls(0);

            }
        });

        set.start();
    }

    /**
     * Unlike animateExpand this does not set animating, so a drag can start while the collapse is
     * still running.
     */
    private void collapse(int duration) {
        animateCollapse(duration);
        // In cast mode the video is not shrunk, because the layout is in mediaHolder and keeps its
        // full size.
        if (!castMode) {
            miniPlayer.animateToMiniPlayer(duration);
        }
        fullPlayerShown = false;
        notifyHidden();
    }

    private void animateExpand(int duration) {
        fullPlayerShown = true;
        animating = true;
        // Animates from the current y to 0, so expanding from the middle of a drag continues from
        // where the view is.
        ObjectAnimator fullPlayerYTranslator = ObjectAnimator.ofFloat(uniPlayerView, "y", 0).setDuration(duration);
        ObjectAnimator miniPlayerVisibility = ObjectAnimator.ofFloat(miniControlView, "alpha", 0).setDuration(duration);
        ObjectAnimator playlistVisibility = ObjectAnimator.ofFloat(playlistView, "alpha", 1).setDuration(duration);
        ObjectAnimator videoHolderVisibility = ObjectAnimator.ofFloat(mediaHolder, "alpha", 1).setDuration(duration);
        AnimatorSet set = new AnimatorSet();
        set.play(fullPlayerYTranslator).with(miniPlayerVisibility)
                .with(playlistVisibility)
                .with(videoHolderVisibility);
        set.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The full controls appear only once the player reaches the top, and animating is
                // cleared at the same point.
                controlBar.setControlsHidden(true);
                playerControl.showControls(activity.getResources().getInteger(R.integer.control_fadein_time), isLocalPlayer());
                animating = false;
            }
        });

        set.start();
    }

    /**
     * Both animateExpand and this method set fullPlayerShown, so the flag is true as soon as the
     * call returns, before the animation ends.
     */
    private void showFullPlayer(int duration) {
        animateExpand(duration);
        miniPlayer.setHidden(false);
        if (!castMode) {
            miniPlayer.animateToFullScreen(getAspectScale(), duration);
        }
        fullPlayerShown = true;
        // The add-to-channel button is shown only while the channel API holds an access token,
        // checked each time the full player opens.
        if (EzChannelApiManager.getInstance().hasAccessToken()) {
            playerControl.showAddToChannel();
        } else {
            playerControl.hideAddToChannel();
        }
        notifyShown();
    }

    /**
     * Used only in cast landscape, where the player layout inside mediaHolder has to cover the
     * whole screen.
     */
    private void expandMediaHolder() {
        Rect rect = DisplayUtils.getScreenRect(activity);
        ViewGroup.LayoutParams layoutParams = mediaHolder.getLayoutParams();
        layoutParams.height = rect.height();
        mediaHolder.setLayoutParams(layoutParams);
    }

    private void resetMediaHolderHeight() {
        int height = (int) (DisplayUtils.getScreenRect(activity).height() / getAspectScale());
        ViewGroup.LayoutParams layoutParams = mediaHolder.getLayoutParams();
        layoutParams.height = height;
        mediaHolder.setLayoutParams(layoutParams);
    }

    // Moves the full player with the drag and shrinks the video toward the mini player position
    private boolean dragTo(float x, float y) {
        Rect rect = DisplayUtils.getScreenRect(activity);
        // Drags act only with controls enabled, no expand running, and y strictly between 0 and
        // the mini bar's top, so the ends of the screen are left to the snap and swipe handlers.
        if (controlBar.isControlsEnabled() && !animating && y < rect.height() - miniControlView.getMinimumHeight() && y > 0) {
            // Any accepted drag marks the player as not full, so the release snap in the touch
            // listener applies.
            fullPlayerShown = false;
            controlBar.setControlsHidden(false);
            ObjectAnimator fullPlayerYTranslator = ObjectAnimator.ofFloat(uniPlayerView, "y", uniPlayerView.getY(), y).setDuration(0);
            // Alphas follow the drag: halfway down a 1920-pixel screen (y 960) the mini bar is at
            // 0.5 opacity and the list and holder at 0.5.
            ObjectAnimator miniPlayerVisibility = ObjectAnimator.ofFloat(miniControlView, "alpha", y / rect.height()).setDuration(0);
            ObjectAnimator videoHolderVisibility = ObjectAnimator.ofFloat(mediaHolder, "alpha", 1 - y / rect.height()).setDuration(0);
            ObjectAnimator playlistVisibility = ObjectAnimator.ofFloat(playlistView, "alpha", 1 - y / rect.height()).setDuration(0);
            AnimatorSet set = new AnimatorSet();
            set.play(fullPlayerYTranslator).with(miniPlayerVisibility)
                    .with(videoHolderVisibility)
                    .with(playlistVisibility);
            set.start();
            Point miniPlayerPoint = miniPlayer.getMiniPlayerLocation();
            float totalHeight = rect.height() - bottomMargin;
            float miniPlayerY = 0;
            float miniPlayerX = 0;
            float miniPlayerYMagnitude = y;
            float miniPlayerXMagnitude = y;
            float totalYDistance = miniPlayerPoint.y - miniPlayerY;
            float totalXDistance = miniPlayerPoint.x - miniPlayerX;
            // Both offsets scale by y over the travel height. Example: height 1920 and margin 150
            // give 1770; at y 885 the fraction is 0.5, so a saved mini point (900, 1500) gives
            // offsets 450 and 750.
            float yOffset = totalYDistance * miniPlayerYMagnitude / (totalHeight);
            float xOffset = totalXDistance * miniPlayerXMagnitude / (totalHeight);
            playerControl.fadeOutControls(0);
            if (!castMode) {
                float fullWidth = rect.width();
                float miniWidth = miniPlayer.getMiniWidth();
                // In portrait the full video height is the 16:9 height; in landscape it is the
                // whole screen height.
                float fullHeight = rect.height() > rect.width() ? (rect.height() / getAspectScale()) : rect.height();
                float miniHeight = miniPlayer.getMiniHeight();
                // The size moves from full toward mini size by the same fraction: at 0.5, a 1080
                // width and 320 mini width give 1080 − 760 × 0.5 = 700.
                miniPlayer.animateToPositionAndSize(xOffset,
                        yOffset,
                        (int) (fullWidth - (fullWidth - miniWidth) * miniPlayerXMagnitude / (totalHeight)),
                        (int) (fullHeight - (fullHeight - miniHeight) * miniPlayerYMagnitude / (totalHeight)),
                        0);
            }

            return true;
        }
        return false;
    }

    @Override
    public void onItemSelected(final PlaylistItem item) {
        // Ignores items that are not in the current playlist, so stale list rows cannot start
        // playback.
        if (playlist == null || item == null || !playlist.containsItem(item)) {
            return;
        }
        controlBar.setRemainingTime(-1L);
        // The cover comes from the playlist's current item and playback from
        // startNextPlaylistItem, while the title comes from the selected item.
        playerControl.loadCover(playlist.getCurrentItem().getImage());
        playerControl.stop();
        controlBar.showLoading();
        playerControl.startNextPlaylistItem();
        controlBar.setTitle(item.getTitle());
        startForeground();
        startPlayerService();
    }

    private void updateControlsForVideo() {
        // A zero width or height means there is no video frame size yet, so the cover and, on the
        // full player, the controls stay shown.
        if (videoWidth == 0 || videoHeight == 0) {
            if (playerControl != null) {
                playerControl.showCover();
                if (isFullPlayer()) {
                    playerControl.showControls(0, false);
                }
            }
        } else {
            // In cast mode the cover that enterCastMode showed stays up even when the video size
            // is known.
            if (!castMode) {
                playerControl.hideCover();
            }
        }
    }

    public void resumePlayer() {
        if (currentPlayer != null) {
            currentPlayer.start();
        }
    }

    public void pausePlayer() {
        if (currentPlayer != null) {
            currentPlayer.pause();
        }
    }

    @Override
    public void onLoadingStarted() {
        // The first loading of a hidden player reveals it; a visible player is left alone.
        if (miniPlayer.isHidden()) {
            miniPlayer.setHidden(false);
            return;
        }
    }

    @Override
    public void onLoaded() {
        // Reads the size stored by onVideoSizeChanged, so the cover state reflects the last
        // reported size.
        updateControlsForVideo();
        if (controlBar != null) {
            controlBar.setPlaying(true);
            controlBar.hideLoading();
        }
    }

    @Override
    public void onPaused() {
        if (controlBar != null) {
            controlBar.setPlaying(false);
        }
    }

    @Override
    public void onStopped() {
        if (controlBar != null) {
            controlBar.setPlaying(false);
            controlBar.hideLoading();
        }
    }

    @Override
    public void onProgress(long elapsed, long remaining) {
        if (controlBar != null) {
            controlBar.setRemainingTime(remaining);
        }
        // History uploads at most once per item. onMediaResolved resets the flag, and the upload
        // happens when elapsed first exceeds the resource threshold.
        int historyValidDuration = activity.getResources().getInteger(R.integer.HISTORY_VALID_DURATION);
        // The threshold is an integer resource compared with the elapsed value the player reports,
        // and needs a playlist to be set.
        if (!historyUploaded && elapsed > historyValidDuration) {
            historyUploaded = true;
            PlaylistItem currentItem = playlist.getCurrentItem();
            if (currentItem != null) {
                Log.d(TAG, "Upload history for " + currentItem.getTitle() + " , page: " + currentItem.getPage());
                EzChannelApiManager.getInstance().addHistory(currentItem);
            } else {
                Log.e(TAG, "Try to upload hisotory but current media is null!");
            }
        }
    }

    /**
     * These values are only stored. They take effect at the next onLoaded.
     */
    @Override
    public void onVideoSizeChanged(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
    }

    @Override
    public void onCloseClicked() {
        close();
        AnalyticsTracker.getInstance().trackStop();
    }

    @Override
    public void onNextClicked() {
        playNext();
        AnalyticsTracker.getInstance().trackNext();
    }

    @Override
    public void onAddToChannelClicked() {
        Intent intent = new Intent(activity, EzAddToChannelActivity.class);
        Bundle bundle = new Bundle();
        // The current item is passed as a Serializable extra under "playable"; a playlist must be
        // set before this is clicked.
        bundle.putSerializable("playable", playlist.getCurrentItem());
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    @Override
    public void onPreviousClicked() {
        playPrevious();
        AnalyticsTracker.getInstance().trackPrevious();
    }

    @Override
    public void onPlayPauseClicked() {
        // Three cases: playing pauses, paused resumes, and anything else (stopped or idle) starts
        // the playlist's next item.
        if (playerControl.isPlaying()) {
            playerControl.pause();
        }
        else if (playerControl.isPaused()) {
            playerControl.resume();
        }
        else {
            playerControl.startNextPlaylistItem();
        }

    }

    @Override
    public void onCastClicked() {
        Intent intent = new Intent(activity, EzCastDeviceSelectActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public void onQualityChanged(boolean isHighQuality) {
        // Acts only when the choice differs from the stored setting. Example: stored low quality
        // makes the stored high value false, so choosing high (true) differs and reloads.
        if (isHighQuality != !PlayerPreferences.isLowQuality(activity)) {
            playlist.reloadCurrent();
            PlayerPreferences.setLowQuality(activity, !isHighQuality);
            // The current playback position is stored on the item through setIndex before the item
            // restarts at the new quality.
            playlist.getCurrentItem().setIndex(getCurrentPosition());
            playerControl.startNextPlaylistItem();
        }
    }

    @Override
    public void onNextRequested() {
        playNext();
    }

    @Override
    public void onStopRequested() {
        close();
    }

    @Override
    public void onPlaybackFinished() {
        // Reaching the end of an item moves to the next one; on the last item playNext does
        // nothing, so playback stops there.
        playNext();
    }
}
