package com.privator.primate;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.bigfishgames.bfglib.bfgGameReporting;
import com.bigfishgames.bfglib.bfgManager;
import com.bigfishgames.bfglib.bfgRating;
import com.bigfishgames.bfglib.bfgSplash;
import com.mobileapptracker.MobileAppTracker;

/**
 * The BFG Library connector class.
 */
public class BFGLibAdapter implements IBFGLibAdapter {
	/**
	 * These statics are shared by every static entry point. mMainActivity and unityMessageQueue
	 * are set in onCreate and mobileAppTracker in onStart; each is null before then.
	 */
	protected static Activity mMainActivity;

	protected static UnityMessageQueue unityMessageQueue;
	protected static MobileAppTracker mobileAppTracker;

	private static final String TAG = "BFGLibAdapter";



	/**
	 * Displays the sign-up for newsletter screen.
	 */
	public static void displayNewsletter(){
		// Needs onCreate to have run, since mMainActivity is only assigned there.
		bfgSplash.displayNewsletter(mMainActivity);
	}

	/**
	 * Determines whether the email entered has been sent to Big Fish email database.
	 * @return true - newsletter sent, false - newsletter not sent
	 */
	public static boolean getNewsletterSent() {
		return bfgSplash.getNewsletterSent();
	}


	/**
	 * Stops the ads displayed by the Big Fish managers.
	 */
	public static void hideAds(){
		// Stopping ads is queued through bfgManager.postRunnable rather than run on the caller's
		// thread; showAds and rateGameImmediately follow the same pattern.
		bfgManager.postRunnable(new Runnable(){
			public void run(){
				bfgManager.stopAds();
			}
		});
	}

	/**
	 * Lets the Big Fish managers know when a user taps the buy button in game.
	 */
	public static void logIAPBuyButtonTapped() {
		// Buy, restore and close share one reporting call and differ only in this argument: 0
		// here, 1 for restore, 3 for close.
		bfgGameReporting.sharedInstance().logIAPButtonTapped(0);
	}

	/**
	 * Lets the Big Fish managers know when a user has tapped the restore button in game.
	 */
	public static void logIAPRestoreButtonTapped() {
		bfgGameReporting.sharedInstance().logIAPButtonTapped(1);
	}

	/**
	 * Lets the Big Fish managers know when a user closes the in-app purchase dialog in game.
	 */
	public static void logIAPCloseButtonTapped() {
		bfgGameReporting.sharedInstance().logIAPButtonTapped(3);
	}



	// Analytics
	/**
	 * Lets the Big Fish managers know when the main menu is shown in game.
	 */
	public static void logMainMenuShown () {
		bfgGameReporting.sharedInstance().logMainMenuShown();
	}

	/**
	 * Lets the Big Fish managers know when the options screen is shown in game.
	 */
	public static void logOptionsShown () {
		bfgGameReporting.sharedInstance().logOptionsShown();
	}

	/**
	 * Lets the Big Fish managers know when the purchase menu is shown in game.
	 */
	public static void logPurchaseMainMenuShown () {
		bfgGameReporting.sharedInstance().logPurchaseMainMenuShown();
	}

	/**
	 * Lets the Big Fish managers know when the payment dialog is shown in game.
	 * @param sku The sku identifier for the product viewing
	 */
	public static void logPurchasePayWallShown (String sku) {
		bfgGameReporting.sharedInstance().logPurchasePayWallShown(sku);
	}

	/**
	 * Lets the Big Fish managers know when a purchase has been successful in game.
	 * @param sku The sku identifier for the product purchased
	 */
	public static void logPurchaseSuccessful (String sku) {
		bfgGameReporting.sharedInstance().logPurchaseSuccessful(sku);
	}

	/**
	 * Lets the Big Fish managers know when the rating dialog has been canceled in game.
	 */
	public static void logRateMainMenuCanceled () {
		bfgGameReporting.sharedInstance().logRateMainMenuCanceled();
	}

	/**
	 * Lets the Big Fish managers know when tell a friend has been tapped in game.
	 */
	public static void logTellAFriendTapped () {
		bfgGameReporting.sharedInstance().logTellAFriendTapped();
	}

	/**
	 * Shows the app rating dialog immediately.
	 */
	public static void rateGameImmediately(){
		bfgManager.postRunnable(new Runnable(){
			public void run(){
				bfgRating.mainMenuRateApp();
			}
		});
	}

	/**
	 * Tells the Big Fish managers to give a rating opportunity to the user.
	 */
	public static void ratingOpportunity(){
		bfgRating.userDidSignificantEvent(true);
	}


