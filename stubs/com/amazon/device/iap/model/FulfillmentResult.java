/*
 * Stand-in for the Amazon In-App Purchasing client, which is not rebuilt here: only the members
 * the player calls.
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    /**
     * The real enum also has UNAVAILABLE.
     */
    FULFILLED
}
