/*
 * Hosts a floating video player: a container view holding a TextureView can be animated between a
 * small draggable mini size and a full-screen size, while the video inside is letterboxed to fit.
 * The TextureView's surface lifecycle is passed through to a MediaPlayHandler, and the handler's
 * video-size reports feed back into the transform applied to that view. Touches on the container
 * go through a GestureDetector: swipes and taps become PlayerViewListener callbacks, and drags
 * move the mini player, clamped to the screen. On touch-up the mini player's center is saved per
 * orientation, and getMiniPlayerLocation reads it back. The width and height animators share
 * currentWidth and currentHeight, and moveTo, setPosition and the touch-up save all share
 * miniPosition.
 */
package com.teltetix.warpprism.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.teltetix.ezchannel.R;
import com.teltetix.warpprism.player.listener.PlayerGestureListener;
import com.teltetix.warpprism.player.callback.PlayerListener;
import com.teltetix.warpprism.player.media.MediaPlayHandler;
import com.teltetix.warpprism.prefs.PlayerPreferences;
import com.teltetix.warpprism.util.DisplayUtils;

/**
 * Serves as the TextureView's surface listener and as the player's listener, so one instance links
 * the view and the playback for its whole life.
 */
public class PlayerView implements TextureView.SurfaceTextureListener, PlayerListener {
    /**
     * The view that is moved and resized; its minimum width and height are used throughout as the
     * mini player's size.
     */
    private View container;
    private TextureView textureView;

    /**
     * Video size in pixels, written by onVideoSizeChanged and read by every applyVideoTransform
     * call; it stays 0 until the player reports a size.
     */
    protected int videoWidth = 0;
    protected int videoHeight = 0;

    /**
     * Non-zero only while a surface texture is available; setPlayer checks this to decide whether
     * a new player can be given the surface at once.
     */
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;

    /**
     * Top-left corner of the mini player as last placed by setPosition or moveTo;
     * getMiniPlayerLocation falls back to it when no location is saved for the current
     * orientation.
     */
    private FloatPosition miniPosition = null;
    protected Activity activity;
    private MediaPlayHandler player;

    /**
     * Latest animated size. The width animator writes only currentWidth and the height animator
     * writes only currentHeight, yet each passes both to applyVideoTransform, so both must hold
     * current values.
     */
    private int currentWidth;
    private int currentHeight;
    private PlayerViewListener listener = null;
    private GestureDetector gestureDetector;
    /**
     * Gate read by updateTouchListener; while false, no path here attaches touchListener.
     */
    private boolean touchEnabled = true;

    /**
     * onDrag returns true to claim a drag, and moveTo then leaves the container where it is.
     */
    interface PlayerViewListener {
        boolean onDrag(float x, float y);
        void onTap();
        void onTouchEnd();
        void onFlingStart();
        void onFlingEnd();
    }

    public PlayerView(Activity activity, MediaPlayHandler player) {
        this.activity = activity;

        container = activity.findViewById(R.id.media_player);
        textureView = activity.findViewById(R.id.media_surface);
        // currentWidth and surfaceHeight are still 0 here, so setPlayer below does not pass a
        // surface; the player first gets one from onSurfaceTextureAvailable.
        textureView.setSurfaceTextureListener(this);

        setPlayer(player);

        miniPosition = new FloatPosition(0, 0);

        // A swipe up maps to onFlingStart and a swipe down to onFlingEnd, and both report the
        // event as consumed. When the detector consumes an ACTION_UP, touchListener skips saving
        // the location.
        gestureDetector = new GestureDetector(this.activity, new PlayerGestureListener(container) {

            @Override
            public boolean onSwipeUp() {
                if(listener != null) {
                    listener.onFlingStart();
                }
                return true;
            }

            @Override
            public boolean onSwipeDown() {
                if(listener != null) {
                    listener.onFlingEnd();
                }
                return true;
            }

            @Override
            public boolean onDrag(float x, float y) {
                // Dragging is handled by moveTo, which may decline the drag and return false.
                return moveTo(x, y);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Log.d("EzMediaPlayer", "onTap");

                // Without a listener the tap is not consumed, so the ACTION_UP falls through to
                // the location save in touchListener.
                boolean result = false;
                if(listener != null) {
                    listener.onTap();
                    result = true;
                }
                return result;
            }
        });
    }

