package com.privator.primate;

import android.app.Activity;
import android.os.Bundle;

/**
 * Interface that defines the major Big Fish managers life cycle
 */
public interface IBFGLibAdapter {

	/* BFGLib Environment methods */
	/**
	 * Immediately call the Lib Evironment methods from within the the Activity class onCreate method
	 * @param activity - Activity object that is our main Unity main activity
	 * @param savedInstanceState - Bundle object containing data supplied on last onSaveInstanceState() call 
	 */
	public void onCreate(Activity activity, Bundle savedInstanceState);

	/**
	 * Immediately call the Lib Evironment methods from within the the Activity class onDestroy method
	 */
	public void onDestroy();

	/**
	 * Immediately call the Lib Evironment methods from within the the Activity class onPause method
	 * @param activity - Activity object 
	 */
	public void onPause(Activity activity);

	/**
	 * Immediately call the Lib Evironment methods from within the the Activity class onResume method
	 * @param activity - Activity object 
	 */
	public void onResume(Activity activity);

	/**
	 * Immediately call the Lib Evironment methods from within the the Activity class onStart method
	 * @param activity - Activity object 
	 */
	public void onStart(Activity activity);

	/**
	 * Immediately call the Lib Evironment methods from within the the Activity class onStop method
	 */
	public void onStop();
}
