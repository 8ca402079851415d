/*
 * Stand-in for the game's native renderer, which is not rebuilt here. It runs the player's
 * runnables on one thread (the main looper's), in the order given, and hands events to the
 * game by logging them (tag GameRenderer) in that same order.
 */
package com.welbelia.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;

public class GameRenderer {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public void threadSafeRaiseEvent(Runnable runnable) {
        mHandler.post(runnable);
    }

    public void threadSafeRaiseEvent(final String event, final String[] data, final int count) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String[] values = data == null ? new String[0] : Arrays.copyOf(data, count);
                Log.i("GameRenderer", event + " " + Arrays.toString(values));
            }
        });
    }
}
