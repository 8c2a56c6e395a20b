package com.lanlenix.epctrackerapp;

import java.util.Timer;
import java.util.TimerTask;

class RepetitiveNewsTimerTask {
	
	private static boolean mInit = false;
	private static boolean mRefresh = false;
	
	private static Timer timer = new Timer();
	
	/**
	 * Calls while the timer runs only set mRefresh again. A 5 s tick with no new call cancels the
	 * timer, and the next call starts a new one.
	 */
	public static void runTimerTask( final NewsFragment fragment){	

		if( !mInit ){
		mInit = true;
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			
		@Override
		public void run()
			{
			if( mRefresh == true ){
				mRefresh = false;
				fragment.onRefreshList();	
				
			} else {
			timer.cancel();
			mInit = false;
				}
			}
		}, 1000, 5000);   
		}
		mRefresh = true;
	}
}
