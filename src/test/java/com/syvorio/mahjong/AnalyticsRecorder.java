/*
 * A Robolectric shadow that replaces three FirebaseAnalytics calls with writes to static fields
 * that the tests read back. Event names keep their order in a list, and a map holds the latest
 * parameters for each name. User properties are kept by name. The fields are static and shared by
 * every instance, so AppTestCase clears them after each test.
 */
package com.syvorio.mahjong;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Records what the app hands to Firebase Analytics. A test enables it with
 * {@code @Config(shadows = AnalyticsRecorder.class, instrumentedPackages = "com.google.firebase.analytics")}.
 */
@Implements(FirebaseAnalytics.class)
public class AnalyticsRecorder {
    /**
     * Null until the app sets it, so a test can tell never-set apart from false.
     */
    public static volatile Boolean collectionEnabled;
    public static final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Concurrent collections, because logging may run on a background thread while the test reads.
     * ConcurrentHashMap refuses null keys and values, so a null bundle or property value throws.
     */
    public static final Map<String, Bundle> lastEvent = new ConcurrentHashMap<>();
    public static final Map<String, String> userProperties = new ConcurrentHashMap<>();

    public static void clear() {
        collectionEnabled = null;
        events.clear();
        lastEvent.clear();
        userProperties.clear();
    }

    @Implementation
    protected void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    @Implementation
    protected void logEvent(String name, Bundle params) {
        events.add(name);
        // A later event with the same name replaces the stored bundle.
        lastEvent.put(name, params);
    }

    @Implementation
    protected void setUserProperty(String name, String value) {
        userProperties.put(name, value);
    }
}
