package com.lanlenix.epctrackerapp.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping between pages can be switched off (setBlocked), e.g. while a map is
 * panned or a video plays. setCurrentItem still works while blocked.
 */
public class OptionalSwipableViewPager extends ViewPager {

    private boolean mBlocked;

    public OptionalSwipableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlocked(boolean blocked) {
        mBlocked = blocked;
    }

    public boolean getBlocked() {
        return mBlocked;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !mBlocked && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !mBlocked && super.onTouchEvent(ev);
    }
}
