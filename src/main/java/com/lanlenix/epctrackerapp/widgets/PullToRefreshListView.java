package com.lanlenix.epctrackerapp.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * ListView with a header row that a downward pull from the top of the list reveals. Released
 * past the header's height it starts a refresh: the header stays showing a spinner and the
 * OnRefreshListener is called, until onRefreshComplete hides it again. The header is a list
 * header, so adapter positions are list positions minus one.
 */
public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int IDLE = 0, PULLING = 1, RELEASE_TO_REFRESH = 2, REFRESHING = 3;

    private final int mHeaderHeight;
    private final FrameLayout mHeader;
    private final TextView mArrow;
    private final ProgressBar mProgress;
    private int mState = IDLE;
    private float mStartY = -1;
    private OnRefreshListener mListener;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHeaderHeight = (int) (56 * getResources().getDisplayMetrics().density);
        mHeader = new FrameLayout(context);
        mArrow = new TextView(context);
        mArrow.setTextSize(24);
        mArrow.setGravity(Gravity.CENTER);
        mProgress = new ProgressBar(context);
        mProgress.setIndeterminate(true);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, mHeaderHeight, Gravity.CENTER_HORIZONTAL);
        mHeader.addView(mArrow, lp);
        mHeader.addView(mProgress, new FrameLayout.LayoutParams(lp));
        addHeaderView(mHeader, null, false);
        showState(IDLE, -mHeaderHeight);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /** Shows the header in its refreshing state, without calling the listener. */
    public void prepareForRefresh() {
        showState(REFRESHING, 0);
    }

    public void onRefreshComplete() {
        showState(IDLE, -mHeaderHeight);
    }

    /** Puts the header back where its state leaves it, ending any pull under way. */
    public void restorePosition() {
        mStartY = -1;
        if (mState != REFRESHING) {
            showState(IDLE, -mHeaderHeight);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (mState == REFRESHING || getFirstVisiblePosition() != 0 || getChildCount() == 0
                        || (mStartY < 0 && getChildAt(0).getTop() < getPaddingTop())) {
                    break;
                }
                if (mStartY < 0) {
                    mStartY = ev.getY();
                }
                int pull = (int) (ev.getY() - mStartY) / 2;
                if (pull > 0) {
                    showState(pull > mHeaderHeight ? RELEASE_TO_REFRESH : PULLING, pull - mHeaderHeight);
                } else if (mState != IDLE) {
                    showState(IDLE, -mHeaderHeight);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mStartY = -1;
                if (mState == RELEASE_TO_REFRESH && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    prepareForRefresh();
                    if (mListener != null) {
                        mListener.onRefresh();
                    }
                } else if (mState != REFRESHING) {
                    showState(IDLE, -mHeaderHeight);
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void showState(int state, int headerTopPadding) {
        mState = state;
        mHeader.setPadding(0, headerTopPadding, 0, 0);
        mProgress.setVisibility(state == REFRESHING ? VISIBLE : GONE);
        mArrow.setVisibility(state == PULLING || state == RELEASE_TO_REFRESH ? VISIBLE : GONE);
        mArrow.setText(state == RELEASE_TO_REFRESH ? "\u2191" : "\u2193");
    }
}
