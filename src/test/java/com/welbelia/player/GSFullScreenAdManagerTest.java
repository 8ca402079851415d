/*
 * Exercises GSFullScreenAdManager through a real GSPlayerActivity. The JSON provider list comes
 * from the saved adproviders.json, the packaged resources, or a download from a local HttpServer
 * at the InterstitialAdProvidersFileURL string resource. Ads shown are counted by log lines under
 * each provider's tag, and game events by PlayerTestSupport.gameEvents. ShadowSystemClock moves
 * time so each scene change falls past a provider's minimum gap.
 */
package com.welbelia.player;

import static com.welbelia.common.PlayerTestSupport.gameEvents;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.welbelia.common.GSPlayerActivity;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class GSFullScreenAdManagerTest {

    /**
     * Log tags the two ad providers write under when they show an ad.
     */
    private static final String CHARTBOOST = "ChartboostFullscreenAd", REVMOB = "RevmobFullscreenAd";

    @Test
    public void packagedListCreatesTheProviderItPicks() {
        showAdBetweenScenes(start().get());
        // The packaged list may pick either network, so only the total is fixed: exactly one ad.
        assertEquals(1, adsShown(CHARTBOOST) + adsShown(REVMOB));
    }

    @Test
    public void savedListIsReadBeforeThePackagedOne() throws Exception {
        saveProviders(list("revmob"));
        showAdBetweenScenes(start().get());
        assertEquals(1, adsShown(REVMOB));
        assertEquals(0, adsShown(CHARTBOOST));
    }

    @Test
    public void unreadableSavedListFallsBackToTheResourcesProvider() throws Exception {
        // A file that is not JSON must not crash the start.
        saveProviders("not a list");
        GSPlayerActivity activity = start().get();
        // A start-of-game request yields AdFinished with no ad; the scene change after it must log
        // one ad under the CHARTBOOST tag.
        activity.getFullScreenAdManager().showAd(true, true);
        idle();
        assertEquals(Arrays.asList("AdFinished"), gameEvents());
        showAdBetweenScenes(activity);
        assertEquals(1, adsShown(CHARTBOOST));
    }

    @Test
    public void downloadedListIsSavedAndPickedAtTheNextStart() throws Exception {
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTasks now wait in background until runAll, so the download finishes at a known
        // point.
        ShadowPausedAsyncTask.overrideExecutor(background);
        HttpServer server = serve(200, list("revmob"));
        try {
            start();
            // Runs the GSHttpRequest for the list; idle then delivers its result on the main
            // looper, where the list is saved.
            background.runAll();
            idle();
            assertEquals(list("revmob"), savedProviders());
            // The second start reads the saved list, which names only revmob.
            showAdBetweenScenes(start().get());
            assertEquals(1, adsShown(REVMOB));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedDownloadLeavesTheSavedListAsItWas() throws Exception {
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        saveProviders(list("chartboost"));
        // A 404 answer goes through GSHttpRequest's error-stream branch, and the saved list must
        // stay as it was.
        HttpServer server = serve(404, list("revmob"));
        start();
        background.runAll();
        // With the server stopped, the second start's download cannot connect; GSHttpRequest
        // returns null and no callback runs.
        server.stop(0);
        idle();
        assertEquals(list("chartboost"), savedProviders());

        start();
        background.runAll();
        idle();
        assertEquals(list("chartboost"), savedProviders());
    }

    @Test
    public void adEndsWhenThePlayerResumesAndTheGameIsToldAtOnceWhenNoAdIsShown() throws Exception {
        saveProviders(list("chartboost"));
        ActivityController<GSPlayerActivity> controller = start();
        // The ad is shown, but AdFinished waits until the player comes back.
        showAdBetweenScenes(controller.get());
        assertEquals(1, adsShown(CHARTBOOST));
        assertEquals(Collections.emptyList(), gameEvents());

        // After pause and resume, the manager reports the ad as finished.
        controller.pause().resume();
        idle();
        assertEquals(Arrays.asList("AdFinished"), gameEvents());

        // A request within 60 seconds of the last ad and a request with showIt false both show
        // nothing, but each still raises AdFinished, which makes three events.
        controller.get().getFullScreenAdManager().showAd(true, false);
        controller.get().getFullScreenAdManager().showAd(false, false);
        idle();
        assertEquals(1, adsShown(CHARTBOOST));
        assertEquals(Arrays.asList("AdFinished", "AdFinished", "AdFinished"), gameEvents());
    }

    @Test
    public void stoppingThePlayerStopsTheProvider() throws Exception {
        ActivityController<GSPlayerActivity> controller = start();
        final List<String> calls = new ArrayList<String>();
        // Swaps in a provider through the private _provider field to record which calls reach it.
        Field provider = GSFullScreenAdManager.class.getDeclaredField("_provider");
        provider.setAccessible(true);
        provider.set(controller.get().getFullScreenAdManager(), new GSFullScreenAdProvider() {
            public void onStart() { calls.add("start"); }
            public void onStop() { calls.add("stop"); }
            public boolean isEnabled() { return true; }
            public void requestAd() { }
        });
        controller.pause().stop();
        // Only stop is recorded, because the provider was set after the player had already
        // started.
        assertEquals(Arrays.asList("stop"), calls);
    }

    @Test
    public void unknownProviderShowsNothing() throws Exception {
        saveProviders(list("nosuchnetwork"));
        showAdBetweenScenes(start().get());
        // An unknown name shows no ad, but the game still gets AdFinished.
        assertEquals(0, adsShown(CHARTBOOST) + adsShown(REVMOB));
        assertEquals(Arrays.asList("AdFinished"), gameEvents());
    }

    private static ActivityController<GSPlayerActivity> start() {
        // setup() runs create, start and resume, so each call builds a new player.
        return Robolectric.buildActivity(GSPlayerActivity.class).setup();
    }

    /** Between two scenes, longer after boot than any provider's secsBetweenViews. */
    private static void showAdBetweenScenes(GSPlayerActivity activity) {
        // 200 seconds clears the 60-second gap of every list() entry.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(200));
        activity.getFullScreenAdManager().showAd(true, false);
        idle();
    }

    private static int adsShown(String provider) {
        return ShadowLog.getLogsForTag(provider).size();
    }

    private static String list(String provider) {
        // One provider, used 100% of the time, only between scenes, at least 60 seconds apart.
        return "{\"providers\": [{\"provider\": \"" + provider + "\", \"percentToUse\": 100, \"showAtStart\": false,"
                + " \"showBetweenScenes\": true, \"secsBetweenViews\": 60}]}";
    }

    private static void saveProviders(String json) throws Exception {
        FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("adproviders.json", Context.MODE_PRIVATE);
        out.write(json.getBytes("UTF-8"));
        out.close();
    }

    private static String savedProviders() throws Exception {
        return new Scanner(RuntimeEnvironment.getApplication().openFileInput("adproviders.json"), "UTF-8")
                .useDelimiter("\\A").next();
    }

    /** A server on this machine at the player's InterstitialAdProvidersFileURL. */
    private static HttpServer serve(final int status, final String body) throws Exception {
        URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.InterstitialAdProvidersFileURL));
        // Binds on the loopback address at the URL's port, so the URL must name a local host with
        // an explicit port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), url.getPort()), 0);
        server.createContext(url.getPath(), new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] bytes = body.getBytes("UTF-8");
                // The length is sent first, and the body is then written in one piece before
                // closing.
                exchange.sendResponseHeaders(status, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
