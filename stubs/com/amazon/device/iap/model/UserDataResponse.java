/*
 * Stand-in for the Amazon In-App Purchasing client, which is not rebuilt here: only the members
 * the player calls.
 */
package com.amazon.device.iap.model;

public final class UserDataResponse {

    public enum RequestStatus {
        /**
         * The real enum also has FAILED.
         */
        SUCCESSFUL
    }

    private final RequestStatus mStatus;
    private final UserData mUserData;

    public UserDataResponse(RequestStatus status, UserData userData) {
        mStatus = status;
        mUserData = userData;
    }

    public RequestStatus getRequestStatus() {
        return mStatus;
    }

    public UserData getUserData() {
        return mUserData;
    }
}
