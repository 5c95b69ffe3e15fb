// Stand-in for SwipeLayout of the AndroidSwipeLayout library (com.daimajia.swipe, not served
// here): a small working replacement. The first child is the bottom view (the buttons), the last
// child the surface view over it. A sideways drag slides the surface away to uncover the bottom
// view (Open) and back over it (Close); on release it settles at the nearer end. The surface
// slides left when the bottom view lies at the right (or fills the width), right when it lies at
// the left. Taps are left to the children, so click listeners on either view still work.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    public enum Status {
        Middle, Open, Close
    }

    /**
     * The library's SwipeListener also declares onOpen, onClose, onUpdate and onHandRelease; this
     * stub fires only these two.
     */
    public interface SwipeListener {
        /** The surface has just left the closed position. */
        void onStartOpen(SwipeLayout layout);

        /** The surface has just left the open position. */
        void onStartClose(SwipeLayout layout);
    }

    private static final int SETTLE_DURATION_MS = 200;

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private float downX;
    private float downY;
    private float lastX;
    private boolean dragging;

    /**
     * Only the inflation constructor exists here; the library also offers one- and three-argument
     * constructors.
     */
    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public Status getOpenStatus() {
        View surface = getSurfaceView();
        if (surface == null || surface.getTranslationX() == 0) {
            return Status.Close;
        }
        return Math.abs(surface.getTranslationX()) >= getDragDistance() ? Status.Open : Status.Middle;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev);
                if (dragging) {
                    slideSurfaceBy(ev.getX() - lastX);
                    lastX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    settle();
                }
                break;
        }
        return true;
    }

    private void onDown(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        lastX = downX;
        dragging = false;
        View surface = getSurfaceView();
        if (surface != null) {
            surface.animate().cancel();
        }
    }

    private void checkDragStart(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        if (!dragging && getSurfaceView() != null && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
            dragging = true;
            lastX = ev.getX();
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    private void slideSurfaceBy(float dx) {
        View surface = getSurfaceView();
        Status before = getOpenStatus();
        float x = surface.getTranslationX() + dx;
        float distance = getDragDistance();
        if (slidesLeft()) {
            x = Math.max(-distance, Math.min(0, x));
        } else {
            x = Math.min(distance, Math.max(0, x));
        }
        surface.setTranslationX(x);

        if (getOpenStatus() == Status.Middle) {
            if (before == Status.Close) {
                for (SwipeListener listener : new ArrayList<>(listeners)) {
                    listener.onStartOpen(this);
                }
            } else if (before == Status.Open) {
                for (SwipeListener listener : new ArrayList<>(listeners)) {
                    listener.onStartClose(this);
                }
            }
        }
    }

    /**
     * Settles by position alone at the halfway mark; the library's release also weighs fling
     * speed.
     */
    private void settle() {
        View surface = getSurfaceView();
        float distance = getDragDistance();
        float target = 0;
        if (Math.abs(surface.getTranslationX()) > distance / 2) {
            target = slidesLeft() ? -distance : distance;
        }
        surface.animate().translationX(target).setDuration(SETTLE_DURATION_MS);
    }

    private boolean slidesLeft() {
        View bottom = getChildAt(0);
        return !(bottom.getLeft() <= getPaddingLeft() && bottom.getRight() < getWidth() - getPaddingRight());
    }

    private float getDragDistance() {
        return getChildCount() < 2 ? 0 : getChildAt(0).getWidth();
    }

    private View getSurfaceView() {
        return getChildCount() < 2 ? null : getChildAt(getChildCount() - 1);
    }
}
