/*
 * Stand-in for the Chartboost full-screen ad network, which is not rebuilt here: it is always
 * enabled, and requestAd logs that it shows an ad and draws nothing. On a device the network's
 * own screen covers the game, so the player is paused and resumed when the ad ends.
 */
package com.welbelia.player.chartboost;

import android.util.Log;

import com.welbelia.player.GSFullScreenAdProvider;

public class ChartboostFullscreenAd extends GSFullScreenAdProvider {

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void requestAd() {
        Log.i("ChartboostFullscreenAd", "showing a Chartboost full-screen ad");
    }
}
