/*
 * Measures time since a start point on the elapsedRealtime clock and reports it to a listener
 * about once a second. The reports come through a Handler bound to the Looper of the thread that
 * created the timer. setStartTime fixes the start point, start begins a message loop that re-posts
 * itself, and stop removes pending messages. The static formatters turn millisecond counts into
 * clock text.
 */
package com.syvorio.mahjong;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Spanned;

import android.text.Html;

import java.util.Locale;

public final class StopwatchTimer implements Handler.Callback {
    private long elapsed;
    private final TickListener listener;
    private long startTime;
    /**
     * Carries a single message type, what == 1, which drives the tick loop.
     */
    private final Handler handler = new Handler(this);
    private boolean started = false;

    public interface TickListener {
        void onTick(long elapsedMs);
    }

    public StopwatchTimer(TickListener listener) {
        if (listener == null) {
            throw new NullPointerException("Timer class must have callback");
        }
        this.listener = listener;
    }

    private void tick() {
        // Elapsed time is recomputed from startTime on each tick, so late messages add no drift.
        this.elapsed = SystemClock.elapsedRealtime() - this.startTime;
        this.listener.onTick(this.elapsed);
    }

    public static String formatClock(long elapsed) {
        long seconds = elapsed / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long secondsPart = seconds % 60;
        long minutesPart = minutes % 60;
        if (hours > 0) {
            // Example: 3725000 ms gives 1:02:05, while 125000 ms, under an hour, gives 2:05.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutesPart, secondsPart);
        }
        return String.format(Locale.US, "%d:%02d", minutesPart, secondsPart);
    }

    // The separator is greyed out on odd seconds so that it appears to blink.
    public static Spanned formatClockHtml(long elapsed) {
        long seconds = elapsed / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long secondsPart = seconds % 60;
        long minutesPart = minutes % 60;
        String colon = (1 & secondsPart) == 1 ? "<font color='darkgray'>:</font>" : ":";
        if (hours > 0) {
            // hours % 100 keeps at most two hour digits; for example, 125 hours shows as 25.
            return Html.fromHtml(String.format(Locale.US, "%d%s%02d%s%02d", hours % 100, colon, minutesPart, colon, secondsPart), Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(String.format(Locale.US, "%d%s%02d", minutesPart, colon, secondsPart), Html.FROM_HTML_MODE_LEGACY);
    }

    private void updateTicks() {
        if (this.started) {
            // start sends an immediate tick, and the handler then re-posts every 1000 ms.
            this.handler.sendEmptyMessage(1);
        } else {
            this.handler.removeMessages(1);
        }
    }

    public long getElapsed() {
        return this.elapsed;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
        // elapsed is updated at once, so getElapsed is current before the first tick.
        this.elapsed = SystemClock.elapsedRealtime() - startTime;
    }

    public void start() {
        this.started = true;
        updateTicks();
    }

    public void stop() {
        this.started = false;
        updateTicks();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 1) {
            // Pending ticks are removed before re-posting, so repeated start calls collapse into
            // one loop instead of stacking.
            this.handler.removeMessages(1);
            this.handler.sendEmptyMessageDelayed(1, 1000L);
            tick();
        }
        // Returning true marks every message as handled.
        return true;
    }
}
