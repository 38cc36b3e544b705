/*
 * onTouch tracks one gesture at a time through shared fields: DOWN picks the row and starts a
 * velocity tracker, MOVE decides whether the gesture becomes a swipe and moves the row, and UP or
 * CANCEL either slides the row out or springs it back. Two flags from outside gate this: mDragging
 * comes from the DragTracker that the constructor installs, and mPaused comes from the scroll
 * listener, which the caller must attach to the list itself. Rows that have been slid out stay in
 * mDismissedViews and ignore touches until the dismiss callback reports that the adapter has been
 * updated.
 */
package com.belnonor.agile.swipedismiss;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Touch listener for a (drag-sort) list: a row swiped sideways past a third of the list width, or
 * flung sideways, slides out and is reported through {@link OnDismissCallback}; the row is
 * restored once the caller reports that its adapter holds the new data. Touches that are not
 * taken for a swipe go on to the list's DragSortController, so drag-to-reorder keeps working, and
 * are left to the list itself, so taps and long presses keep working.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {
    private static final String TAG = "SwipeDismissListViewTouchListener";

    /** NORIGHT forbids swipes to the right, NOLEFT swipes to the left. */
    public enum OPTIONS {
        NONE, NORIGHT, NOLEFT
    }

    /**
     * Called once per dismissed row with one-element arrays. The implementer must call the given
     * callback after its adapter changes; until then the row stays invisible and off to the side
     * and ignores new touches.
     */
    public interface OnDismissCallback {
        void onDismiss(ListView listView, int[] reverseSortedPositions, boolean[] dismissRights,
                onAdapterUpdatedCallback callback);
    }

    public interface onAdapterUpdatedCallback {
        void onAdapterUpdated();
    }

    private final ListView mListView;
    private final OnDismissCallback mCallback;
    private final DragSortController mDragController;
    private final OPTIONS mOption;
    /**
     * Horizontal travel must exceed this before a swipe starts; the row's offset is then measured
     * from the slop point, so it does not jump when the swipe starts.
     */
    private final int mSlop;
    private final int mMinFlingVelocity;
    /**
     * Both in pixels per second; the maximum caps the velocity that computeCurrentVelocity
     * reports.
     */
    private final int mMaxFlingVelocity;
    /**
     * Used in milliseconds for both the slide-out and the spring-back.
     */
    private final long mAnimationTime;

    /**
     * Blocks tracking a new row on DOWN and starting a swipe on MOVE; a swipe already under way
     * carries on.
     */
    private boolean mPaused;
    /**
     * True from the moment the DragTracker gets a non-null float view until that view is
     * destroyed; while it is true, DOWN tracks nothing and MOVE only forwards.
     */
    private boolean mDragging;
    private boolean mSwiping;
    /**
     * Signed slop subtracted from deltaX. For example, with slop 16 a rightward swipe that starts
     * at deltaX 20 puts the row at translation 4.
     */
    private int mSwipingSlop;
    private float mDownX;
    private float mDownY;
    private View mDownView;
    /**
     * Set together with the tracker on DOWN; the position is captured here and reported to the
     * callback only after the slide-out ends.
     */
    private int mDownPosition = ListView.INVALID_POSITION;
    /**
     * Non-null only while a row is tracked; MOVE treats null as meaning there is no gesture of its
     * own.
     */
    private VelocityTracker mVelocityTracker;
    /**
     * Holds rows that are sliding out or waiting for the adapter update; a DOWN on one of them
     * starts no gesture.
     */
    private final List<View> mDismissedViews = new ArrayList<View>();

    public SwipeDismissListViewTouchListener(ListView listView, OnDismissCallback callback,
            DragSortController dragController, OPTIONS option) {
        mListView = listView;
        mCallback = callback;
        mDragController = dragController;
        mOption = option == null ? OPTIONS.NONE : option;
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = listView.getContext().getResources().getInteger(
                android.R.integer.config_shortAnimTime);
        // The controller's onTouch never says whether it started a drag, so the list's float
        // views are created and destroyed through it here: a float view means a drag is on.
        if (dragController != null && listView instanceof DragSortListView) {
            ((DragSortListView) listView).setFloatViewManager(new DragTracker());
        }
    }

    /** Pauses swiping while the list is scrolled by touch. */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Pauses only in SCROLL_STATE_TOUCH_SCROLL; fling and idle states re-enable
                // swiping.
                setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        };
    }

    private void setEnabled(boolean enabled) {
        mPaused = !enabled;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Drops any tracker left over from a gesture whose UP or CANCEL never arrived.
                resetGesture();
                if (!mPaused && !mDragging) {
                    // Treats the coordinates as the list's own. A touch between rows, or on a row
                    // that is still dismissed, tracks nothing, but the event is still forwarded.
                    mDownView = findChildAt((int) event.getX(), (int) event.getY());
                    if (mDownView != null && !mDismissedViews.contains(mDownView)) {
                        mDownX = event.getX();
                        mDownY = event.getY();
                        mDownPosition = mListView.getPositionForView(mDownView);
                        mVelocityTracker = VelocityTracker.obtain();
                        mVelocityTracker.addMovement(event);
                    } else {
                        mDownView = null;
                    }
                }
                return forward(view, event);
            case MotionEvent.ACTION_MOVE:
                // Covers touches that started off a row, while paused or during a drag.
                if (mVelocityTracker == null || mDragging) {
                    return forward(view, event);
                }
                mVelocityTracker.addMovement(event);
                float deltaX = event.getX() - mDownX;
                float deltaY = event.getY() - mDownY;
                // With slop 16, a move of deltaX 20 and deltaY 9 starts a swipe because 9 is under
                // 10, while deltaY 10 does not; a later move can still qualify.
                if (!mSwiping && !mPaused && Math.abs(deltaX) > mSlop
                        && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                    mSwipingSlop = deltaX > 0 ? mSlop : -mSlop;
                    // Stops the list's parents from intercepting the rest of this gesture.
                    mListView.requestDisallowInterceptTouchEvent(true);
                    // Ends the list's press/long-press and the controller's gesture.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancel);
                    forward(view, cancel);
                    cancel.recycle();
                }
                if (!mSwiping) {
                    return forward(view, event);
                }
                // Alpha falls linearly and reaches 0 at half the list width: with a width of 600,
                // deltaX 150 gives 0.5. Math.max(1, width) avoids dividing by zero before layout.
                mDownView.setTranslationX(deltaX - mSwipingSlop);
                mDownView.setAlpha(Math.max(0f, Math.min(1f,
                        1f - 2f * Math.abs(deltaX) / Math.max(1, mListView.getWidth()))));
                // Consumed, so the list neither scrolls nor clicks while a row is being swiped.
                return true;
            case MotionEvent.ACTION_UP:
                // A gesture that never became a swipe reaches the controller and the list, so a
                // tap still turns into a click.
                if (!mSwiping) {
                    resetGesture();
                    return forward(view, event);
                }
                mVelocityTracker.addMovement(event);
                // Units of 1000 give pixels per second, capped at the maximum fling velocity.
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                finishSwipe(event.getX() - mDownX, mVelocityTracker.getXVelocity(),
                        mVelocityTracker.getYVelocity());
                // Safe to clear here, because finishSwipe has already copied mDownView and
                // mDownPosition into finals for its animation listener.
                resetGesture();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mSwiping) {
                    springBack(mDownView);
                    resetGesture();
                    return true;
                }
                resetGesture();
                return forward(view, event);
            default:
                // Other actions, such as extra pointers, are swallowed during a swipe; the ||
                // short-circuit keeps them away from the controller then.
                return mSwiping || forward(view, event);
        }
    }

    /** Dismisses on a drag past a third of the list width or a fling the same way, else springs back. */
    private void finishSwipe(float deltaX, float velocityX, float velocityY) {
        int width = mListView.getWidth();
        boolean dismiss = false;
        boolean dismissRight = deltaX > 0;
        // For a width of 600, a drag of 201 pixels either way dismisses the row regardless of
        // speed.
        if (Math.abs(deltaX) > width / 3f) {
            dismiss = true;
        } else if (Math.abs(velocityX) >= mMinFlingVelocity && Math.abs(velocityY) < Math.abs(velocityX)
                && (velocityX > 0) == (deltaX > 0)) {
            dismiss = true;
            dismissRight = velocityX > 0;
        }
        // Checked after both rules, so a forbidden direction springs back even past a third of the
        // width.
        if ((dismissRight && mOption == OPTIONS.NORIGHT) || (!dismissRight && mOption == OPTIONS.NOLEFT)) {
            dismiss = false;
        }
        Log.v(TAG, "swipe ended deltaX:" + deltaX + " velocityX:" + velocityX + " dismiss:" + dismiss);
        if (!dismiss) {
            springBack(mDownView);
            return;
        }
        final View dismissView = mDownView;
        final int dismissPosition = mDownPosition;
        final boolean right = dismissRight;
        // Added before the animation starts, so touching the row while it slides starts no
        // gesture.
        mDismissedViews.add(dismissView);
        dismissView.animate().translationX(right ? width : -width).alpha(0f).setDuration(mAnimationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The row's animator keeps its listener across animations; clearing it
                        // stops a later animation of the same view from dismissing again.
                        dismissView.animate().setListener(null);
                        performDismiss(dismissPosition, right);
                    }
                });
    }

    private void performDismiss(int position, boolean dismissRight) {
        Log.v(TAG, "dismissed position:" + position + " right:" + dismissRight);
        mCallback.onDismiss(mListView, new int[] { position }, new boolean[] { dismissRight },
                new onAdapterUpdatedCallback() {
                    @Override
                    public void onAdapterUpdated() {
                        // Restores every row waiting in the list, not only this one, then empties
                        // the list.
                        for (View v : mDismissedViews) {
                            v.setTranslationX(0);
                            v.setAlpha(1f);
                        }
                        mDismissedViews.clear();
                    }
                });
    }

    private void springBack(View v) {
        if (v != null) {
            // Clearing the listener also drops any dismiss listener left on this row's animator.
            v.animate().translationX(0).alpha(1f).setDuration(mAnimationTime).setListener(null);
        }
    }

    /**
     * Leaves mDragging, mPaused and mDismissedViews untouched.
     */
    private void resetGesture() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        mSwiping = false;
        mDownView = null;
        mDownPosition = ListView.INVALID_POSITION;
    }

    /**
     * Always returns false, whatever the controller did with the event.
     */
    private boolean forward(View view, MotionEvent event) {
        if (mDragController != null) {
            mDragController.onTouch(view, event);
        }
        // Left to the list, so its scrolling, clicks and long presses still happen.
        return false;
    }

    /**
     * Returns the first visible child whose hit rectangle, in the list's coordinates, contains the
     * point; returns null between rows or below the last row.
     */
    private View findChildAt(int x, int y) {
        Rect rect = new Rect();
        for (int i = 0; i < mListView.getChildCount(); i++) {
            View child = mListView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                return child;
            }
        }
        return null;
    }

    /** Hands float views to the drag controller and notes when a drag is on. */
    private class DragTracker implements DragSortListView.FloatViewManager {
        @Override
        public View onCreateFloatView(int position) {
            View floatView = mDragController.onCreateFloatView(position);
            // A null float view means the controller declined the drag, so none is recorded.
            mDragging = floatView != null;
            return floatView;
        }

        @Override
        public void onDragFloatView(View floatView, Point location, Point touch) {
            mDragController.onDragFloatView(floatView, location, touch);
        }

        @Override
        public void onDestroyFloatView(View floatView) {
            mDragController.onDestroyFloatView(floatView);
            mDragging = false;
        }
    }
}
