/*
 * Subclasses receive drags as the position a view should move to, and flings as swipe directions.
 * A GestureDetector built with this listener feeds it the touch stream.
 */
package com.teltetix.warpprism.player.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns scrolls on a view into drags to its new top-left corner, and flings into swipes up or down.
 */
public abstract class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
    private View view;

    public PlayerGestureListener(View view) {
        this.view = view;
    }

    public abstract boolean onDrag(float x, float y);

    public abstract boolean onSwipeUp();

    public abstract boolean onSwipeDown();

    @Override
    public boolean onDown(MotionEvent e) {
        // Claims the down event. A touch handler that reports a down as unhandled gets none of the
        // gesture's later moves, so no scroll or fling would arrive.
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceX and distanceY are the last position minus the new one, so subtracting them
        // moves the view with the finger: a view at x 100 dragged 15 px right gives distanceX -15
        // and onDrag(115, y).
        return onDrag(view.getX() - distanceX, view.getY() - distanceY);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Screen y grows downward, so a positive vertical velocity is a downward swipe; zero or
        // negative velocity, including a purely sideways fling, counts as up.
        return velocityY > 0 ? onSwipeDown() : onSwipeUp();
    }
}
