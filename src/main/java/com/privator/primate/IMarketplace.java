package com.privator.primate;

import android.app.Activity;
import android.content.Intent;

/**
 * Provides an interface for marketplace API connectivity.
 */
public interface IMarketplace {
	
	/**
	 * Method called if the object is designed to receive notification of activity results returning from API calls. 
	 * The object will only receive the notification if it is properly implemented and the onCreate method was 
	 * called when activity is instantiated.
	 * @param requestCode int - The request code to look for in the activity result
	 * @param resultCode int - The result code in the activity result
	 * @param data Intent - The data that accompanies the activity result
	 * @return boolean - Flag indicating whether or not the marketplace object handled the activity result
	 */
	boolean handleActivityResult(int requestCode, int resultCode, Intent data);
	
	/** 
	 * This method is where initialization should take place, preferably calling setup for any API connections. This 
	 * is called as a callback. 
	 * @param activity Activity - The activity that called the onCreate method
	 */
	void onCreate(Activity activity);
	
	/**
	 * This method is where cleanup occurs, such as disposing of connections. This is also
	 * called as a callback.
	 */
	void onDestroy();
	
	/**
	 * This method is called when the main activity's onStart method is called.  Any state should be reinitialized
	 * here.
	 */
	void onStart();
	
	/**
	 * This method is called when the main activity's onStop method is called.  Any state should be cleared here.
	 */
	void onStop();
}
