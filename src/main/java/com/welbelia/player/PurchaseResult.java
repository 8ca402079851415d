/*
 * The four outcomes a purchase can end in, from success to cancel.
 */
package com.welbelia.player;

public enum PurchaseResult {
    SUCCESS,
    RESTORED,
    FAIL,
    CANCEL
}
