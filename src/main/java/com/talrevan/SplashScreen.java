/*
 * Shows the splash layout, then a background thread opens TalrevanActivity and finishes the
 * splash, so the splash does not stay on the back stack.
 */
package com.talrevan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;

public class SplashScreen extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		// Only large screens get user-controlled orientation.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) 
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);    				
			
		Thread logoTimer = new Thread()
		{
			public void run()
			{
				Intent intent = new Intent();
				intent.setClass(SplashScreen.this, TalrevanActivity.class);
				startActivity(intent);
				finish();
			}
		};

		logoTimer.start();
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Returning false means no options menu is shown on the splash.
		return false;
	}
	
}
