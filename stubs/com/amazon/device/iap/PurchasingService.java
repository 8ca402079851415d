/*
 * Stand-in for the Amazon In-App Purchasing client, which is not rebuilt here: only the members
 * the player calls. Every request returns a new RequestId and answers the registered listener
 * later, on the main thread, from the StandInStore.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {

    /**
     * Fixed at true in this stub, whereas the Amazon client reports whether the app is actually
     * running in sandbox mode.
     */
    public static final boolean IS_SANDBOX_MODE = true;

    private static PurchasingListener sListener;

    public static void registerListener(Context context, PurchasingListener listener) {
        // The context is ignored in this stub, unlike the Amazon client, which uses it.
        sListener = listener;
    }

    public static RequestId getUserData() {
        // The same user is always answered as successful, and the response carries no request id.
        final UserDataResponse response = new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL,
                new UserData("sandbox-user", "US"));
        return answer(new Runnable() {
            @Override
            public void run() {
                sListener.onUserDataResponse(response);
            }
        });
    }

    public static RequestId getProductData(Set<String> skus) {
        Map<String, Product> products = new HashMap<String, Product>();
        synchronized (StandInStore.class) {
            for (String sku : skus) {
                if (StandInStore.sCatalog.containsKey(sku)) {
                    products.put(sku, StandInStore.sCatalog.get(sku));
                }
            }
        }
        final ProductDataResponse response = new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, products);
        return answer(new Runnable() {
            @Override
            public void run() {
                sListener.onProductDataResponse(response);
            }
        });
    }

    public static RequestId purchase(String sku) {
        PurchaseResponse.RequestStatus status = PurchaseResponse.RequestStatus.FAILED;
        Receipt receipt = null;
        synchronized (StandInStore.class) {
            if (StandInStore.sPaid && StandInStore.sCatalog.containsKey(sku)) {
                if (!StandInStore.sConsumables.contains(sku) && owns(sku)) {
                    status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
                } else {
                    receipt = new Receipt(UUID.randomUUID().toString(), sku);
                    StandInStore.sOwned.put(receipt.getReceiptId(), receipt);
                    status = PurchaseResponse.RequestStatus.SUCCESSFUL;
                }
            }
        }
        final RequestId requestId = new RequestId();
        final PurchaseResponse response = new PurchaseResponse(requestId, status, receipt);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sListener.onPurchaseResponse(response);
            }
        });
        return requestId;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        ArrayList<Receipt> receipts;
        synchronized (StandInStore.class) {
            // The reset flag is ignored: every receipt still owned comes back on each call,
            // whereas the Amazon client with reset false returns only updates since the last call.
            receipts = new ArrayList<Receipt>(StandInStore.sOwned.values());
        }
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, receipts);
        return answer(new Runnable() {
            @Override
            public void run() {
                sListener.onPurchaseUpdatesResponse(response);
            }
        });
    }

    /** A fulfilled consumable is no longer owned; a non-consumable stays owned. */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        synchronized (StandInStore.class) {
            Receipt receipt = StandInStore.sOwned.get(receiptId);
            if (receipt != null && result == FulfillmentResult.FULFILLED
                    && StandInStore.sConsumables.contains(receipt.getSku())) {
                StandInStore.sOwned.remove(receiptId);
            }
        }
    }

    private static boolean owns(String sku) {
        for (Receipt receipt : StandInStore.sOwned.values()) {
            if (receipt.getSku().equals(sku)) {
                return true;
            }
        }
        return false;
    }

    private static RequestId answer(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
        return new RequestId();
    }
}
