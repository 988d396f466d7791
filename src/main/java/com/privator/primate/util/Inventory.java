/*
 * Holds two maps keyed by sku that IabHelper's query fills directly through package access.
 * getAllPurchases returns a new list in HashMap order, so callers can't change the map through it.
 */
package com.privator.primate.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases and the product details read from the Play Store.
 */
public class Inventory {
	final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
	final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}

	/** The details of a product, or null when they were not asked for or the store has none. */
	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}
}
