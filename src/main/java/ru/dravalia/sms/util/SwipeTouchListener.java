/*
 * Detects horizontal swipes on RecyclerView items and reports them through SwipeCallback.
 * onInterceptTouchEvent follows each gesture from its down point and claims it once horizontal
 * travel over an item passes the touch slop. The RecyclerView then routes the rest of the gesture
 * to onTouchEvent, which streams offsets and finally reports an end offset and velocity. Vertical
 * travel past the slop, if it comes first, locks the gesture as a scroll until it ends.
 */
package ru.dravalia.sms.util;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

public class SwipeTouchListener extends RecyclerView.SimpleOnItemTouchListener {

    public interface SwipeCallback {

        void onSwiped(RecyclerView.ViewHolder vh, float dx);

        void onSwipeFinished(RecyclerView.ViewHolder vh, float dx, float velX);

    }

    private final SwipeCallback callback;

    private float touchSlop;
    private boolean isSwiping = false;
    /**
     * Set once a gesture is judged to be a scroll; it is cleared only on up or cancel in
     * onInterceptTouchEvent.
     */
    private boolean isVerticalScroll = false;

    private float downX;
    private float downY;
    private RecyclerView.ViewHolder swipedViewHolder;
    private VelocityTracker velocityTracker;


    public SwipeTouchListener(final Context context, final SwipeCallback callback) {
        this.callback = callback;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(final RecyclerView rv, final MotionEvent e) {
        switch (MotionEventCompat.getActionMasked(e)) {
            case MotionEvent.ACTION_DOWN:
                downX = e.getX();
                downY = e.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                if (isSwiping) {
                    return true;
                } else if (isVerticalScroll) {
                    return false;
                } else {
                    final float dx = Math.abs(downX - e.getX());
                    final float dy = Math.abs(downY - e.getY());
                    // Vertical travel is tested first, so a diagonal move past the slop on both
                    // axes counts as a scroll. Example with a slop of 8: dx 10 and dy 3 starts a
                    // swipe, while dy 9 locks the gesture as a scroll.
                    if (dy > touchSlop) {
                        isVerticalScroll = true;
                        return false;
                    } else if (dx > touchSlop) {
                        // The item is looked up at the down point, not the current one, so the
                        // swipe belongs to the row first touched.
                        final View item = rv.findChildViewUnder(downX, downY);
                        if (item != null) {
                            swipedViewHolder = rv.findContainingViewHolder(item);
                        }
                        if (swipedViewHolder != null) {
                            isSwiping = true;
                            velocityTracker = VelocityTracker.obtain();
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isVerticalScroll = false;
                return false;
            default:
                return false;
        }
    }

    @Override
    public void onTouchEvent(final RecyclerView rv, final MotionEvent e) {
        switch (MotionEventCompat.getActionMasked(e)) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // onTouchEvent is reached only after interception returned true, which obtained a
                // tracker first. Velocity is in pixels per second for pointer id 0, and dx is
                // signed, positive to the right.
                velocityTracker.computeCurrentVelocity(1000);
                callback.onSwipeFinished(swipedViewHolder, e.getX() - downX, VelocityTrackerCompat.getXVelocity(velocityTracker, 0));
                velocityTracker.recycle();
                isSwiping = false;
                swipedViewHolder = null;
                break;
            case MotionEvent.ACTION_MOVE:
                velocityTracker.addMovement(e);
                callback.onSwiped(swipedViewHolder, e.getX() - downX);
                break;
            default:
                break;
        }
    }

}