    private MediaPlayHandler getPlayer() {
        return player;
    }

    public void setListener(PlayerViewListener listener) {
        this.listener = listener;
    }

    /**
     * The listener is attached only when touch is enabled and isMini is false; any other
     * combination detaches it.
     */
    public void setTouchEnabled(boolean touchEnabled, boolean isMini) {
        this.touchEnabled = touchEnabled;
        if(touchEnabled && !isMini) {
            container.setOnTouchListener(touchListener);
        } else {
            container.setOnTouchListener(null);
        }
    }

    /**
     * A null listener or disabled touch both detach, so callers can pass null to remove dragging
     * without changing touchEnabled.
     */
    private void updateTouchListener(View.OnTouchListener l) {
        if(l != null && touchEnabled) {
            container.setOnTouchListener(l);
        } else {
            container.setOnTouchListener(null);
        }
    }

    /**
     * The previous player is released before the new one is attached.
     */
    public void setPlayer(MediaPlayHandler player) {
        if(this.player != null) {
            this.player.release();
        }

        if(player != null) {
            this.player = player;
            this.player.addListener(this);
            // If a surface already exists, it is handed over now, because
            // onSurfaceTextureAvailable will not fire again for that surface.
            if(surfaceWidth != 0 && surfaceHeight != 0 && textureView.getSurfaceTexture() != null) {
                this.player.onSurfaceAvailable(textureView.getSurfaceTexture(), surfaceWidth, surfaceHeight);
            }
        }
    }

