/*
 * Reads the handle and content child ids and the collapsed height from XML attributes, finds the
 * two children once inflation ends, and on every measure pass measures the content with unbounded
 * height to learn its full height. That full height decides whether the handle is shown, and it is
 * the target when a click expands the panel. While the panel is collapsed and no animation runs,
 * onMeasure clamps the content's layout height. toggle() animates that layout height between its
 * current and target values and leaves it at WRAP_CONTENT once expanded. setExpanded jumps
 * straight to a state, so the listener hears only clicks.
 */
package com.lanlenix.epctrackerapp.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanlenix.epctrackerapp.R;

/**
 * Vertical LinearLayout whose content child is shown cut to collapsedHeight until its handle child
 * is clicked, which expands (or collapses again) the content with an animation. The handle is
 * hidden when the whole content fits in collapsedHeight. Children are named by the attributes
 * handle and content.
 */
public class ExpandablePanel extends LinearLayout {

    /**
     * Milliseconds, handed to ValueAnimator.setDuration for each toggle.
     */
    private static final int ANIMATION_DURATION = 250;

    public interface OnExpandListener {
        void onExpand(View handle, View content);

        void onCollapse(View handle, View content);
    }

    /**
     * Both child ids and the collapsed height in pixels are fixed at construction; 0 is the
     * default when an attribute is absent.
     */
    private final int mHandleId;
    private final int mContentId;
    private final int mCollapsedHeight;
    private View mHandle;
    private View mContent;
    private boolean mExpanded;
    /**
     * Full content height from the last onMeasure, measured without a height limit; toggle()
     * animates to it when expanding.
     */
    private int mContentHeight;
    /**
     * Current or last animation, kept so that a new toggle or setExpanded can cancel it and
     * onMeasure can tell whether one is running.
     */
    private ValueAnimator mAnimator;
    private OnExpandListener mListener;

    public ExpandablePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandablePanel);
        mHandleId = a.getResourceId(R.styleable.ExpandablePanel_handle, 0);
        mContentId = a.getResourceId(R.styleable.ExpandablePanel_content, 0);
        mCollapsedHeight = a.getDimensionPixelSize(R.styleable.ExpandablePanel_collapsedHeight, 0);
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children exist only after inflation, so they are looked up here and not in the
        // constructor; onMeasure and toggle use these fields without null checks.
        mHandle = findViewById(mHandleId);
        mContent = findViewById(mContentId);
        mHandle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the panel's width spec minus horizontal padding but an UNSPECIFIED height, so the
        // measured height is what the content wants, not its clamped height.
        mContent.measure(getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(),
                mContent.getLayoutParams().width), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mContentHeight = mContent.getMeasuredHeight();
        // Example: with collapsedHeight 100 px, content that wants 300 shows the handle and is
        // clamped to 100; content that wants 80 hides the handle and stays 80 tall.
        mHandle.setVisibility(mContentHeight > mCollapsedHeight ? VISIBLE : GONE);
        // Collapsed, a content shorter than collapsedHeight keeps its own height.
        if (!mExpanded && (mAnimator == null || !mAnimator.isRunning())) {
            mContent.getLayoutParams().height = Math.min(mCollapsedHeight, mContentHeight);
        }
        // The parent measure runs after the content's layout height is set, so the clamp takes
        // effect in this same pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    /** Sets the state at once, without animation or listener calls. */
    public void setExpanded(boolean expanded) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mExpanded = expanded;
        // Collapsing sets mCollapsedHeight directly; the next onMeasure without an animation
        // replaces it with the smaller of that and the content height.
        setContentHeight(expanded ? ViewGroup.LayoutParams.WRAP_CONTENT : mCollapsedHeight);
    }

    public View getHandle() {
        return mHandle;
    }

    public void setOnExpandListener(OnExpandListener listener) {
        mListener = listener;
    }

    private void toggle() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mExpanded = !mExpanded;
        // Expanding targets the measured height instead of WRAP_CONTENT because the animator needs
        // a number; the end listener switches to WRAP_CONTENT afterwards, so later content changes
        // resize the panel.
        final int end = mExpanded ? mContentHeight : mCollapsedHeight;
        // Starts from the content's current on-screen height, so a second toggle during an
        // animation reverses from where the cancelled one stopped.
        mAnimator = ValueAnimator.ofInt(mContent.getHeight(), end).setDuration(ANIMATION_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setContentHeight((Integer) animation.getAnimatedValue());
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cancelling also fires this callback, before toggle or setExpanded flips
                // mExpanded, so a cancelled expansion briefly sets WRAP_CONTENT before the new
                // height is applied.
                if (mExpanded) {
                    setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
        });
        mAnimator.start();
        // The listener hears the new state when the animation starts, not when it ends.
        if (mListener != null) {
            if (mExpanded) {
                mListener.onExpand(mHandle, mContent);
            } else {
                mListener.onCollapse(mHandle, mContent);
            }
        }
    }

    /**
     * Writes into the content's own layout params; requestLayout makes onMeasure run again with
     * the new height.
     */
    private void setContentHeight(int height) {
        mContent.getLayoutParams().height = height;
        mContent.requestLayout();
    }
}
