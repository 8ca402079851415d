package com.welbelia.common;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

/** What the player's tests share: a fresh purchase table, the game's events, and waiting for the store. */
public final class PlayerTestSupport {

    /** The purchase table as a new start of the player reads it (Robolectric keeps static fields between tests). */
    public static void resetPurchaseTable() throws Exception {
        Field items = GSPurchaseTable.class.getDeclaredField("sItems");
        items.setAccessible(true);
        // With null, the next GSPurchaseTable call reads the table again.
        items.set(null, null);
    }

    /** The events the game was given, in order. */
    public static List<String> gameEvents() {
        List<String> events = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameRenderer")) {
            // Assumes each entry starts with the event name, followed by a space.
            events.add(item.msg.split(" ")[0]);
        }
        return events;
    }

    /** The row of an item in the saved purchasetable.json. */
    public static JSONObject savedRow(String itemId) throws Exception {
        InputStream in = GSPlayerActivity.Instance.openFileInput("purchasetable.json");
        // The \A delimiter makes the whole file a single token.
        JSONObject table = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        // An item missing from the table gives row -1, and getJSONObject throws for it.
        return table.getJSONArray("items").getJSONObject(GSPurchaseTable.GetRowForItemId(itemId));
    }

    public static String stateOf(String itemId) {
        return GSPurchaseTable.GetItemState(GSPurchaseTable.GetRowForItemId(itemId));
    }

    /** Runs the main looper until the condition holds; the store's thread answers within it. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Example: 250 tries with a 20 ms sleep between them waits about 5 s before failing.
        for (int tries = 0; tries < 250; tries++) {
            // Idling comes first, so work that is already posted runs before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached");
    }
}