	/**
	 * Reports revenue to the mobile app tracker as an "unlock" action.
	 * @param revenue The revenue to report
	 */
	public static void reportRevenue(double revenue){
		// Revenue reported before onStart creates the tracker is logged and dropped, not kept for
		// later.
		if(mobileAppTracker == null)
			Log.e(TAG, "Report revenue failed: Mobile app tracker not initialized yet");
		else {
			mobileAppTracker.trackAction("unlock", revenue);
		}

	}

	/** 
	 * Sets the name of the callback object the unity message queue will use. Should only be called once 
	 * before our library is used.
	 * @param name The name of the object to use as the target object
	 */
	public static void setCallbackName(String name){
		// unityMessageQueue exists only after onCreate, and each onCreate replaces it, so call
		// this again after every onCreate or the target name is lost.
		unityMessageQueue.setTargetObject(name);
	}

	/**
	 * Starts showing the ads of the Big Fish managers.
	 */
	public static void showAds(){
		bfgManager.postRunnable(new Runnable(){
			public void run(){
				bfgManager.startAds(2);
			}
		});
	}

	/**
	 * Shows the more games dialog in game.
	 */
	public static void showMoreGames(){
		bfgManager.sharedInstance().showMoreGames();
	}

	/**
	 * Shows the privacy policy dialog in game.
	 */
	public static void showPrivacy(){
		bfgManager.sharedInstance().showPrivacy();
	}

	/**
	 * Shows the customer support dialog in game.
	 */
	public static void showSupport(){
		bfgManager.sharedInstance().showSupport();
	}

	/**
	 * Shows the terms and conditions dialog in game.
	 */
	public static void showTerms(){
		bfgManager.sharedInstance().showTerms();
	}

	/**
	 * onCreate's addObserver call names this method by string, so renaming it or changing its
	 * parameter breaks the subscription. Sends ExitToTitleIfPossible with an empty payload.
	 */
	public void notification_mainmenu(NSNotification notification){
		unityMessageQueue.sendMessage("ExitToTitleIfPossible", "");
	}


	//Methods below are implemented from the IBFGLibAdapter interface and are used to initialize the Unity-Android connection
	/**
	 * Immediately call the Lib Evironment methods from within the the Activity class onCreate method
	 * @param activity - Activity object that is our main Unity main activity
	 * @param savedInstanceState - Bundle object containing data supplied on last onSaveInstanceState() call 
	 */
	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		// A fresh queue is created on every onCreate; it has no target object until
		// setCallbackName is called on it.
		mMainActivity = activity;
		unityMessageQueue = new UnityMessageQueue();

		bfgManager.initializeWithActivity(activity, savedInstanceState);

		bfgManager.activityCreated(activity);

		// Observe the dashboard's main menu notification so the game can return to the title
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_mainmenu", "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null);
	}

	/**
	 * Immediately call the Lib Evironment methods from within the the Activity class onDestroy method
	 */
	@Override
	public void onDestroy() {
		bfgManager.destroy();
	}

	/**
	 * Immediately call the Lib Evironment methods from within the the Activity class onPause method 
	 * @param activity - Activity object 
	 */
	@Override
	public void onPause(Activity activity) {
		// Pause and resume pass the activity's class, not the instance.
		bfgManager.pause(activity.getClass());
	}

	/**
	 * Immediately call the Lib Environment methods from within the the Activity class onResume method
	 * @param activity - Activity object 
	 */
	@Override
	public void onResume(Activity activity) {
		bfgManager.resume(activity.getClass());
	}

	/**
	 * Called when our activity starts; sets up the mobile app tracker and tracks the install.
	 * @param activity - The activity to use for the tracker
	 */
	@Override
	public void onStart(Activity activity) {
		Resources resources = activity.getResources();
		// getIdentifier returns 0 when the string resource is absent, and getString(0) then throws
		// Resources.NotFoundException, so both tracking strings must exist.
		String advertiserId = resources.getString(resources.getIdentifier("mobile_app_tracking_advertiser_id", "string", activity.getPackageName()));
		String conversionKey = resources.getString(resources.getIdentifier("mobile_app_tracking_key", "string", activity.getPackageName()));
		// onStart runs on every start, so each start builds a new tracker, replaces the old one
		// and tracks an install again.
		mobileAppTracker = new MobileAppTracker(activity, advertiserId, conversionKey);
		mobileAppTracker.setDebugMode(true);
		// Allow duplicate installs
		mobileAppTracker.setAllowDuplicates(true);

		// Get source of app install
		mobileAppTracker.setEventReferrer(activity.getCallingPackage());

		//Tracks an 'install' event
		mobileAppTracker.trackInstall();
	}

	/**
	 * Immediately call the Lib Evironment methods from within the the Activity class onStop method
	 */
	@Override
	public void onStop() {  
	}
}
