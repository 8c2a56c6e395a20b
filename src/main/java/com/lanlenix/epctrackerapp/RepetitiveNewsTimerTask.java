/*
 * Merges refresh requests for a NewsFragment. Each runTimerTask call marks a refresh as pending
 * and starts a timer if none is running. Starting after 1 s and then every 5 s, the timer
 * refreshes the latest fragment once, or cancels itself when nothing is pending.
 */
package com.lanlenix.epctrackerapp;

import java.util.Timer;
import java.util.TimerTask;

class RepetitiveNewsTimerTask {
	
	private static boolean mInit = false;
	private static boolean mRefresh = false;
	
	private static Timer timer;
	private static NewsFragment mFragment;
	
	public static synchronized void runTimerTask( final NewsFragment fragment){	
		mFragment = fragment;
		if( !mInit ){
		mInit = true;
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			
		@Override
		public void run()
			{
			NewsFragment current = null;
			synchronized (RepetitiveNewsTimerTask.class) {
			if( mRefresh == true ){
				mRefresh = false;
				current = mFragment;
				
			} else {
			timer.cancel();
			mInit = false;
			mFragment = null;
				}
			}
			// Runs outside the lock, on the timer thread.
			if( current != null ){
				current.onRefreshList();
			}
			}
		}, 1000, 5000);   
		}
		mRefresh = true;
	}
}
