package com.privator.primate;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.privator.primate.util.IabHelper;
import com.privator.primate.util.IabResult;
import com.privator.primate.util.Inventory;
import com.privator.primate.util.Purchase;

import java.util.LinkedList;
import java.util.List;

/**
 * A simple {@link IMarketplace} implementation that checks on current purchase state and converts in-app 
 * purchases coming from the marketplace into in-game results to send to Unity.
 */
public class Marketplace implements IMarketplace {
	private static final String TAG = "PrimateMarketplace";
	
	/**
	 * Static entry points act on the activity from onCreate and on the most recently constructed
	 * instance; both are null until then.
	 */
	private static Activity mActivity; // Activity reference
	
	/** Instance object, a singleton */
	private static Marketplace mInstance;
	
	// Helper interface for the actual marketplace API calls
	private IabHelper mHelper;
	
	// Handles delivery of messages to the Unity game layer
	private static UnityMessageQueue unityMessageQueue;
	
	// The target of purchase request callbacks
	private static final String UNITY_STORE_REQUEST_RESPONSE_FUNC = "OnRequestPurchaseResponse";
	
	// The target of price request callbacks
	private static final String UNITY_STORE_PRICE_RESPONSE_FUNC = "OnPriceReceived";
	
	// The target of purchase status callbacks
	private static final String UNITY_STORE_PURCHASE_STATE_CHANGE_FUNC = "OnPurchaseStateChange";
	
	public Marketplace() {
		mInstance = this;
		// Each new instance replaces the shared queue, dropping any target set earlier through
		// setCallbackNames.
		unityMessageQueue = new UnityMessageQueue();
	}
	
	/**
	 * Returns false without mHelper, which is null if onCreate found no key or after onDestroy has run.
	 */
	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
			// Pass on the activity result to the helper for handling
		    if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
		        // not handled by in-app billing
		        return false;
		    }
		    else {
		        Log.d(TAG, "In-app billing handled activity result");
		        return true;
		    }

	}

	@Override
	public void onCreate(Activity activity) {
		mActivity = activity;
		
		// Attempt to access the public key for the repository
		int keyId = StaticResources.getRuntimeResourceIdentifier("google_play_public_key", "string");
		// A 0 id means no key was found; returning here leaves mHelper null, and every later
		// helper call will find it null.
		if(keyId == 0) {
			Log.e(TAG, "No google_play_public_key found in resources, setup failed");
			return;
		}
		String publicKey = StaticResources.getResources().getString(keyId);
		
		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(activity, publicKey);

		// Start setup. This is asynchronous and the specified listener will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		   public void onIabSetupFinished(IabResult result) {
		      if (!result.isSuccess()) {
		    	  Log.d(TAG, "Problem setting up In-app Billing: " + result);
		    	  return;
		      }
		      
		      Log.d(TAG, "In-app billing setup success");

		      checkProductStatus();
		   }
		});
	}

	@Override
	public void onDestroy() {
		// Dispose of the helper when the object is being destroyed
		if(mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
		
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	
	/**
	 * Sends "PURCHASED <sku>" to OnPurchaseStateChange for every owned purchase, so Unity receives
	 * already-owned items at each setup. A failed query or an empty inventory sends nothing.
	 */
	private void checkProductStatus() {
		IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			   public void onQueryInventoryFinished(IabResult result,
			      Inventory inventory) {
			 
			      if (result.isFailure()) {
			    	  Log.e(TAG, "Query inventory failed: " + result);
			      }
			      else {
			         // report every owned purchase to Unity
			         List<Purchase> purchases = inventory.getAllPurchases();
			    	  for(Purchase purchase : purchases) {
			        	 unityMessageQueue.sendMessage(UNITY_STORE_PURCHASE_STATE_CHANGE_FUNC, "PURCHASED " + purchase.getSku());
			         }
			      }
			      
			   }
			};
			mHelper.queryInventoryAsync(gotInventoryListener);
	}
	
	/**
	 * Requires onCreate to have set up the helper. Unity gets one of "PURCHASED <sku>", "CANCELED"
	 * or "ERROR" per request, except on a SKU mismatch, which only logs.
	 */
	public static void initiatePurchaseRequest(final String sku) {
		IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, 
					   Purchase purchase) {
				Log.d(TAG, "Purchase response received: " + result);
					   if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_OK) {
					     // successful purchase
						   if(purchase.getSku().equals(sku)) {
								unityMessageQueue.sendMessage(UNITY_STORE_REQUEST_RESPONSE_FUNC, "PURCHASED " + sku);
						   }
						   else {
							   // Mismatch suggests an error somewhere
							   Log.e(TAG, "Sku mismatch on purchase, received " + purchase.getSku() + " expected " + sku);
						   }
					   }
					   else {
					     // IABHELPER_USER_CANCELLED is treated as a player cancel; every other
					     // failed response becomes ERROR.
					     if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
					         // Player cancelled, not necessarily a problem
					    	 unityMessageQueue.sendMessage(UNITY_STORE_REQUEST_RESPONSE_FUNC, "CANCELED");
					     }
					     else {
					    	 unityMessageQueue.sendMessage(UNITY_STORE_REQUEST_RESPONSE_FUNC, "ERROR");
					     }
					   }
			   }
			};
			
			// The result reaches this listener only if the activity forwards it, with request code
			// 1, to handleActivityResult.
			mInstance.mHelper.launchPurchaseFlow(mActivity, sku, 1,
			            purchaseFinishedListener, "");
	}
	
	// Runs the price query on the UI thread
	public static void requestPrice(final String sku) {
		// Posted to the UI thread, so it needs mActivity from onCreate. A failed query or a sku
		// the store does not list sends no price, so Unity gets no reply.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				IabHelper.QueryInventoryFinishedListener 
				gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
				   public void onQueryInventoryFinished(IabResult result,
				      Inventory inventory) {

				      if (result.isFailure()) {
				    	  Log.e(TAG, "Query inventory failed: " + result);
				      }
				      else if (inventory.getSkuDetails(sku) == null) {
				    	  Log.e(TAG, "No details for sku " + sku);
				      }
				      else {
							// return the price for the request sku
				    	  unityMessageQueue.sendMessage(UNITY_STORE_PRICE_RESPONSE_FUNC, inventory.getSkuDetails(sku).getPrice());
				      }
				     
				   }
				};
				
				List<String> additionalSkuList = new LinkedList<String>();
				  additionalSkuList.add(sku);
				  // true requests SKU details for the listed sku so getSkuDetails has a price to
				  // return.
				  mInstance.mHelper.queryInventoryAsync(true, additionalSkuList,
				          gotInventoryListener);
			}
		});
		
	}
	
	/**
	 * Sets the name of the Unity object that receives the store callbacks.
	 * @param callbackName The name of the target object
	 */
	public static void setCallbackNames(String callbackName) {
		// Call after the Marketplace is constructed; a later constructor call swaps in a new queue
		// without this name.
		unityMessageQueue.setTargetObject(callbackName);
	}
}
