/*
 * Checks that starting the player picks the store bridge from the device maker and creates the ad
 * manager.
 */
package com.welbelia.common;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welbelia.player.AmazonInAppPurchase;
import com.welbelia.player.GoogleInAppPurchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class GSPlayerActivityTest {

    @Test
    public void startCreatesTheStoreBridgeOfTheDeviceAndTheAdManager() throws Exception {
        // Clears the purchase table that an earlier test left cached in a static field.
        PlayerTestSupport.resetPurchaseTable();
        GSPlayerActivity google = Robolectric.buildActivity(GSPlayerActivity.class).setup().get();
        assertTrue(google.getIAPProvider() instanceof GoogleInAppPurchase);
        assertNotNull(google.getFullScreenAdManager());

        // Only activities built after this call see the Amazon maker, which is why the first one
        // gets the Google bridge.
        ShadowBuild.setManufacturer("Amazon");
        GSPlayerActivity amazon = Robolectric.buildActivity(GSPlayerActivity.class).setup().get();
        // Instance follows the newest activity.
        assertTrue(GSPlayerActivity.Instance == amazon);
        assertTrue(amazon.getIAPProvider() instanceof AmazonInAppPurchase);
        assertNotNull(amazon.getFullScreenAdManager());
    }
}
