package com.welbelia.player;

/**
 * A full-screen ad network, created by GSFullScreenAdManager from its class name. The life-cycle
 * members do nothing unless a provider overrides them.
 */
public abstract class GSFullScreenAdProvider {

    public void onStart() {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    /**
     * Returning true keeps the back key from the activity.
     */
    public boolean onBackPressed() {
        return false;
    }

    public abstract boolean isEnabled();

    public abstract void requestAd();
}
