/*
 * Callers register events through the schedule methods, which return this so calls can be chained,
 * and then call trigger. trigger walks the events in ascending id, asks isDue about each, and
 * stops at the first one the listener accepts. It records that event's count and time under
 * id-prefixed keys in the "DialogEvents" preferences. isDue also clears that record whenever an
 * event's computed start differs from the stored one.
 */
package com.syvorio.mahjong;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import app.store.PreferenceDefaults;

/**
 * Schedules the prompts of a screen (rate, share, themes, permissions). Each event has a start, an
 * interval between showings and a maximum count; what was shown and when is kept in preferences.
 * A start is a delay after first use (the firstUsed preference) or, when it is an epoch time, an
 * absolute time. A trigger offers the due events to the listener, in id order, until one is
 * handled.
 */
public final class DialogController {
    /**
     * Three days in milliseconds.
     */
    public static final long DELAY_DEFAULT = 3L * 24 * 60 * 60 * 1000;
    /**
     * Seven days in milliseconds.
     */
    public static final long DELAY_SHARE = 7L * 24 * 60 * 60 * 1000;
    /**
     * Thirty days in milliseconds.
     */
    public static final long INTERVAL_FEEDBACK = 30L * 24 * 60 * 60 * 1000;
    /** Starts above this (2001-09-09) are epoch times rather than delays. */
    private static final long EPOCH_THRESHOLD = 1000000000000L;

    private final DialogListener listener;
    private final boolean debug;
    /**
     * Holds keys of the form id + ".count", ".last", ".start" and ".cancelled".
     */
    private final SharedPreferences events;
    private final long firstUsed;
    /**
     * The TreeMap keeps ids sorted, which gives trigger its order. Scheduling an id again replaces
     * its event.
     */
    private final Map<Integer, Event> scheduled = new TreeMap<>();

    public interface DialogListener {
        /** @return true when the event was dealt with, so it counts as shown */
        boolean onSchedulerEvent(DialogResult event);

        void onItemsLoaded(Collection loaded);
    }

    /** An event offered to the listener. */
    public static final class DialogResult {
        private final int eventId;
        private final Bundle extras;

        DialogResult(int eventId, Bundle extras) {
            this.eventId = eventId;
            this.extras = extras;
        }

        public int getEventId() {
            return eventId;
        }

        public Bundle getExtras() {
            return extras;
        }
    }

    private static final class Event {
        final long start;
        final long interval;
        final int maxCount;
        final Bundle extras;

        Event(long start, long interval, int maxCount, Bundle extras) {
            this.start = start;
            this.interval = interval;
            this.maxCount = maxCount;
            this.extras = extras;
        }
    }

    /**
     * @param debug logs each decision when true
     */
    public DialogController(Activity activity, DialogListener listener, boolean debug) {
        this.listener = listener;
        this.debug = debug;
        events = activity.getSharedPreferences("DialogEvents", Context.MODE_PRIVATE);
        // Without a stored firstUsed the current time is used, so delays then count from this
        // construction.
        firstUsed = PreferenceDefaults.getPreferences(activity).getLong("firstUsed", System.currentTimeMillis());
        // The listener gets stored preference keys such as "5.count", not event ids, and gets them
        // before anything is scheduled.
        listener.onItemsLoaded(new ArrayList<>(events.getAll().keySet()));
    }

    /**
     * An event first due delay after first use, then again every interval until cancelled.
     */
    public DialogController schedule(int id, long delay, long interval) {
        // With Integer.MAX_VALUE as the count, the limit is never reached.
        scheduled.put(id, new Event(delay, interval, Integer.MAX_VALUE, new Bundle()));
        return this;
    }

    /**
     * An event shown at most count times: first at start, then every interval. A negative
     * interval allows no repeat before the count is used up.
     */
    public DialogController scheduleRepeating(int id, long start, long interval, int count) {
        scheduled.put(id, new Event(start, interval, count, new Bundle()));
        return this;
    }

    /**
     * A request for a permission, offered once delay after first use with the extras
     * "requestCode" and "permission".
     */
    public DialogController schedulePermission(int id, long delay, int requestCode, String permission) {
        Bundle extras = new Bundle();
        extras.putInt("requestCode", requestCode);
        extras.putString("permission", permission);
        // With interval -1 and count 1, one handled offer brings the count to maxCount and ends
        // the event.
        scheduled.put(id, new Event(delay, -1L, 1, extras));
        return this;
    }

    /**
     * Offers the due events to the listener until one is handled.
     *
     * @param point where the screen is: 1 when it is ready, 2 on return from a long game
     */
    public void trigger(int point) {
        long now = System.currentTimeMillis();
        for (Map.Entry<Integer, Event> entry : scheduled.entrySet()) {
            int id = entry.getKey();
            Event event = entry.getValue();
            if (!isDue(id, event, now)) continue;
            if (debug) Log.d("DialogController", "trigger " + point + ": offering event " + id);
            // An offer the listener does not handle records nothing, so the event stays due on the
            // next trigger.
            if (listener.onSchedulerEvent(new DialogResult(id, event.extras))) {
                events.edit()
                        .putInt(id + ".count", events.getInt(id + ".count", 0) + 1)
                        .putLong(id + ".last", now)
                        .apply();
                // At most one event is handled per trigger.
                return;
            }
        }
    }

    /**
     * Ends the event: it is not offered again.
     */
    public void cancel(int id) {
        // isDue clears this flag when the event's start changes, so a cancelled event given a new
        // absolute start is offered again.
        events.edit().putBoolean(id + ".cancelled", true).apply();
    }

    private boolean isDue(int id, Event event, long now) {
        // A delay of three days (259200000 ms) is below the threshold and is added to firstUsed; a
        // value above the threshold is used as given.
        long start = event.start > EPOCH_THRESHOLD ? event.start : firstUsed + event.start;
        // An event with a new absolute start (e.g. next year's date) is a new event.
        if (events.getLong(id + ".start", -1L) != start)
            events.edit().remove(id + ".count").remove(id + ".last").remove(id + ".cancelled")
                    .putLong(id + ".start", start).apply();

        int count = events.getInt(id + ".count", 0);
        if (events.getBoolean(id + ".cancelled", false) || count >= event.maxCount || now < start)
            return false;
        // The first showing needs only now >= start. Later ones need a non-negative interval and
        // that much time since the last showing: with a 30-day interval and a last showing on day
        // 10, the event is due again from day 40.
        return count == 0 || (event.interval >= 0 && now >= events.getLong(id + ".last", 0) + event.interval);
    }
}
