/*
 * Chooses one full-screen ad provider when constructed, creates its implementation by reflection,
 * and then decides when an ad may be requested. The provider list comes from a previously saved
 * adproviders.json in app storage, or else from the bundled asset of that name, and a weighted
 * random draw picks one entry; if the list can't be read or parsed, resources supply the provider
 * and timing instead. A fresh list is then fetched and stored by AdProvidersCallback. Lifecycle
 * calls go to the provider, and _isShowingAd, set by showAd and cleared by onAdFinished, blocks a
 * second request while one is outstanding.
 */
package com.welbelia.player;

import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;
import android.util.Log;

import com.welbelia.common.GSHttpParams;
import com.welbelia.common.GSHttpRequest;
import com.welbelia.common.GSHttpResult;
import com.welbelia.common.GSPlayerActivity;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

//////////////////////////////////////////////////////////////////////////
// FullScreen Ad Controller
//////////////////////////////////////////////////////////////////////////

public class GSFullScreenAdManager implements GSIFullScreenAdManager {

    /**
     * Any status below 400 counts as success, and its body overwrites adproviders.json in private
     * storage; any failure leaves the old file as it was.
     */
    private class AdProvidersCallback implements GSHttpResult.GSHttpResultCallback {

        @Override
        public void callback(GSHttpResult result) {
            if (result.status < 400) {
                try {
                    FileOutputStream fos = GSPlayerActivity.Instance.openFileOutput("adproviders.json", Context.MODE_PRIVATE);
                    fos.write(result.body.getBytes());
                    fos.close();

                } catch (Exception ex) {
                    // Do nothing just continue
                }
            }
        }
    }

    /**
     * Stays null only when the JSON list could not be read or parsed, which triggers the resource
     * fallback; an empty string means the draw picked nothing and showAd then requests no ads.
     */
    private String _selectedProvider = null;
    private boolean _showAtStart = false;
    private boolean _showBetweenScenes = false;
    private long _secsBetweenViews = 60;

    private GSFullScreenAdProvider _provider;

    /**
     * Seconds since boot at the last request; starting at 0 means the first ad needs device uptime
     * above _secsBetweenViews.
     */
    private long _lastTimeAdShown = 0;
    private boolean _isShowingAd;

