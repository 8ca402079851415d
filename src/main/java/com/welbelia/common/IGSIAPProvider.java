package com.welbelia.common;

import android.content.Intent;

/**
 * A store bridge: the player forwards its life cycle and activity results to it, and the game
 * reaches the store through it.
 */
public interface IGSIAPProvider {

    void onResume();

    void onDestroy();

    /**
     * True when the bridge handled the result; the activity then skips its own handling.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    boolean getIsInitialized();

    String oldPurchase(String itemId);

    void oldRestorePurchases();

    void buyItem(String itemId);

    void consumeItem(String itemId);

    void requestPurchaseData(String[] itemIds);

    void restorePurchases();
}
