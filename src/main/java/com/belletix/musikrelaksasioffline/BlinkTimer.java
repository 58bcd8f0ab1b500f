package com.belletix.musikrelaksasioffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop().
 */
public class BlinkTimer {

    /**
     * Ticks are spaced from the end of one tick to the next, so a slow tick delays all later ones.
     */
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Each run reposts the same Runnable, so exactly one callback is pending and
            // removeCallbacks(loop) clears it.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a running timer starts over instead of ticking twice as often. */
    public void start() {
        handler.removeCallbacks(loop);
        // The first tick comes one interval after start(), not at once.
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