    public GSFullScreenAdManager () {

        // First try to load from saved file

        InputStreamReader reader = null;

        try {
            // A missing saved file throws here, leaving reader null so the bundled asset is read
            // instead.
            InputStream savedProviders = GSPlayerActivity.Instance.openFileInput("adproviders.json");
            reader = new InputStreamReader(savedProviders);
        } catch (Exception ex) {
            // Ignore
        }

        // Use the prepackaged database if I can't load a downloaded set
        try {
            if (reader == null) {
                // Create an InputStream to read the JSON data from the assets
                InputStream inputStream = GSPlayerActivity.Instance.getAssets().open("adproviders.json");
                reader = new InputStreamReader(inputStream);
            }

            // Read the JSON data into a string
            StringBuffer strBuf = new StringBuffer();
            int readChar;

            while((readChar = reader.read()) != -1) {
                strBuf.append((char)readChar);
            }
            reader.close();

            // Pick a number 1-100 to select the provider
            int randNum = (int) (Math.random() * 100) + 1;

            JSONTokener tokener = new JSONTokener(strBuf.toString());
            JSONObject rootObj = new JSONObject(tokener);
            JSONArray providers = rootObj.getJSONArray("providers");

            int numProviders = providers.length();
            // Each percentToUse is a share of the 1 to 100 draw: an entry either claims randNum or
            // subtracts its share. With shares 30 and 50 and a draw of 45, the first fails (45 >
            // 30) and leaves 15, which the second takes (15 <= 50); a draw of 95 passes both and
            // picks nothing. Entries of 0 or less never win.
            for (int count = 0; count < numProviders; count++) {
                JSONObject provider = providers.optJSONObject(count);

                int percentToUse = provider.getInt("percentToUse");
                if (percentToUse > 0 && randNum <= percentToUse) {
                    _selectedProvider = provider.getString("provider");
                    _showAtStart = provider.getBoolean("showAtStart");
                    _showBetweenScenes = provider.getBoolean("showBetweenScenes");
                    _secsBetweenViews = provider.getInt("secsBetweenViews");
                    break;
                } else {
                    randNum -= percentToUse;
                }
            }

            // No winner becomes "" rather than null, so the resource fallback is skipped and no
            // provider class is found.
            if (_selectedProvider == null) {
                _selectedProvider = "";
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Fall back to the provider configured in the resources
        if (_selectedProvider == null) {
            // Reached only when the list failed to load; the provider name is looked up by
            // resource name at runtime, and between-scene ads are switched on with the configured
            // delay.
            Resources r = GSPlayerActivity.Instance.getResources();
            _selectedProvider = GSPlayerActivity.Instance.getString(r.getIdentifier("GSInterstitialAdProvider", "string", GSPlayerActivity.Instance.getPackageName()));

            // If I don't have a provider go ahead and show the interstitial loop
            _showAtStart = false;
            _showBetweenScenes = true;
            _secsBetweenViews = r.getInteger(R.integer.InterstitialAdDelaySecs);
        }

        // If there is a provider list URL, start the download process
        String downloadURL = GSPlayerActivity.Instance.getResources().getString(R.string.InterstitialAdProvidersFileURL);
        // Runs after selection, so a list fetched here is only used by a later construction, which
        // tries the saved file first.
        if (downloadURL != null) {
            GSHttpParams params = new GSHttpParams();
            params.url = downloadURL;
            params.method = "GET";
            params.callback = new AdProvidersCallback();

            GSHttpRequest webReq = new GSHttpRequest();
            webReq.execute(params);
        }

        if (_selectedProvider != null) {

            Class<?> fullscreenClass = null;
            try {
                // Only these two names map to a class; any other name, including "", leaves
                // fullscreenClass null and is logged below, as is a class that can't be loaded.
                if (_selectedProvider.equals("chartboost")) {
                    fullscreenClass = Class.forName("com.welbelia.player.chartboost.ChartboostFullscreenAd");
                } else if (_selectedProvider.equals("revmob")) {
                    fullscreenClass = Class.forName("com.welbelia.player.revmob.RevmobFullscreenAd");
                }
            } catch (Exception err) {
                Log.e("GSFSAd", "Unknown Ad provider requested: " + _selectedProvider, err);
            }

            // Found a valid full screen ad module
            if (fullscreenClass != null) {
                try {
                    Constructor<?> constructor = fullscreenClass.getConstructor();
                    // Needs a public no-argument constructor; on failure _provider stays null and
                    // every forward and ad request is skipped.
                    _provider = (GSFullScreenAdProvider)constructor.newInstance();
                } catch (Exception err) {
                    Log.e("GSFSAd", "Unable to create Full Screen Ad provider: " + _selectedProvider, err);
                }
            } else {
                Log.e("GSFSAd", "Unknown Full Screen Ad provider requested: " + _selectedProvider);
            }
        }

        _isShowingAd = false;
    }

    @Override
    public void onStart() {
        if (_provider != null) {
            _provider.onStart();
        }
    }

    @Override
    public void onPause() {
        if (_provider != null) {
            _provider.onPause();
        }
    }

    @Override
    public void onResume() {
        if (_provider != null) {
            _provider.onResume();
        }

        // If an ad is still marked as showing when the activity resumes, the activity's
        // onAdFinished is called; the flag itself is cleared only by this class's onAdFinished.
        if (_isShowingAd) {
            GSPlayerActivity.Instance.onAdFinished();
        }
    }

    @Override
    public void onStop() {
        if (_provider != null) {
            _provider.onStop();
        }
    }

    @Override
    public void onDestroy() {
        if (_provider != null) {
            _provider.onDestroy();
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean isHandled = false;
        if (_provider != null) {
            isHandled = _provider.onBackPressed();
        }
        return isHandled;
    }

    @Override
    public void onAdFinished() {
        _isShowingAd = false;
    }

    @Override
    public void showAd(boolean showIt, boolean startOfGame)  {

        if (!_isShowingAd) {
            boolean didShow = false;

            GSPlayerActivity activity = GSPlayerActivity.Instance;
            // The setting for this moment (start of game or between scenes) must be on, a
            // non-empty provider selected, and the caller must ask for an ad.
            if (((startOfGame && _showAtStart) || (!startOfGame && _showBetweenScenes)) && _selectedProvider != null && !_selectedProvider.isEmpty() && showIt) {

                long currentSecs = SystemClock.elapsedRealtime() / 1000;

                boolean requestAd = false;
                // Strictly greater: with a 60-second gap and the last ad at 1000 s, a call at 1060
                // s is refused and one at 1061 s proceeds.
                if (showIt && (currentSecs - _lastTimeAdShown) > _secsBetweenViews) {
                    requestAd = true;
                }

                // Show the ad!!!
                if (requestAd && _provider != null && _provider.isEnabled()) {
                    // The provider call is posted to the UI thread, while the flag and timestamp
                    // are set at once on the calling thread, so a repeated call is blocked
                    // immediately.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _provider.requestAd();
                        }
                    });

                    _isShowingAd = true;
                    didShow = true;
                    _lastTimeAdShown = currentSecs;
                }
            }

            // Any call that requests no ad reports completion to the activity at once; a call made
            // while an ad is already showing reports nothing.
            if (!didShow) {
                // Tell the callback to fire
                activity.onAdFinished();
            }
        }

    }
}
