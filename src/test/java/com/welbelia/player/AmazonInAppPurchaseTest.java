/*
 * Runs the Amazon store bridge against the test store, which has two products: consumable
 * gold_coins and non-consumable full_version, both priced in EUR. Each test starts a fresh player
 * on an "Amazon" device, drives the bridge through IGSIAPProvider, and checks item states in
 * GSPurchaseTable and the events the game receives. The store answers on the main looper, so
 * idle() runs before any answer is checked.
 */
package com.welbelia.player;

import static com.welbelia.common.PlayerTestSupport.gameEvents;
import static com.welbelia.common.PlayerTestSupport.savedRow;
import static com.welbelia.common.PlayerTestSupport.stateOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.device.iap.StandInStore;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.GSPurchaseTable;
import com.welbelia.common.IGSIAPProvider;
import com.welbelia.common.PlayerTestSupport;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AmazonInAppPurchaseTest {

    private IGSIAPProvider iap;

    @Before
    public void startPlayerOnAnAmazonDevice() throws Exception {
        PlayerTestSupport.resetPurchaseTable();
        // The store's state is class-wide, so it is emptied before products are added.
        StandInStore.reset();
        StandInStore.addProduct("gold_coins", "Gold coins", "1.99", "EUR", true);
        StandInStore.addProduct("full_version", "Full version", "4.99", "EUR", false);
        ShadowBuild.setManufacturer("Amazon");
        iap = Robolectric.buildActivity(GSPlayerActivity.class).setup().get().getIAPProvider();
        // Lets the listener registration and the user-data request finish.
        idle();
    }

    @Test
    public void listenerIsRegisteredAndTakesTheUserDataOnResume() {
        assertTrue(iap.getIsInitialized());
        assertTrue(AmazonPurchasingListener.Instance.getIsAvailable());
    }

    @Test
    public void requestPurchaseDataFormatsPricesInTheProductsCurrency() throws Exception {
        iap.requestPurchaseData(new String[] { "gold_coins", "full_version" });
        idle();
        assertEquals(Arrays.asList("InAppPurchaseDataReceived"), gameEvents());
        assertEquals("Gold coins", savedRow("gold_coins").getString("name"));
        // 1.99 in EUR is expected as "€1.99", with the symbol before the amount.
        assertEquals("€1.99", savedRow("gold_coins").getString("price"));
    }

    @Test
    public void unpaidPurchaseFailsAndASecondBuyWhilePendingStartsNothing() {
        iap.buyItem("gold_coins");
        // The state turns pending at once, before the store answers. The second buy while pending
        // starts no new request, so only one failure event follows.
        assertEquals("pending", stateOf("gold_coins"));
        iap.buyItem("gold_coins");
        idle();
        assertEquals("unpurchased", stateOf("gold_coins"));
        assertEquals(Arrays.asList("InAppFailure"), gameEvents());
    }

    @Test
    public void paidPurchaseSucceedsAndANonConsumableIsFulfilledAtOnce() {
        // Marks purchases as paid; the unpaid test shows the default ends in InAppFailure.
        StandInStore.setPaid(true);
        iap.buyItem("full_version");
        idle();
        assertEquals("purchased", stateOf("full_version"));
        assertEquals(Arrays.asList("InAppSuccess"), gameEvents());
        // No receipt kept means the bridge has already fulfilled the non-consumable.
        assertNull(AmazonPurchasingListener.GetReceiptId("full_version"));
    }

    @Test
    public void consumedItemIsFulfilledAndCanBeBoughtAgain() {
        StandInStore.setPaid(true);
        iap.buyItem("gold_coins");
        idle();
        // A consumable keeps its receipt until consumeItem fulfils it.
        assertNotNull(AmazonPurchasingListener.GetReceiptId("gold_coins"));

        iap.consumeItem("gold_coins");
        assertEquals("unpurchased", stateOf("gold_coins"));
        // Once consumed, a restore must not mark gold_coins purchased again.
        iap.restorePurchases();
        idle();
        assertEquals("unpurchased", stateOf("gold_coins"));

        iap.buyItem("gold_coins");
        idle();
        assertEquals("purchased", stateOf("gold_coins"));
    }

    @Test
    public void restorePurchasesMarksOwnedItemsPurchased() {
        StandInStore.setPaid(true);
        iap.buyItem("full_version");
        idle();
        // Reset by hand so that only the restore can set it back.
        GSPurchaseTable.SetItemState(GSPurchaseTable.GetRowForItemId("full_version"), "unpurchased");

        iap.restorePurchases();
        idle();
        assertEquals("purchased", stateOf("full_version"));
    }

    @Test
    public void oldCallsReachTheStoreAndFailWhenNotInitialized() {
        StandInStore.setPaid(true);
        assertNotNull(iap.oldPurchase("full_version"));
        idle();
        assertEquals("purchased", stateOf("full_version"));
        GSPurchaseTable.SetItemState(GSPurchaseTable.GetRowForItemId("full_version"), "unpurchased");
        iap.oldRestorePurchases();
        idle();
        assertEquals("purchased", stateOf("full_version"));

        // Without a listener the bridge counts as not initialized. The expected events are one
        // success from the first oldPurchase and one failure from each of the two calls after this
        // line; the earlier oldRestorePurchases raises none.
        AmazonPurchasingListener.Instance = null;
        assertNull(iap.oldPurchase("full_version"));
        iap.oldRestorePurchases();
        idle();
        assertEquals(Arrays.asList("InAppSuccess", "InAppFailure", "InAppFailure"), gameEvents());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
