/*
 * Repeats a task on the main thread every 500 ms: start schedules the first run, and each run
 * schedules the next one until stop removes the pending run.
 */
package com.ixlerel.dev8332.app136728;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread twice a second, from start() until stop(). */
public class BlinkController implements Runnable {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    public BlinkController(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Removing first keeps a second start() from queuing a second chain, which would run the
        // task twice per interval.
        handler.removeCallbacks(this);
        handler.postDelayed(this, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        task.run();
        // The next run is posted after the task, so a stop() called from inside the task does not
        // end the chain.
        handler.postDelayed(this, INTERVAL_MILLIS);
    }
}
