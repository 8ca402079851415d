/*
 * Stand-in for the Amazon In-App Purchasing client, which is not rebuilt here: only the members
 * the player calls.
 */
package com.amazon.device.iap.model;

public final class UserData {

    private final String mUserId;
    private final String mMarketplace;

    public UserData(String userId, String marketplace) {
        mUserId = userId;
        mMarketplace = marketplace;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getMarketplace() {
        return mMarketplace;
    }
}