    /**
     * Moves the container to (x, y) and resizes it to the target size over duration ms. Position
     * and size run together, and each size step reapplies the video transform.
     */
    public void animateToPositionAndSize(float x, float y, int targetWidth, int targetHeight, int duration) {
        ObjectAnimator xAnim = ObjectAnimator.ofFloat(container, "x", x);

        ObjectAnimator yAnim = ObjectAnimator.ofFloat(container, "y", y);

        ValueAnimator widthAnimator = ValueAnimator.ofInt(container.getWidth(), targetWidth);

        // Seeded before the animators start so that the first height update, for example, pairs
        // with the real starting width rather than a stale one.
        currentWidth = container.getWidth();
        currentHeight = container.getHeight();

        widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                currentWidth = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams lp = container.getLayoutParams();
                lp.width = currentWidth;
                container.setLayoutParams(lp);

                applyVideoTransform(videoWidth, videoHeight, currentWidth, currentHeight);
            }
        });

        ValueAnimator heightAnimator = ValueAnimator.ofInt(container.getHeight(), targetHeight);
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                currentHeight = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams lp = container.getLayoutParams();
                lp.height = currentHeight;
                container.setLayoutParams(lp);
                applyVideoTransform(videoWidth, videoHeight, currentWidth, currentHeight);
            }
        });

        AnimatorSet set = new AnimatorSet();
        // Plays all four animators at once, so the position and size reach their targets together.
        set.play(xAnim).with(yAnim).with(widthAnimator).with(heightAnimator);

        set.setDuration(duration);
        set.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
        set.start();
    }

    /**
     * Resizes the container immediately and refits the video to the new size in the same call.
     */
    public void setSize(int targetWidth, int targetHeight) {
        ViewGroup.LayoutParams lp = container.getLayoutParams();
        lp.width = targetWidth;
        lp.height = targetHeight;
        container.setLayoutParams(lp);

        applyVideoTransform(videoWidth, videoHeight, targetWidth, targetHeight);
    }

    /**
     * (x, y) is treated as the desired center. Before layout, when the width is 0, the minimum
     * size is used instead; for example, center (500, 400) with a 320x180 minimum gives top-left
     * (340, 310).
     */
    public void setPosition(float x, float y) {
        float targetX = 0;
        float targetY = 0;

        if(container.getWidth() > 0) {
            targetX = x - container.getWidth() / 2.0f;
        } else {
            targetX = x - container.getMinimumWidth() / 2.0f;
        }

        if(container.getHeight() > 0) {
            targetY = y - container.getHeight() / 2.0f;
        } else {
            targetY = y - container.getMinimumHeight() / 2.0f;
        }

        Log.d("EzMediaPlayer", "setPosition x: " + targetX + " y: " + targetY + " width: " + container.getWidth() + " height: " + container.getHeight());
        miniPosition.positionX = targetX;
        miniPosition.positionY = targetY;
        // A zero-duration animation places the container at once through its x and y properties.
        container.animate().x(targetX).y(targetY).setDuration(0).start();
    }

    public void setHidden(boolean hidden) {
        if(hidden) {
            container.animate().alpha(0).setDuration(0).start();
            // GONE is what isHidden checks, and it stops moveTo from moving the container.
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
            container.animate().alpha(80).setDuration(0).start();
            // Reattaches dragging on show, still subject to touchEnabled.
            updateTouchListener(touchListener);
        }
    }

    public boolean isHidden() {
        return View.GONE == container.getVisibility();
    }

    /**
     * Used only when miniPosition is null, to start from the container's current coordinates.
     */
    private FloatPosition positionOf(View v) {
        return new FloatPosition(v.getX(), v.getY());
    }

    /**
     * The saved value is a center point, keyed by landscape (width greater than height). It is
     * turned into a top-left corner by subtracting half the minimum size, so a saved (600, 900)
     * with a 320x180 minimum gives (440, 810). The fallback miniPosition is already a top-left
     * corner.
     */
    public Point getMiniPlayerLocation() {
        Rect rect = DisplayUtils.getScreenRect(activity);

        Point targetPosition = PlayerPreferences.loadLocation(activity, rect.width() > rect.height());
        if(targetPosition != null) {
            targetPosition.x -= container.getMinimumWidth() / 2.0f;
            targetPosition.y -= container.getMinimumHeight() / 2.0f;
        } else {
            Log.w("EzMediaPlayer","Cannot find cached mini player's location according to current orientation.");
            targetPosition = new Point((int)miniPosition.getPositionX(), (int)miniPosition.getPositionY());
        }
        return targetPosition;
    }

    /**
     * Shrinks the container to its minimum size at the saved mini location. When the animation
     * ends, dragging is attached again.
     */
    public void animateToMiniPlayer(int duration) {
        currentWidth = container.getWidth();
        currentHeight = container.getHeight();

        Point targetPosition = this.getMiniPlayerLocation();

        ObjectAnimator xAnim = ObjectAnimator.ofFloat(container, "x", targetPosition.x);
        ObjectAnimator yAnim = ObjectAnimator.ofFloat(container, "y", targetPosition.y);

        // The mini target size is the container's minimum width and height, matching the size used
        // by moveTo and the location math.
        ValueAnimator widthAnimator = ValueAnimator.ofInt(container.getWidth(), container.getMinimumWidth());
        widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                currentWidth = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams lp =  container.getLayoutParams();
                lp.width = currentWidth;
                container.setLayoutParams(lp);

                applyVideoTransform(videoWidth, videoHeight, currentWidth, currentHeight);
            }
        });

        ValueAnimator heightAnimator = ValueAnimator.ofInt(container.getHeight(), container.getMinimumHeight());
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                currentHeight = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams lp = container.getLayoutParams();
                lp.height = currentHeight;
                container.setLayoutParams(lp);

                applyVideoTransform(videoWidth, videoHeight, currentWidth, currentHeight);
            }
        });

        AnimatorSet set = new AnimatorSet();
        set.play(xAnim).with(yAnim).with(widthAnimator).with(heightAnimator);

        set.setDuration(duration);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Runs only after the animation ends, so drags cannot start while the container is
                // still shrinking.
                updateTouchListener(touchListener);
            }
        });
        set.start();
    }

    /**
     * Moves the container to (0, 0) and stretches it to the screen width, computing the height as
     * described below. Dragging is turned off when the animation ends.
     */
    public void animateToFullScreen(float videoRatio, int duration) {

        currentWidth = container.getWidth();
        currentHeight = container.getHeight();

        Rect rect = DisplayUtils.getScreenRect(activity);

        ObjectAnimator xAnim = ObjectAnimator.ofFloat(container, "x", 0);
        ObjectAnimator yAnim = ObjectAnimator.ofFloat(container, "y", 0);

        ValueAnimator widthAnimator = ValueAnimator.ofInt(container.getWidth(), rect.width());
        widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                currentWidth = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams lp = container.getLayoutParams();
                lp.width = currentWidth;
                container.setLayoutParams(lp);

                applyVideoTransform(videoWidth, videoHeight, currentWidth, currentHeight);
            }
        });

        // Portrait windows take the height from the ratio, which callers give as the window height
        // over the 16:9 height of its width: 1920 / 3.16 gives about 607 for a 1080 px width.
        // Landscape windows use the full window height.
        ValueAnimator heightAnimator = ValueAnimator.ofInt(container.getHeight(), rect.height() > rect.width() ? (int)(rect.height() / videoRatio) : rect.height());
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                currentHeight = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams lp =  container.getLayoutParams();
                lp.height = currentHeight;
                container.setLayoutParams(lp);

                applyVideoTransform(videoWidth, videoHeight, currentWidth, currentHeight);
            }
        });

        AnimatorSet set = new AnimatorSet();
        set.play(xAnim).with(yAnim).with(widthAnimator).with(heightAnimator);

        set.setDuration(duration);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // A full-screen player is not draggable; animateToMiniPlayer attaches the listener
                // again.
                updateTouchListener(null);
            }
        });
        set.start();
    }

    /**
     * A visible container counts as expanded when it has been laid out (width not 0) and its width
     * differs from the minimum width.
     */
    public boolean isExpanded() {
        return View.GONE != container.getVisibility() && (container.getWidth() != 0 && container.getWidth() != container.getMinimumWidth());
    }

    public int getMiniWidth() {
        return container.getMinimumWidth();
    }

    public int getMiniHeight() {
        return container.getMinimumHeight();
    }

    /**
     * Clamps the requested top-left so the mini player stays fully on screen. For example, with a
     * 1080 wide screen and a 320 minimum width, x = 900 becomes 760 and x = -20 becomes 0.
     */
    private boolean moveTo(float x, float y) {
        float targetX = 0;
        float targetY = 0;
        boolean consumed = false;

        // Short-circuit order matters: listener.onDrag is asked only when the view is visible, and
        // moving happens only when the listener declines and the player is not expanded.
        if (!isHidden() && !(listener != null && listener.onDrag(x, y)) && !isExpanded()) {
            Rect rect = DisplayUtils.getScreenRect(activity);

            if(container.getMinimumWidth() + x > rect.width()) {
                targetX = rect.width() - container.getMinimumWidth();
            } else if(x < 0) {
                targetX = 0;
            } else {
                targetX = x;
            }

            if(container.getMinimumHeight() + y > rect.height()) {
                targetY = rect.height() - container.getMinimumHeight();
            } else if(y < 0) {
                targetY = 0;
            } else {
                targetY = y;
            }
            container.animate().x(targetX).y(targetY).setDuration(0).start();

            if(miniPosition == null) {
                miniPosition = positionOf(container);
            }

            // Stored so that the touch-up save and getMiniPlayerLocation use the position the drag
            // ended at.
            miniPosition.positionX = targetX;
            miniPosition.positionY = targetY;
            consumed = true;
        }
        return consumed;
    }

    /**
     * Every event goes to the gesture detector first. Only events it does not consume reach the
     * ACTION_UP save and the view's own handling.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(!gestureDetector.onTouchEvent(event)) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // remember the mini player's center for the current orientation
                    Point targetPosition = new Point((int) (miniPosition.getPositionX() + container.getMinimumWidth() / 2.0f), (int)(miniPosition.getPositionY() + container.getMinimumHeight() / 2.0f));

                    // The orientation test here is the same one getMiniPlayerLocation uses, so a
                    // save and its later load use the same key. A top-left of (440, 810) with a
                    // 320x180 minimum saves (600, 900), which loads back as (440, 810).
                    Rect rect = DisplayUtils.getScreenRect(activity);
                    PlayerPreferences.saveLocation(activity, targetPosition, rect.width() > rect.height());
                    if(listener != null) {
                        listener.onTouchEnd();
                    }
                }
                // Lets the container run its normal touch handling for events the detector did not
                // consume.
                return v.onTouchEvent(event);
            }
            return true;
        }
    };

    @Override
    public void onCompletion(MediaPlayHandler mp) {
        Log.d("EzMediaPlayer", "onCompletion");
    }

    @Override
    public boolean onError(MediaPlayHandler mp, int what, int extra) {
        Log.d("EzMediaPlayer", "onError:  what: " + what + " extra: " + extra);
        // Returning false reports the error as not handled here.
        return false;
    }

    /**
     * Fits the video inside the view without distortion and centers it. The scale factors are
     * relative to the view because a TextureView stretches its content to fill the view. Example:
     * a 1920x1080 video in a 1080x1920 view gives a ratio of 0.5625; 1920 > 607, so the scaled
     * size is 1080x607 and yOffset is (1920 - 607) / 2 = 656.
     */
    private void applyVideoTransform(int videoWidth, int videoHeight, int viewWidth, int viewHeight) {
        double aspectRatio = (double) videoHeight / videoWidth;

        int scaledWidth;
        int scaledHeight;
        // Comparing the view height with the height that fits the full width decides which axis
        // limits the fit.
        if (viewHeight > (int) (viewWidth * aspectRatio)) {
            // limited by narrow width; restrict height
            scaledWidth = viewWidth;
            scaledHeight = (int) (viewWidth * aspectRatio);
        } else {
            // limited by short height; restrict width
            scaledHeight = viewHeight;
            scaledWidth = (int) (viewHeight / aspectRatio);
        }
        int xOffset = (viewWidth - scaledWidth) / 2;
        int yOffset = (viewHeight - scaledHeight) / 2;

        // get a matrix for the TextureView
        Matrix matrix = new Matrix();
        textureView.getTransform(matrix);
        // apply transformations to the video scaling

        matrix.setScale((float) scaledWidth / viewWidth, (float) scaledHeight / viewHeight);
        // The translate is applied after the scale, so the offsets are in view pixels.
        matrix.postTranslate(xOffset, yOffset);

        textureView.setTransform(matrix);
    }

    @Override
    public void onVideoSizeChanged(final MediaPlayHandler mp, final int width, final int height) {
        Log.v("EzMediaPlayer", "onVideoSizeChanged");
        // The work is posted to the UI thread, so the fields and the view transform are changed
        // only there, whatever thread reports the size.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mp != null) {
                    videoWidth = width;
                    videoHeight = height;
                    // Uses the container's current laid-out size, not the values being animated.
                    applyVideoTransform(videoWidth, videoHeight, container.getWidth(), container.getHeight());

                }
            }
        });
    }

    @Override
    public void onDurationReady(MediaPlayHandler mp) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Logs the duration only and changes no state.
                Log.d("EzMediaPlayer", "onDurationReady - dur: " + getPlayer().getDuration());
            }
        });
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Recorded so that a player attached later through setPlayer can be given this surface.
        surfaceWidth = width;
        surfaceHeight = height;
        getPlayer().onSurfaceAvailable(surfaceTexture, width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        getPlayer().onSurfaceSizeChanged(surfaceTexture, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        surfaceWidth = 0;
        surfaceHeight = 0;
        // The player's return value is passed to the TextureView, which releases the
        // SurfaceTexture itself only when this returns true.
        return getPlayer().onSurfaceDestroyed(surfaceTexture);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        getPlayer().onSurfaceUpdated(surfaceTexture);
    }

    /**
     * Mutable coordinate pair that moveTo and setPosition write directly through its fields.
     */
    public class FloatPosition {
        float positionX;
        float positionY;
        public FloatPosition(float x, float y) {
            this.positionX = x;
            this.positionY = y;
        }

        public float getPositionX() {
            return this.positionX;
        }

        public float getPositionY() {
            return this.positionY;
        }
    }
}
