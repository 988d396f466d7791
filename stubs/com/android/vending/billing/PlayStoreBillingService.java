/*
 * Stand-in for the Play Store's side of in-app billing, which is not here. It answers unpaid:
 * billing is supported, nothing is owned, the products its host registers have details and a
 * price, and a buy intent opens Play's purchase screen, whose result the host gives.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayStoreBillingService extends IInAppBillingService.Stub {
    public static final String PURCHASE_SCREEN_ACTION = "com.android.vending.billing.PURCHASE";
    private static final String TAG = "PlayStoreBilling";
    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;

    private final Context mContext;
    private final Map<String, String> mPrices = new LinkedHashMap<String, String>();

    public PlayStoreBillingService(Context context) {
        mContext = context;
    }

    /** The host's part: a product on sale at a price. */
    public void addProduct(String sku, String price) {
        mPrices.put(sku, price);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        Log.d(TAG, "isBillingSupported " + apiVersion + " " + type);
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mPrices.containsKey(sku)) {
                try {
                    // Each detail holds only productId and price. Play's SKU details also carry
                    // fields such as type, title and description.
                    details.add(new JSONObject().put("productId", sku)
                            .put("price", mPrices.get(sku)).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle answer = response(RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Log.d(TAG, "getBuyIntent " + sku);
        if (!mPrices.containsKey(sku)) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }
        Intent screen = new Intent(PURCHASE_SCREEN_ACTION).setPackage("com.android.vending").putExtra("sku", sku);
        Bundle answer = response(RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = response(RESULT_OK);
        // Play's answer also lists owned SKUs under INAPP_PURCHASE_ITEM_LIST; this stub leaves
        // that key out.
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return answer;
    }

    private static Bundle response(int code) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        return answer;
    }
}
