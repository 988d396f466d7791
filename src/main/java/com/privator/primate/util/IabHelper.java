/*
 * Wraps the billing service's AIDL interface. startSetup binds the Play Store service and sets
 * mService on connect, and later calls report BILLING_UNAVAILABLE (3) while it is null. A purchase
 * runs in two halves: launchPurchaseFlow stores the request code and listener and opens Play's
 * screen, and the host activity must pass its result to handleActivityResult, which reports once
 * and clears the listener. Inventory queries run on a new thread and post back to the main looper.
 * Purchase data is used only after verify checks it against the constructor's key, and dispose
 * unbinds and drops any pending listener.
 */
package com.privator.primate.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (version 3) and checks every purchase it
 * reports against the app's public key.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	/**
	 * Codes 0 and 3 are response codes of the billing service, and this helper also raises 3
	 * itself when no service is connected.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * The negative codes come from this helper itself, kept apart from the service's
	 * zero-or-positive codes that IabResult also carries.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	/**
	 * Sent with every service call. Setup succeeds only when the service answers 0 for this
	 * version and the inapp type.
	 */
	private static final int API_VERSION = 3;
	/**
	 * Every call passes this item type, so no other item type is ever queried or bought.
	 */
	private static final String ITEM_TYPE_INAPP = "inapp";

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Null before the service connects, after it disconnects and after dispose. The purchase and
	 * inventory calls check it before use.
	 */
	private IInAppBillingService mService;
	/**
	 * Non-null only while a bind has been requested and not undone, so dispose unbinds at most
	 * once.
	 */
	private ServiceConnection mServiceConn;

	// The purchase flow waiting for its activity result
	private int mRequestCode;
	/**
	 * Non-null only from a started purchase screen until its result or dispose.
	 * handleActivityResult uses it together with mRequestCode to tell its own result from others.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/**
	 * @param context The context to bind the billing service from
	 * @param base64PublicKey The app's public key (base64 X.509) that purchases are signed for
	 */
	public IabHelper(Context context, String base64PublicKey) {
		mContext = context.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	/**
	 * Binds the Play Store's billing service and reports whether it supports in-app billing.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Runs on the main thread when the binder arrives. Until then mService stays null
				// and purchase and inventory calls fail with code 3.
				mService = IInAppBillingService.Stub.asInterface(service);
				try {
					// Any response other than 0 becomes the result code, so the listener sees the
					// service's own reason.
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Setup successful." : "Billing v3 is not supported."));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		// Setting the package binds only the Play Store app, not any other app that declares this
		// action.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When bindService returns false, the connection is dropped so that dispose won't unbind
		// it, and the listener hears code 3 at once. Otherwise it hears later from
		// onServiceConnected.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * Can be called more than once, because the null check means only the first call unbinds.
	 * Dropping mPurchaseListener makes any later result return false from handleActivityResult.
	 */
	public void dispose() {
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
		}
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Asks the billing service for a buy intent and starts Play's purchase screen for result; the
	 * result reaches the listener through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// Without a connected service the listener is told at once and nothing is stored.
		if (mService == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."), null);
			return;
		}
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			// A buy-intent response other than 0 goes to the listener unchanged, and no screen is
			// started.
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored only after the service agrees and before the screen starts, so
			// handleActivityResult can match the result when it arrives.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// The listener was already stored, so it is cleared here and a later result can't be
			// matched to a screen that never opened.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Takes the result of Play's purchase screen. Returns false when it belongs to another request.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A second result for the same code, or one after dispose, finds the listener null and is
		// returned as not handled.
		if (mPurchaseListener == null || requestCode != mRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before any callback, so each flow reports exactly once, even if the listener
		// starts another purchase.
		mPurchaseListener = null;
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
			return true;
		}
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// A missing RESPONSE_CODE extra counts as 0, so a RESULT_OK intent that carries only data
		// and signature can succeed.
		int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		// For example, RESULT_OK with RESPONSE_CODE 6 reports 6, while any other activity result
		// with code 0 reports IABHELPER_BAD_RESPONSE (-1002).
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
					"Problem purchasing item."), null);
		} else if (purchaseData == null || signature == null || !verify(purchaseData, signature)) {
			// Missing data or a missing signature fails the same way as a bad signature, with
			// -1003, before any JSON is parsed.
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
		} else {
			try {
				// new Purchase throws JSONException when the data isn't JSON or lacks productId,
				// and that reports -1002 instead of success.
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchaseData));
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		}
		return true;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	/**
	 * Reads the owned purchases, and when asked the details of those products and of moreSkus, off
	 * the UI thread; the listener is called on the UI thread.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// Created on the caller's thread but bound to the main looper, so the listener always runs
		// on the main thread, whichever thread called.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				// Each query gets a fresh Inventory. On failure the listener still receives it,
				// holding whatever was added before the error.
				final Inventory inventory = new Inventory();
				IabResult result;
				try {
					result = queryInventory(inventory, querySkuDetails, moreSkus);
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult finalResult = result;
				handler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inventory);
					}
				});
			}
		}).start();
	}

	private IabResult queryInventory(Inventory inventory, boolean querySkuDetails, List<String> moreSkus)
			throws RemoteException, JSONException {
		if (mService == null) {
			return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
		}
		Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = owned.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return new IabResult(response, "Error refreshing inventory (querying owned items).");
		}
		ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// The two lists are parallel, so the data at index i pairs with the signature at index i.
		// A purchase that fails verify is logged and left out rather than failing the whole query.
		for (int i = 0; i < purchaseDataList.size(); i++) {
			if (verify(purchaseDataList.get(i), signatureList.get(i))) {
				Purchase purchase = new Purchase(purchaseDataList.get(i));
				// Keyed by productId, so two purchases of the same sku keep only the last one
				// read.
				inventory.mPurchaseMap.put(purchase.getSku(), purchase);
			} else {
				Log.w(TAG, "Purchase signature verification failed, purchase not added");
			}
		}
		if (querySkuDetails) {
			// Details are requested for every owned sku plus each extra sku not already listed.
			// For example, owned [full_game] and moreSkus [full_game, hint] send [full_game,
			// hint].
			ArrayList<String> skus = new ArrayList<String>(inventory.mPurchaseMap.keySet());
			if (moreSkus != null) {
				for (String sku : moreSkus) {
					if (!skus.contains(sku)) {
						skus.add(sku);
					}
				}
			}
			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST", skus);
			Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
			response = details.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory (querying prices of items).");
			}
			// Skus the store has no details for get no entry, so Inventory.getSkuDetails returns
			// null for them.
			for (String detailsData : details.getStringArrayList("DETAILS_LIST")) {
				SkuDetails skuDetails = new SkuDetails(detailsData);
				inventory.mSkuMap.put(skuDetails.mSku, skuDetails);
			}
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * True only when the signature is the purchase data signed (SHA1 with RSA) by the owner of
	 * the public key this helper was given.
	 */
	private boolean verify(String purchaseData, String signature) {
		try {
			// The key is decoded and parsed on every call. A malformed key or signature string
			// throws, and the catch turns any such failure into false.
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// The signature covers the UTF-8 bytes of the exact JSON string received, so the data
			// is checked as it arrived, before any parsing.
			verifier.update(purchaseData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Signature verification failed: " + e);
			return false;
		}
	}
}
