/*
 * Calls the player activity makes on its ad manager: life cycle, back key, ads.
 */
package com.welbelia.player;

public interface GSIFullScreenAdManager {

    void onStart();

    void onPause();

    void onResume();

    void onStop();

    void onDestroy();

    boolean onBackPressed();

    void onAdFinished();

    void showAd(boolean showIt, boolean startOfGame);
}
