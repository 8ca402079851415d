/*
 * Stand-in for the Amazon In-App Purchasing client, which is not rebuilt here: only the members
 * the player calls.
 */
package com.amazon.device.iap.model;

import java.util.Map;

public final class ProductDataResponse {

    public enum RequestStatus {
        /**
         * The real enum also has FAILED.
         */
        SUCCESSFUL
    }

    private final RequestStatus mStatus;
    private final Map<String, Product> mProducts;

    public ProductDataResponse(RequestStatus status, Map<String, Product> products) {
        mStatus = status;
        mProducts = products;
    }

    public RequestStatus getRequestStatus() {
        return mStatus;
    }

    public Map<String, Product> getProductData() {
        return mProducts;
    }
}
