/*
 * Keeps only the productId of the signed JSON, and the constructor throws JSONException when that
 * key is missing.
 */
package com.privator.primate.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, from the purchase data that the Play Store signed.
 */
public class Purchase {
	private final String mSku;

	public Purchase(String purchaseData) throws JSONException {
		mSku = new JSONObject(purchaseData).getString("productId");
	}

	public String getSku() {
		return mSku;
	}
}
