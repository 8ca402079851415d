/*
 * Stand-in for the Amazon In-App Purchasing client, which is not rebuilt here: only the members
 * the player calls.
 */
package com.amazon.device.iap.model;

public final class Product {

    private final String mSku;
    private final String mTitle;
    private final Price mPrice;

    public Product(String sku, String title, Price price) {
        mSku = sku;
        mTitle = title;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public Price getPrice() {
        return mPrice;
    }
}
