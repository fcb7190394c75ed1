/*
 * Build-wide constants read across the app, plus LaunchPrefs: process-wide flags that start false
 * each time the process starts.
 */
package com.syvorio.mahjong;

import java.util.Locale;

import app.store.GameEdition;
import app.store.StoreType;

/**
 * What this build is: the free Mahjong Genius edition for the Google store.
 */
public final class AppConfig {
    public static final GameEdition edition = GameEdition.MAHJONG_GENIUS;
    public static final StoreType market = StoreType.GOOGLE;
    public static final boolean paid = false;
    public static final boolean debug = false;
    /**
     * Read once when the class loads, so a later change of the device locale is seen only after
     * the process restarts.
     */
    public static final String language = Locale.getDefault().getLanguage();

    /**
     * Launch state of this process: whether a link launch has shown onboarding, and whether the
     * opening menu is running.
     */
    public static final class LaunchPrefs {
        /**
         * volatile, so a write on one thread is seen by reads on other threads without locking.
         */
        private static volatile boolean done = false;
        private static volatile boolean running = false;

        public static boolean isDone() {
            return done;
        }

        public static void setDone(boolean value) {
            done = value;
        }

        public static void setRunning(boolean value) {
            running = value;
        }
    }
}
