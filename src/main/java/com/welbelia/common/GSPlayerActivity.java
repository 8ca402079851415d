/*
 * Instance is set in onCreate so static code such as GSPurchaseTable can reach the activity. The
 * store bridge is chosen by device maker, and the callbacks after onCreate rely on the renderer,
 * store bridge and ad manager already existing.
 */
package com.welbelia.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.welbelia.player.AmazonInAppPurchase;
import com.welbelia.player.GSFullScreenAdManager;
import com.welbelia.player.GSIFullScreenAdManager;
import com.welbelia.player.GoogleInAppPurchase;

/**
 * The player's start: creates the renderer, the store bridge and the full-screen ad manager, and
 * forwards the activity's life cycle, results and back key to them.
 */
public class GSPlayerActivity extends Activity {

    /**
     * Holds the most recently created activity; onDestroy does not clear it, so it can point at a
     * destroyed one.
     */
    public static GSPlayerActivity Instance;

    private GameRenderer mRenderer;
    private IGSIAPProvider mIAPProvider;
    private GSIFullScreenAdManager mFullScreenAdManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Instance = this;

        mRenderer = new GameRenderer();
        // Devices whose Build.MANUFACTURER is exactly "Amazon" get the Amazon store; every other
        // device gets Google's.
        if (GameCircleSupported()) {
            mIAPProvider = new AmazonInAppPurchase();
        } else {
            mIAPProvider = new GoogleInAppPurchase();
        }
        mFullScreenAdManager = new GSFullScreenAdManager();
    }

    public boolean GameCircleSupported() {
        return "Amazon".equals(Build.MANUFACTURER);
    }

    public GameRenderer getRenderer() {
        return mRenderer;
    }

    public IGSIAPProvider getIAPProvider() {
        return mIAPProvider;
    }

    public GSIFullScreenAdManager getFullScreenAdManager() {
        return mFullScreenAdManager;
    }

    /**
     * Tells the ad manager first, then raises AdFinished for the game through the renderer's
     * thread-safe event call.
     */
    public void onAdFinished() {
        mFullScreenAdManager.onAdFinished();
        mRenderer.threadSafeRaiseEvent("AdFinished", null, 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mFullScreenAdManager.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIAPProvider.onResume();
        mFullScreenAdManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mFullScreenAdManager.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mFullScreenAdManager.onStop();
    }

    @Override
    protected void onDestroy() {
        // The store and ad manager are released before super.onDestroy, while the activity is
        // still whole.
        mIAPProvider.onDestroy();
        mFullScreenAdManager.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The store bridge returns true when it handled the result; otherwise the default handling
        // runs.
        if (!mIAPProvider.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // A true return from the ad manager means it used the back key, so the activity does not
        // close.
        if (!mFullScreenAdManager.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
