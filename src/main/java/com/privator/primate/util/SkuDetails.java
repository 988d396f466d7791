/*
 * Parses the details JSON once and keeps productId and the price string in the store's format,
 * such as "$4.99". Either key missing makes the constructor throw JSONException.
 */
package com.privator.primate.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details, from the Play Store's details data.
 */
public class SkuDetails {
	final String mSku;
	private final String mPrice;

	public SkuDetails(String detailsData) throws JSONException {
		JSONObject json = new JSONObject(detailsData);
		mSku = json.getString("productId");
		mPrice = json.getString("price");
	}

	public String getPrice() {
		return mPrice;
	}
}
