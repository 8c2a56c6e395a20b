/*
 * Everything runs through a single Matrix. fit() finds the scale that shows the whole drawable
 * centred and records it as the zoom floor. zoomBy() scales about a focus point, between that fit
 * scale and MAX_ZOOM times it, and scrolls pan the image while zoomed. Every change goes through
 * settle(), which clamps the image against the view's edges, applies the matrix and tells the
 * ViewPagerBlockListener when the zoomed state flips. fit() runs again on each new drawable and
 * size change, which drops any zoom.
 */
package com.lanlenix.epctrackerapp.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.lanlenix.epctrackerapp.interfaces.ViewPagerBlockListener;

/**
 * ImageView fitted to the view that zooms with a pinch or a double tap (up to MAX_ZOOM times)
 * and pans while zoomed. While zoomed the pager is blocked, so drags move the image.
 */
public class ZoomableImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    /**
     * Every change is uniform (setRectToRect with CENTER, postScale with equal factors), so the X
     * scale that scale() reads stands for both axes.
     */
    private final Matrix mMatrix = new Matrix();
    /**
     * Scratch array that Matrix.getValues fills for scale().
     */
    private final float[] mValues = new float[9];
    /**
     * Scale at which the whole image fits; being zoomed is judged against it.
     */
    private float mFitScale = 1f;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private ViewPagerBlockListener mListener;
    /**
     * Last zoomed state reported, so the listener is called only on a change.
     */
    private boolean mBlocked;

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true claims the gesture from its down event, which the detector needs
                // before it reports scrolls and double taps.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Unzoomed drags are left alone; the parent is then free to intercept them, so the
                // pager can swipe.
                if (!isZoomed()) {
                    return false;
                }
                // Scroll distances are the finger's movement reversed, hence the negation.
                mMatrix.postTranslate(-dx, -dy);
                settle();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (isZoomed()) {
                    fit();
                } else {
                    // A double tap zooms 2x about the tap point, or goes back to fit if the image
                    // is zoomed at all.
                    zoomBy(2f, e.getX(), e.getY());
                }
                return true;
            }
        });
        // The view has no width yet, so this call returns early; onSizeChanged does the first real
        // fit.
        fit();
    }

    public void setViewPagerListener(ViewPagerBlockListener listener) {
        mListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // Asks the parent not to intercept during a pinch or while zoomed, so the pager cannot
        // take a pan away from the image.
        if ((event.getPointerCount() > 1 || isZoomed()) && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    /** Shows the whole image centred in the view (the unzoomed state). */
    private void fit() {
        Drawable d = getDrawable();
        // ImageView's constructor sets the drawable before this class's fields exist.
        if (mValues == null || d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        mMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        mFitScale = scale();
        settle();
    }

    private void zoomBy(float factor, float x, float y) {
        if (getDrawable() == null) {
            return;
        }
        // Clamps the new scale to between fit and 4 times fit: with fit 0.5, a factor of 10 aims
        // at 5 but gets 2, and f = 2 divided by the current scale turns that target into the
        // factor to apply.
        float target = Math.max(mFitScale, Math.min(mFitScale * MAX_ZOOM, scale() * factor));
        float f = target / scale();
        // Scaling about the focus point keeps that point of the image under the fingers.
        mMatrix.postScale(f, f, x, y);
        settle();
    }

    /** Keeps the image over the view (centred on an axis where it is smaller) and applies it. */
    private void settle() {
        Drawable d = getDrawable();
        if (d != null) {
            RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            mMatrix.mapRect(r);
            // The offsets come from the drawable's bounds mapped through the current matrix, so
            // they correct whatever the last scale or pan did.
            mMatrix.postTranslate(offset(r.left, r.right, getWidth()), offset(r.top, r.bottom, getHeight()));
        }
        setImageMatrix(mMatrix);
        boolean zoomed = isZoomed();
        if (mListener != null && zoomed != mBlocked) {
            mListener.setViewPagerBlocked(zoomed);
        }
        mBlocked = zoomed;
    }

    private static float offset(float start, float end, int size) {
        if (end - start <= size) {
            // When the image fits on the axis it is centred; for example, 200 wide in a 400 view
            // with left at 50 gives (400 − 200) / 2 − 50 = 50, which moves left to 100.
            return (size - (end - start)) / 2 - start;
        }
        // When the image is larger than the view, a gap at either edge is closed: left at 20 gives
        // −20, and left −500 with right 300 in a 400 view gives 100, which brings right to 400.
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }

    private float scale() {
        mMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    private boolean isZoomed() {
        // The 1% margin keeps float error after fit or a zoom-out from counting as zoomed.
        return scale() > mFitScale * 1.01f;
    }
}
