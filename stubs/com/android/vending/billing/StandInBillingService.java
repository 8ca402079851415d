/*
 * Stand-in for the Google Play Store's billing service, which is not rebuilt here. It answers
 * unpaid: no purchase is made unless a test's own call has marked purchases paid, and only a
 * test's own call stocks its catalog. On a device the Play Store is bound for the billing
 * intent; under Robolectric the test registers this service for it.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class StandInBillingService extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0, RESULT_BILLING_UNAVAILABLE = 3, RESULT_ITEM_UNAVAILABLE = 4,
            RESULT_ITEM_ALREADY_OWNED = 7, RESULT_ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final Map<String, JSONObject> mCatalog = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> mOwned = new LinkedHashMap<String, JSONObject>();
    private boolean mPaid;
    private int mLastToken;

    public StandInBillingService(Context context) {
        mContext = context;
    }

    /** A test's own call: puts a product in the catalog. */
    public synchronized void addProduct(String productId, String title, String price) throws Exception {
        mCatalog.put(productId, new JSONObject().put("productId", productId).put("title", title).put("price", price));
    }

    /** A test's own call: purchases are paid from now on. */
    public synchronized void setPaid(boolean paid) {
        mPaid = paid;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" is supported here; the Play Store also supports "subs".
        return "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        // A bundle without ITEM_ID_LIST would throw here.
        for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mCatalog.containsKey(id)) {
                details.add(mCatalog.get(id).toString());
            }
        }
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_OK);
        response.putStringArrayList("DETAILS_LIST", details);
        return response;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle response = new Bundle();
        if (!mPaid) {
            response.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        } else if (!mCatalog.containsKey(sku)) {
            response.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
        } else if (isOwned(sku)) {
            response.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
        } else {
            try {
                String token = "token-" + (++mLastToken);
                JSONObject purchase = new JSONObject().put("productId", sku).put("purchaseToken", token)
                        .put("purchaseState", 0);
                // The purchase is owned as soon as the buy intent is made, before any purchase
                // flow runs, whereas the Play Store records it only when the user completes the
                // flow.
                mOwned.put(token, purchase);

                Intent result = new Intent();
                result.putExtra("RESPONSE_CODE", RESULT_OK);
                result.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
                // The signature is empty, whereas the Play Store signs purchase data.
                result.putExtra("INAPP_DATA_SIGNATURE", "");
                response.putInt("RESPONSE_CODE", RESULT_OK);
                response.putParcelable("BUY_INTENT",
                        PendingIntent.getActivity(mContext, mLastToken, result, PendingIntent.FLAG_IMMUTABLE));
            } catch (Exception err) {
                response.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            }
        }
        return response;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The type and continuation token are ignored, and no INAPP_PURCHASE_ITEM_LIST is
        // returned, which the Play Store includes.
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (JSONObject purchase : mOwned.values()) {
            data.add(purchase.toString());
            signatures.add("");
        }
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_OK);
        response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return response;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    private boolean isOwned(String sku) {
        for (JSONObject purchase : mOwned.values()) {
            if (sku.equals(purchase.optString("productId"))) {
                return true;
            }
        }
        return false;
    }
}
