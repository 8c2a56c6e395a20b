package com.lanlenix.epctrackerapp.search;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

// Reacts to touches on the right compound drawable of a TextView
abstract class DrawableRight
	implements View.OnTouchListener
{
	public static final int	PADDING_DRAWABLE	= 40;
	private Drawable		drawable;
	private static final String TAG = "DrawableRight";


	public DrawableRight(TextView textView)
	{
		Log.v(TAG,"DrawableRight");
		Drawable[] compoundDrawables = textView.getCompoundDrawables();
			
		// The order is left, top, right, bottom, so index 2 is the right drawable. If there is
		// none, every touch is ignored.
		if (compoundDrawables.length == 4)
		{
			drawable = compoundDrawables[2];
		}
	}

	public abstract boolean onDrawableTouch(MotionEvent event);

	public boolean onTouch(View view, MotionEvent event)
	{
		Log.v(TAG,"onTouch");
		if (event.getAction() == 0 && this.drawable != null)
		{
			int x = (int) event.getX();
			int y = (int) event.getY();
			Rect bounds = this.drawable.getBounds();
			// Pixel hit box widened by 40 on each side. A view width of 500, drawable width 48 and
			// right padding 10 give x from 412 to 530.
			if ((x >= view.getWidth() - bounds.width() - PADDING_DRAWABLE) && (x <= view.getWidth() - view.getPaddingRight() + PADDING_DRAWABLE) && (y >= view.getPaddingTop() - PADDING_DRAWABLE) && (y <= view.getHeight() - view.getPaddingBottom() + PADDING_DRAWABLE))
			{
				return onDrawableTouch(event);
			}
		}
		return false;
	}
}
