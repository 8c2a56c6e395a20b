/*
 * Tracks one gesture at a time. ACTION_DOWN picks the row under the finger if canDismiss allows it
 * and starts a VelocityTracker, whose presence marks a gesture in progress. ACTION_MOVE turns the
 * gesture into a swipe once the horizontal travel passes the touch slop while the vertical travel
 * stays under half of it, and from then on moves and fades the row. ACTION_UP chooses by distance
 * or fling velocity whether to slide the row out or bring it back, and ACTION_UP and ACTION_CANCEL
 * both end with reset(). The scroll listener blocks new gestures while the user drags the list.
 */
package com.lanlenix.epctrackerapp.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Touch listener for a ListView: a row that the callbacks allow is dragged sideways with the
 * finger, and when dragged past half the list's width (or flung) it slides out and the callbacks'
 * onDismiss gets its position. The row then comes back in place, for the adapter to show the
 * change. Set it as the list's touch listener, and makeScrollListener() as its scroll listener so
 * no swipe starts while the list scrolls.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;
    /**
     * Set while the list is touch-scrolling; it blocks downs and moves but not UP or CANCEL, so a
     * gesture already being tracked still ends and resets.
     */
    private boolean mPaused;
    private float mDownX, mDownY;
    /**
     * Adapter position of the tracked row; INVALID_POSITION between gestures.
     */
    private int mDownPosition = ListView.INVALID_POSITION;
    private View mDownView;
    private VelocityTracker mVelocityTracker;
    private boolean mSwiping;
    /**
     * Signed slop saved when the swipe starts and subtracted from dx, so the row starts moving
     * from 0 instead of jumping by the slop.
     */
    private int mSwipingSlop;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        // Sixteen times the platform minimum, so only a fast flick counts as a fling; slower
        // releases depend on the half-width distance rule.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = listView.getResources().getInteger(android.R.integer.config_shortAnimTime);
        mListView = listView;
        mCallbacks = callbacks;
    }

    public void setEnabled(boolean enabled) {
        mPaused = !enabled;
    }

    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only SCROLL_STATE_TOUCH_SCROLL pauses swiping; the idle and fling states switch
                // it back on.
                setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent ev) {
        int width = mListView.getWidth();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (mPaused) {
                    return false;
                }
                int position = mListView.pointToPosition((int) ev.getX(), (int) ev.getY());
                // Touches between rows and rows the callbacks refuse get no tracker, so the later
                // moves of this gesture are ignored.
                if (position != ListView.INVALID_POSITION && mCallbacks.canDismiss(position)) {
                    mDownPosition = position;
                    // getChildAt takes an index among the visible children, hence the subtraction
                    // of the first visible position.
                    mDownView = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
                    mDownX = ev.getRawX();
                    mDownY = ev.getRawY();
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(ev);
                }
                // Returns false so the list still gets the down event and can scroll or click as
                // usual until a swipe is recognised.
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null || mPaused) {
                    break;
                }
                mVelocityTracker.addMovement(ev);
                float dx = ev.getRawX() - mDownX;
                float dy = ev.getRawY() - mDownY;
                // Example with slop 8: dx 20 and dy 6 start a swipe, since 20 > 8 and 6 < 10; dx
                // 20 and dy 12 do not, and the list keeps scrolling.
                if (!mSwiping && Math.abs(dx) > mSlop && Math.abs(dy) < Math.abs(dx) / 2) {
                    mSwiping = true;
                    mSwipingSlop = dx > 0 ? mSlop : -mSlop;
                    // Keeps the list's parents from taking over the rest of the gesture.
                    mListView.requestDisallowInterceptTouchEvent(true);
                    // Cancels the list's own handling, so the row is neither pressed nor clicked.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) {
                    mDownView.setTranslationX(dx - mSwipingSlop);
                    // Alpha falls linearly to 0 at half the list width: on a 400 px list, dx 100
                    // gives 0.5, and dx of 200 or more gives 0.
                    mDownView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(dx) / width)));
                    // Consumes the move so the list does not scroll along with the row.
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    break;
                }
                float dx = ev.getRawX() - mDownX;
                mVelocityTracker.addMovement(ev);
                // A units value of 1000 gives pixels per second, the units of the fling
                // thresholds.
                mVelocityTracker.computeCurrentVelocity(1000);
                float vx = mVelocityTracker.getXVelocity();
                float vy = Math.abs(mVelocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean right = dx > 0;
                // width / 2 is integer division: a 401 px list needs more than 200 px of travel.
                if (mSwiping && Math.abs(dx) > width / 2) {
                    dismiss = true;
                } else if (mSwiping && mMinFlingVelocity <= Math.abs(vx) && Math.abs(vx) <= mMaxFlingVelocity
                        && vy < Math.abs(vx)) {
                    // A fling dismisses only when its direction matches the side the row was
                    // dragged to, and the slide-out then follows the fling's direction.
                    dismiss = (vx < 0) == (dx < 0);
                    right = vx > 0;
                }
                if (dismiss) {
                    // Slides out by the full list width in the chosen direction.
                    slideOut(mDownView, mDownPosition, right ? width : -width);
                } else if (mSwiping) {
                    mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                }
                // reset runs at once while the slide-out continues; slideOut captured the row and
                // position as its own finals.
                reset();
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null) {
                    break;
                }
                if (mSwiping) {
                    mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                }
                reset();
                break;
            }
            default:
                break;
        }
        return false;
    }

    private void slideOut(final View row, final int position, float translation) {
        row.animate().translationX(translation).alpha(0).setDuration(mAnimationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Clearing the listener stops it from firing again on later animations of
                        // this row view.
                        row.animate().setListener(null);
                        // onDismiss gets a one-element array; the row is then put back at full
                        // opacity with no offset, leaving it to the adapter to remove or rebind
                        // it.
                        mCallbacks.onDismiss(mListView, new int[]{position});
                        row.setTranslationX(0);
                        row.setAlpha(1);
                    }
                });
    }

    private void reset() {
        // Recycles the tracker without a check, so it must be called only after mVelocityTracker
        // has been checked for null, as both callers do.
        mVelocityTracker.recycle();
        mVelocityTracker = null;
        mDownX = 0;
        mDownY = 0;
        mDownView = null;
        mDownPosition = ListView.INVALID_POSITION;
        mSwiping = false;
    }
}
