package com.peldavia.common.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Counts up from a start value, calling onTick(elapsedMillis) on the main thread every interval.
 */
public abstract class CountUpTimer {

    private final long interval;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long base;
    private boolean running;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (!running)
                return;
            onTick(SystemClock.elapsedRealtime() - base);
            handler.postDelayed(this, interval);
        }
    };

    public CountUpTimer(long interval) {
        this.interval = interval;
    }

    public abstract void onTick(long elapsedTime);

    /**
     * Starts (or restarts) counting, with startFrom millis already elapsed.
     */
    public void start(long startFrom) {
        handler.removeCallbacks(ticker);
        base = SystemClock.elapsedRealtime() - startFrom;
        running = true;
        handler.post(ticker);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(ticker);
    }

    public void reset() {
        base = SystemClock.elapsedRealtime();
    }
}
