package id.pritafen.lagubugisoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second, from start() until reset().
 */
public class BlinkTimer {
    /**
     * Half a second, so the task runs about twice a second once started.
     */
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Posting itself again keeps the beat going until reset removes the pending tick.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starts the beat; a timer that is already running keeps its beat. */
    public void start() {
        // Without this guard a second start would post a second tick and double the rate.
        if (!running) {
            running = true;
            // The first run comes one interval after start, not at once.
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void reset() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
