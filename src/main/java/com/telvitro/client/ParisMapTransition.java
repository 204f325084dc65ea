/*
 * Tracks one pending navigation into the map, so taps arriving while one is outstanding are
 * ignored, and logs the time until the first map frame. begin sets the flag and a new generation;
 * presented or release clear it. The 15-second fallback clears it only if no newer begin or
 * release has bumped the generation since.
 */
package com.telvitro.client;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

final class ParisMapTransition {
    private static boolean pending;
    private static int generation;
    private static long requestedAt;

    static void begin(MuMainNativeActivity activity, Runnable navigate) {
        if (pending) return;
        pending = true;
        requestedAt = SystemClock.uptimeMillis();
        int token = ++generation;
        Log.i("ParisLoad", "character entry tapped; dispatching immediately");
        navigate.run();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (token == generation) pending = false;
        }, 15000);
    }

    static void presented(MuMainNativeActivity activity) {
        activity.runOnUiThread(() -> {
            if (pending) {
                Log.i("ParisLoad", "first map frame after entry: " + (SystemClock.uptimeMillis() - requestedAt) + " ms");
            }
            release();
        });
    }

    static void release() {
        generation++;
        pending = false;
    }
}
