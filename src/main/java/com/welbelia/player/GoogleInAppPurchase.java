/*
 * Handles in-app purchases through the Play billing service bound over AIDL, keeping the shared
 * GSPurchaseTable in step with what the service reports. Public requests are queued as Runnables
 * and run in order by one worker thread that polls every 100 ms until mConnection is cleared by
 * onDestroy or a service disconnect. Parsing of product details and restored purchases is handed
 * to the renderer thread, and game events report whether product data arrived. A purchase starts
 * in buyItem, finishes through onActivityResult and onBuyItemResponse, and its token is kept in
 * mPurchases so consumeItem can later release it.
 */
package com.welbelia.player;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.GSPurchaseTable;
import com.welbelia.common.GameRenderer;
import com.welbelia.common.IGSIAPProvider;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

public class GoogleInAppPurchase implements IGSIAPProvider {

    public static final int API_VERSION = 3;
    public static final String TYPE = "inapp";
    /**
     * Tags the purchase flow started in buyItem so onActivityResult can tell its result from other
     * activity results.
     */
    private static final int GOOGLE_IAP_REQUEST_CODE = 1234;

    /**
     * Billing response codes compared with RESPONSE_CODE values; 7, already owned, is treated as
     * success by both purchase paths.
     */
    public static final int
            RESULT_OK = 0,
            RESULT_USER_CANCELED = 1,
            RESULT_BILLING_UNAVAILABLE = 3,
            RESULT_ITEM_UNAVAILABLE = 4,
            RESULT_DEVELOPER_ERROR = 5,
            RESULT_ERROR = 6,
            RESULT_ITEM_ALREADY_OWNED = 7,
            RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Reserved test product ids whose purchases are accepted without a signature check.
     */
    private static Set<String> mTestItems = new TreeSet<String>(Arrays.asList(
            new String[] {
                    "android.test.purchased",
                    "android.test.canceled",
                    "android.test.refunded",
                    "android.test.item_unavailable"
            }));

