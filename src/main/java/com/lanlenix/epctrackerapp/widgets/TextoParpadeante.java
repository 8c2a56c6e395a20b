/*
 * Makes a given TextView blink by loading the repeating fade-in/fade-out animation resource and
 * starting it on that view, and stops the blinking on request.
 */
package com.lanlenix.epctrackerapp.widgets;

import android.content.Context;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.lanlenix.epctrackerapp.R;

public class TextoParpadeante {
	
	//Variables
	private static final String TAG = "TextoParpadeante";
	
	private Context context = null;
	private TextView texto = null;
	
	public TextoParpadeante(Context context, TextView texto) {
		Log.v(TAG, "TextoParpadeante");
		this.context = context;
		this.texto = texto;
	}
	
	private void launchInAnimation() {
		// A new Animation is loaded on each call, so calling runAnimations again restarts the
		// blinking from the beginning rather than stacking it.
		Animation fadeInFadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fadein_fadeout_repeat);
		texto.startAnimation(fadeInFadeOutAnimation);
	}
	
	public void runAnimations()
	{
		launchInAnimation();
	}
	
	public void stopAnimations() {
		texto.clearAnimation();
		texto.setAnimation(null);
	}
	
	
}
