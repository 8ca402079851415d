/*
 * Runs the Google store bridge against the billing service that Robolectric returns for the Play
 * Store bind intent, which sells android.test.purchased and gold_coins. The bridge works on its
 * own thread, so tests wait with idleUntil for states and events instead of idling once. A
 * purchase completes only when the test passes the store's saved result intent back through
 * onActivityResult. Each test gets a fresh purchase table and a player that is torn down
 * afterwards.
 */
package com.welbelia.player;

import static com.welbelia.common.PlayerTestSupport.gameEvents;
import static com.welbelia.common.PlayerTestSupport.idleUntil;
import static com.welbelia.common.PlayerTestSupport.savedRow;
import static com.welbelia.common.PlayerTestSupport.stateOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.StandInBillingService;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.GSPurchaseTable;
import com.welbelia.common.IGSIAPProvider;
import com.welbelia.common.PlayerTestSupport;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GoogleInAppPurchaseTest {

    /**
     * Google's static test product id; the tests expect it to pass the signature check, unlike
     * gold_coins.
     */
    private static final String TEST_ITEM = "android.test.purchased";

    private StandInBillingService store;
    private ActivityController<GSPlayerActivity> controller;
    private GSPlayerActivity activity;
    private IGSIAPProvider iap;

    @Before
    public void startPlayer() throws Exception {
        PlayerTestSupport.resetPurchaseTable();
        Application app = RuntimeEnvironment.getApplication();
        store = new StandInBillingService(app);
        store.addProduct(TEST_ITEM, "Test item", "$0.99");
        store.addProduct("gold_coins", "Gold coins", "$1.99");
        // Action and package must match the bridge's bind intent for Robolectric to hand back the
        // store.
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", "InAppBillingService"), store);

        controller = Robolectric.buildActivity(GSPlayerActivity.class).setup();
        activity = controller.get();
        iap = activity.getIAPProvider();
        // Initialization finishes on the bridge's own thread, so the main looper runs until the
        // bridge reports ready.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return iap.getIsInitialized();
            }
        });
    }

    @After
    public void stopPlayer() {
        // Runs the player's full teardown, including the store bridge's onDestroy.
        controller.pause().stop().destroy();
    }

    @Test
    public void requestPurchaseDataFillsNamesAndPrices() throws Exception {
        // The store does not know not_sold, and it must not stop the data for the other items.
        iap.requestPurchaseData(new String[] { TEST_ITEM, "gold_coins", "not_sold" });
        waitForEvent("InAppPurchaseDataReceived");
        // Saves the table so that savedRow can read names and prices from the file.
        GSPurchaseTable.UpdatePurchaseTable();
        assertEquals("Gold coins", savedRow("gold_coins").getString("name"));
        assertEquals("$1.99", savedRow("gold_coins").getString("price"));
    }

    @Test
    public void paidTestItemIsPurchasedThroughTheBuyIntentResult() throws Exception {
        store.setPaid(true);
        iap.buyItem(TEST_ITEM);
        // The state is pending before the buy intent is even started.
        assertEquals("pending", stateOf(TEST_ITEM));

        ShadowActivity.IntentSenderRequest request = waitForBuyIntent();
        // The bridge is expected to start the buy intent with request code 1234.
        assertEquals(1234, request.requestCode);
        // The saved intent inside the store's pending intent is the purchase result; passing it
        // back completes the purchase.
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, storeResult(request));

        assertEquals("purchased", stateOf(TEST_ITEM));
        // The purchase is written to the file at once, not only kept in memory.
        assertEquals("purchased", savedRow(TEST_ITEM).getString("state"));
    }

    @Test
    public void unpaidPurchaseGoesBackToUnpurchased() throws Exception {
        iap.buyItem(TEST_ITEM);
        // With no payment, the bridge must turn pending back to unpurchased by itself.
        waitForState(TEST_ITEM, "unpurchased");
    }

    @Test
    public void paidPurchaseWithoutAValidSignatureIsNotPurchased() throws Exception {
        store.setPaid(true);
        iap.buyItem("gold_coins");
        ShadowActivity.IntentSenderRequest request = waitForBuyIntent();
        // Only android.test.purchased passes the signature check here, so the paid gold_coins ends
        // unpurchased.
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, storeResult(request));
        assertEquals("unpurchased", stateOf("gold_coins"));
    }

    @Test
    public void consumedItemIsUnpurchasedAndNoLongerOwned() throws Exception {
        store.setPaid(true);
        iap.buyItem(TEST_ITEM);
        ShadowActivity.IntentSenderRequest request = waitForBuyIntent();
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, storeResult(request));

        iap.consumeItem(TEST_ITEM);
        waitForState(TEST_ITEM, "unpurchased");
        // Asks the store directly to confirm that nothing is owned after consuming.
        Bundle owned = store.getPurchases(3, activity.getPackageName(), "inapp", null);
        assertTrue(owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }

    @Test
    public void restorePurchasesMarksOwnedItemsPurchased() throws Exception {
        store.setPaid(true);
        iap.buyItem(TEST_ITEM);
        waitForBuyIntent();
        // the store's result never reaches the player: the item stays pending until restored
        assertEquals("pending", stateOf(TEST_ITEM));

        // The restore reads what the store holds and marks the paid item purchased.
        iap.restorePurchases();
        waitForState(TEST_ITEM, "purchased");
    }

    private ShadowActivity.IntentSenderRequest waitForBuyIntent() throws Exception {
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).getLastIntentSenderRequest() != null;
            }
        });
        return shadowOf(activity).getLastIntentSenderRequest();
    }

    private Intent storeResult(ShadowActivity.IntentSenderRequest request) {
        // Takes the result intent out of the RoboIntentSender's pending intent.
        return shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
    }

    /**
     * Polls, since the state changes on the bridge's thread.
     */
    private void waitForState(final String itemId, final String state) throws Exception {
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return state.equals(stateOf(itemId));
            }
        });
    }

    private void waitForEvent(final String event) throws Exception {
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return gameEvents().contains(event);
            }
        });
    }
}