    private IInAppBillingService mService;
    private Context mContext;
    /**
     * Shared between calling threads and the worker thread; the concurrent queue lets both sides
     * use it without locking.
     */
    private Queue<Runnable> mIapQueue = new ConcurrentLinkedQueue<Runnable>();
    private Thread mIapThread;
    /**
     * Product id to purchase token, filled by verified purchases and restores and read by
     * consumeItem; an item can only be consumed after one of those has stored its token during
     * this run.
     */
    private Map<String, String> mPurchases = new ConcurrentHashMap<String, String>();
    private String mGoogleLicenseKey;
    /**
     * Its non-null value is also the worker thread's keep-running condition, so clearing it on
     * disconnect stops the queue loop.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            mConnection = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // mService is null until this runs; queued jobs that run earlier throw and are caught
            // by their own handlers.
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    public GoogleInAppPurchase () {
        mGoogleLicenseKey = GSPlayerActivity.Instance.getResources().getString(R.string.IAPKey);
        mContext = GSPlayerActivity.Instance.getApplicationContext();

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Binding completes asynchronously; the service is usable only once onServiceConnected has
        // run.
        GSPlayerActivity.Instance.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);

        mIapThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mConnection != null) {
                    while (!mIapQueue.isEmpty()) {
                        Runnable r = mIapQueue.poll();
                        r.run();
                    }

                    try {
                        Thread.sleep(100);
                    } catch (Exception err) {
                        // do nothing
                    }
                }

                mIapThread = null;
            }
        });
        mIapThread.start();
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {
        // Unbinds only when connected; clearing mConnection also lets the worker loop exit after
        // its current sleep.
        if (mService != null) {
            GSPlayerActivity.Instance.unbindService(mConnection);
            mConnection = null;
            mService = null;
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean requestHandled = false;

        switch (requestCode) {
            // Only the purchase flow's request code is consumed; any other returns false.
            case GOOGLE_IAP_REQUEST_CODE:
                onBuyItemResponse(resultCode, data);
                requestHandled = true;
                break;

            default:
                break;
        }

        return requestHandled;
    }

    @Override
    public boolean getIsInitialized() {
        // True only when bound and the service reports in-app billing supported for this package;
        // any remote error counts as not initialized.
        if (mService != null) {
            try {
                String packageName = mContext.getPackageName();
                int result = mService.isBillingSupported(API_VERSION, packageName, TYPE);
                if (result == RESULT_OK) {
                    return true;
                }

            } catch (Exception err) {
                Log.e("GSIAP", err.toString());
            }
        }

        return false;
    }

    @Override
    public String oldPurchase(String identifier) {
        return "";
    }

    @Override
    public void oldRestorePurchases() {

    }

    @Override
    public void buyItem(final String itemId) {
        // Get the row in the table for this item id
        final int row = GSPurchaseTable.GetRowForItemId(itemId);

        // mark it as busy before I process this command
        GSPurchaseTable.SetItemState(row, "pending");
        // The row is marked pending and published before the job is queued, so the table shows the
        // item as busy until the service answers.
        GSPurchaseTable.UpdatePurchaseTable();

        mIapQueue.offer(new Runnable() {

            @Override
            public void run() {
                try {
                    String packageName = mContext.getPackageName();
                    // The last argument is an empty developer payload; if the service is not bound
                    // yet this call throws and the catch resets the row to unpurchased.
                    Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, packageName, itemId, TYPE, "");
                    int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
                    if (responseCode == 0) {
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        // Opens the store's purchase screen; its outcome returns through
                        // onActivityResult with GOOGLE_IAP_REQUEST_CODE.
                        GSPlayerActivity.Instance.startIntentSenderForResult(pendingIntent.getIntentSender(), GOOGLE_IAP_REQUEST_CODE, new Intent(),
                                0, 0, 0);
                    } else {

                        // if I receive an item already owned response, repurchase not needed
                        if (responseCode == RESULT_ITEM_ALREADY_OWNED) {
                            // Already owned is marked purchased here without a token, so nothing
                            // is stored for a later consume.
                            GSPurchaseTable.SetItemState(row, "purchased");
                        } else {
                            GSPurchaseTable.SetItemState(row, "unpurchased");
                        }
                        GSPurchaseTable.UpdatePurchaseTable();
                    }
                } catch (Exception e) {
                    Log.e("GSIAP", e.toString());
                    GSPurchaseTable.SetItemState(row, "unpurchased");
                    GSPurchaseTable.UpdatePurchaseTable();
                }
            }
        });
    }

    @Override
    public void consumeItem(final String itemId) {
        final int row = GSPurchaseTable.GetRowForItemId(itemId);

        // A negative row queues nothing; a known item without a stored token is skipped on the
        // worker thread.
        if (row >= 0) {
            // Queue up a runnable to handle this request on the IAP thread
            mIapQueue.offer(new Runnable() {

                @Override
                public void run() {
                    String packageName = mContext.getPackageName();
                    String token = mPurchases.get(itemId);

                    if (token != null) {
                        try {
                            int response = mService.consumePurchase(API_VERSION, packageName, token);

                            if (response == RESULT_OK) {

                                // Remove the purchase items from the list and
                                // update it to show that we can purchase the
                                // item again
                                mPurchases.remove(itemId);
                                // Only a successful consume drops the token and shows the item as
                                // buyable again; a failure keeps both as they were.
                                GSPurchaseTable.SetItemState(row, "unpurchased");
                                GSPurchaseTable.UpdatePurchaseTable();
                            }
                        } catch (Exception err) {
                            Log.e("GSIAP", err.toString());
                        }
                    }
                }
            });
        }
    }

    @Override
    public void requestPurchaseData(final String[] itemIds) {
        mIapQueue.offer(new Runnable() {
            @Override
            public void run() {

                boolean wasSuccessful = true;
                ArrayList<String> skus = new ArrayList<String>();
                // Sends the ids in batches of 20 per getSkuDetails call: 45 ids give batches of
                // 20, 20 and 5. A failed batch breaks out with skus already cleared, so the
                // trailing call below is skipped and the unavailable event is raised.
                for (String id : itemIds) {
                    skus.add(id);

                    if (skus.size() == 20) {
                        wasSuccessful = handleSkuDetails(skus);
                        skus.clear();

                        if (wasSuccessful == false) {
                            break;
                        }
                    }
                }

                if (skus.size() > 0) {
                    wasSuccessful = handleSkuDetails(skus);
                }

                GSPurchaseTable.UpdatePurchaseTable();

                GameRenderer renderer = GSPlayerActivity.Instance.getRenderer();
                // wasSuccessful is false only when a service call threw.
                if (wasSuccessful) {
                    renderer.threadSafeRaiseEvent("InAppPurchaseDataReceived", null, 0);
                } else {
                    renderer.threadSafeRaiseEvent("InAppPurchaseDataNotAvailable", null, 0);
                }
            }
        });
    }

    @Override
    public void restorePurchases() {
        mIapQueue.offer(new Runnable() {
            @Override
            public void run() {
                try {
                    String packageName = mContext.getPackageName();
                    // A null continuation token asks for owned purchases from the start of the
                    // list.
                    final Bundle purchaseData = mService.getPurchases(API_VERSION, packageName, TYPE, null);

                    int result = purchaseData.getInt("RESPONSE_CODE");
                    if (result == RESULT_OK) {
                        // Parsing and table updates run on the renderer thread, using the Bundle
                        // captured from the service call.
                        GSPlayerActivity.Instance.getRenderer().threadSafeRaiseEvent(new Runnable() {

                            public void run() {
                                ArrayList<String> dataList = purchaseData.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                                ArrayList<String> signatureList = purchaseData.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                                Iterator<String> items = dataList.iterator();
                                int index = -1;

                                while (items.hasNext()) {
                                    String purchaseJSON = items.next();
                                    index++;
                                    // Signatures are matched to purchases by position; a missing
                                    // entry gives null, which fails verification unless the item
                                    // is a test id.
                                    String dataSignature = (signatureList != null && index < signatureList.size()) ? signatureList.get(index) : null;

                                    try {
                                        JSONObject json = new JSONObject(purchaseJSON);
                                        String id = json.getString("productId");
                                        int row = GSPurchaseTable.GetRowForItemId(id);
                                        if (row >= 0) {
                                            // purchaseState 0 is purchased, 1 canceled and 2
                                            // refunded; any other value leaves the row unchanged.
                                            int purchaseState = json.getInt("purchaseState");

                                            switch (purchaseState) {
                                                case 0:
                                                    // Check to see if this is a test item, if not verify the signature
                                                    if (mTestItems.contains(id) || verifyPurchase(mGoogleLicenseKey, purchaseJSON, dataSignature)) {
                                                        String token = json.getString("purchaseToken");
                                                        mPurchases.put(id, token);
                                                        GSPurchaseTable.SetItemState(row, "purchased");
                                                    } else {
                                                        Log.w("GSIAP", "Invalid signature received for product id " + id);
                                                    }
                                                    break;

                                                case 1:
                                                    // canceled
                                                    GSPurchaseTable.SetItemState(row, "unpurchased");
                                                    break;

                                                case 2:
                                                    // refunded
                                                    GSPurchaseTable.SetItemState(row, "unpurchased");
                                                    break;

                                                default:
                                                    // don't update purchase state if unknown
                                                    break;
                                            }
                                        }

                                    } catch (Exception err) {
                                        Log.e("GSIAP", err.toString());
                                    }
                                }

                                // One table update after all rows are set; bad JSON in one
                                // purchase skips only that purchase.
                                GSPurchaseTable.UpdatePurchaseTable();
                            }

                        });
                    }

                } catch (Exception err) {
                    Log.e("GSIAP", err.toString());
                }
            }
        });

    }

    ///////////////////////////////////////////////////////////////////////////
    // Private Methods
    ///////////////////////////////////////////////////////////////////////////

    private boolean handleSkuDetails(ArrayList<String> skus) {
        // Returns false only when building the request or the getSkuDetails call throws; a non-OK
        // response code still returns true and changes no rows.
        boolean didSucceed = true;

        try {
            String packageName = mContext.getPackageName();
            Bundle purchaseData = new Bundle();
            purchaseData.putStringArrayList("ITEM_ID_LIST", skus);

            Bundle skuDetails = mService.getSkuDetails(API_VERSION, packageName, TYPE, purchaseData);
            int responseCode = skuDetails.getInt("RESPONSE_CODE");

            if (responseCode == RESULT_OK) {
                // Each DETAILS_LIST entry's title and price are copied into its row on the
                // renderer thread; ids with a negative row are ignored.
                GSPlayerActivity.Instance.getRenderer().threadSafeRaiseEvent(new Runnable() {

                    public void run() {
                        ArrayList<String> dataList = skuDetails.getStringArrayList("DETAILS_LIST");
                        Iterator<String> items = dataList.iterator();

                        while (items.hasNext()) {
                            String purchaseJSON = items.next();

                            try {
                                JSONObject json = new JSONObject(purchaseJSON);
                                String id = json.getString("productId");
                                int row = GSPurchaseTable.GetRowForItemId(id);
                                if (row >= 0) {
                                    String name = json.getString("title");
                                    String cost = json.getString("price");

                                    GSPurchaseTable.SetItemName(row, name);
                                    GSPurchaseTable.SetItemPrice(row, cost);
                                }
                            } catch (Exception err) {
                                Log.e("GSIAP", err.toString());
                            }
                        }
                    }
                });
            }
        } catch (Exception err) {
            Log.e("GSIAP", err.toString());
            didSucceed = false;
        }

        return didSucceed;
    }

    private void onBuyItemResponse(int responseCode, Intent data) {
        // The activity's resultCode argument is replaced by the code carried in the data intent;
        // with no data intent the row is not touched.
        if (data != null) {
            String purchaseState = "unpurchased";
            responseCode = getResponseCodeFromIntent(data);

            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            try {
                JSONObject json = new JSONObject(purchaseData);
                String id = json.getString("productId");
                int row = GSPurchaseTable.GetRowForItemId(id);
                if (row >= 0) {

                    // Already owned counts as success, but either code still needs a valid
                    // signature or a test id before the row becomes purchased; every other code
                    // marks it unpurchased.
                    if (responseCode == RESULT_OK || responseCode == RESULT_ITEM_ALREADY_OWNED) {

                        // Check to see if this is a test item, if not verify the signature
                        if (mTestItems.contains(id) || verifyPurchase(mGoogleLicenseKey, purchaseData, dataSignature)) {
                            String token = json.getString("purchaseToken");
                            mPurchases.put(id, token);
                            purchaseState = "purchased";
                        } else {
                            Log.w("GSIAP", "Invalid signature received for product id " + id);
                        }
                    }

                    GSPurchaseTable.SetItemState(row, purchaseState);
                    GSPurchaseTable.UpdatePurchaseTable();
                }

            } catch (Exception err) {
                // If the purchase data can't be parsed, the product id is unknown and no row is
                // updated.
                Log.e("GSIAP", err.toString());
            }
        }
    }

    private int getResponseCodeFromIntent(Intent i) {
        Object code = i.getExtras().get("RESPONSE_CODE");

        if (code == null) {
            // Some devices omit the response code; assume the purchase succeeded
            Log.w("GSIAP", "Intent with no response code, assuming OK (known issue)");
            return 0;
        } else if (code instanceof Integer) {
            return ((Integer) code).intValue();
        } else if (code instanceof Long) {
            // Long values are narrowed to int; any other type gives -1, which matches neither
            // success code and so leaves the row unpurchased.
            return (int)((Long) code).longValue();
        } else {
            Log.w("GSIAP", "Intent with unknown response code type " + code.getClass().getName());
            return -1;
        }
    }

    private boolean verifyPurchase (String googleLicenseKey, String signedData, String signature) {
        boolean didValidate = false;

        PublicKey key = null;
        try {
            // The license key is a Base64 X.509-encoded RSA public key; if it can't be decoded,
            // key stays null and verification returns false.
            byte[] pubKey = Base64.decode(googleLicenseKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            key = keyFactory.generatePublic(new X509EncodedKeySpec(pubKey));
        } catch (Exception err) {
            Log.e("GSIAP", err.toString());
        }

        if (key != null) {
            try {
                // Checks a SHA1withRSA signature over the purchase JSON's bytes in the platform
                // default charset against the Base64 signature; a null or malformed signature
                // throws and counts as not valid.
                Signature sigVerifier = Signature.getInstance("SHA1withRSA");
                sigVerifier.initVerify(key);
                sigVerifier.update(signedData.getBytes());

                byte[] sigBytes = Base64.decode(signature, Base64.DEFAULT);
                didValidate = sigVerifier.verify(sigBytes);

            } catch (Exception err) {
                Log.e("GSIAP", err.toString());
            }
        }

        return didValidate;
    }

}
