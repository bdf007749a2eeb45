/*
 * Runs a task on the main looper at a fixed interval. start posts the self-rescheduling tick once,
 * each tick runs the task and posts itself again, and stop clears the flag and removes the pending
 * tick.
 */
package com.jaldelio.abuchaarikhwan;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop.
 */
public class BlinkScheduler {
    private static final int INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkScheduler(Runnable task) {
        this.task = task;
    }

    public void start() {
        // A second start would post a second tick chain, so the flag turns it into a no-op.
        if (running) return;
        running = true;
        // The first run comes one interval after start (500 ms), not at once.
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
