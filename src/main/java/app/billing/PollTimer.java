/*
 * Builder collects a handler, a task and an interval. start runs the task at once and keeps
 * rescheduling tick on the handler, and stop removes the pending tick.
 */
package app.billing;

import android.os.Handler;

/**
 * Runs a task on a handler now and then every interval, until stopped.
 */
final class PollTimer {
    private final Handler handler;
    private final Runnable task;
    private final long interval;
    /**
     * A single Runnable instance, so removeCallbacks finds exactly the tick that was posted.
     */
    private final Runnable tick = this::tick;

    private PollTimer(Builder builder) {
        handler = builder.handler;
        task = builder.task;
        interval = builder.interval;
    }

    private void tick() {
        // Posted before the task runs, so a task that calls stop() also removes this next run.
        handler.postDelayed(tick, interval);
        task.run();
    }

    /**
     * Runs the task now and schedules the next run; a running timer starts over.
     */
    void start() {
        // Removing first keeps a second start from adding a parallel chain of ticks.
        handler.removeCallbacks(tick);
        tick();
    }

    void stop() {
        handler.removeCallbacks(tick);
    }

    void cancel() {
        stop();
    }

    static final class Builder {
        private Handler handler;
        private Runnable task;
        private long interval;

        Builder handler(Handler handler) {
            this.handler = handler;
            return this;
        }

        Builder task(Runnable task) {
            this.task = task;
            return this;
        }

        Builder interval(long interval) {
            this.interval = interval;
            return this;
        }

        PollTimer build() {
            return new PollTimer(this);
        }
    }
}
