/*
 * Clears its TextView when DrawableRight's hit test reports a touch on the right drawable. It then
 * turns the event into a cancel and returns false, so the touch is not consumed.
 */
package com.lanlenix.epctrackerapp.search;

import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

public class ListenerDrawable extends DrawableRight
{
	private TextView txt;
	private static final String TAG = "ListenerDrawable";
	
	public ListenerDrawable(TextView textView)
	{
		super(textView);
		Log.v(TAG,"ListenerDrawable");
		this.txt = textView;
	}

	public boolean onDrawableTouch(MotionEvent event)
	{
		Log.v(TAG,"onDrawableTouch");
		if (this.txt != null)
		{
			this.txt.setText("");
		}
		event.setAction(MotionEvent.ACTION_CANCEL);
		return false;
	}

}
