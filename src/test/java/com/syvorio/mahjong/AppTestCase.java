/*
 * Base for Robolectric tests that start the app the way the platform does, and then reset the
 * process-wide state each test leaves behind. Before each test the androidx startup provider is
 * created and media playback is stubbed. After each test the billing manager is unhooked,
 * ProcessLifecycleOwner returns to a just-created state, and the listed singletons and static
 * flags are cleared by reflection. Static helpers read what the activity shows, run the main
 * looper and reach private static fields.
 */
package com.syvorio.mahjong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.InitializationProvider;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.iap.BillingClient;

/**
 * Base of the tests that run the app as Android would: Robolectric creates ApplicationBase, then
 * the manifest's startup provider is created, doing the host's part. The process's singletons
 * outlive a test in Robolectric's class loader, so they are dropped after each one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Pairs of class and static field that are set to null after each test, so the next
     * getInstance builds a new object.
     */
    private static final String[][] SINGLETONS = {
            {"app.billing.BillingManager", "instance"},
            {"app.billing.AdsConfig", "instance"},
            {"app.billing.UserDataManager", "instance"},
            {"app.store.Entitlements", "instance"},
            {"app.consent.ConsentManager", "instance"},
            {"app.analytics.AnalyticsTracker", "INSTANCE"},
            {"com.syvorio.mahjong.UpgradeManager", "instance"},
            {"com.syvorio.mahjong.AppCatalogue", "s_instance"},
            {"app.board.TileSet", "instance"},
    };

    @Before
    public void startHost() {
        // Creating the provider runs the app's initializers, as Android does when the process
        // starts.
        Robolectric.setupContentProvider(InitializationProvider.class);
        // every sound resource plays as a one-second clip
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void endProcess() throws Exception {
        Object billing = get("app.billing.BillingManager", "instance");
        // Otherwise this observer would keep receiving events from the shared
        // ProcessLifecycleOwner in later tests.
        if (billing != null)
            ProcessLifecycleOwner.get().getLifecycle().removeObserver((LifecycleObserver) billing);
        // The next process starts as Android starts one: created, with no activity started.
        ProcessLifecycleOwner process = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        // These counters are private; resetting them makes the owner count the next test's
        // activities from zero.
        for (String counter : new String[]{"startedCounter", "resumedCounter"}) setField(process, counter, 0);
        // Setting pauseSent and stopSent to true makes the owner act as if its last activity had
        // already gone.
        for (String flag : new String[]{"pauseSent", "stopSent"}) setField(process, flag, true);
        ((LifecycleRegistry) process.getLifecycle()).setCurrentState(Lifecycle.State.CREATED);
        // so that the next test's startup provider attaches the process to its application
        set("androidx.startup.AppInitializer", "sInstance", null);
        // Nulling the singletons forces each one to be rebuilt against the next test's
        // application.
        for (String[] singleton : SINGLETONS) set(singleton[0], singleton[1], null);
        set("app.board.Board", "loaded", false);
        set("com.syvorio.mahjong.AppConfig$LaunchPrefs", "done", false);
        ((java.util.Map<?, ?>) get("app.ui.StyledToast", "attached")).clear();
        // Staged store data and recorded analytics must not leak into the next test.
        BillingClient.reset();
        AnalyticsRecorder.clear();
    }

    /** The text of the latest message the activity shows in its notification view. */
    protected static String shownMessage(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // With no children the index is -1, so getChildAt returns null and this method returns
        // null.
        View last = content.getChildAt(content.getChildCount() - 1);
        return last instanceof TextView ? ((TextView) last).getText().toString() : null;
    }

    /** The dialog the activity shows: the app adds each one under the tag "dialog". */
    protected static DialogFragment dialog(FragmentActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    /** The class name of the activity started last, or null. */
    protected static String nextActivity() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // getNextStartedActivity removes the intent it returns, so a second call sees the next
        // one.
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Runs what the main thread has due within the given milliseconds. */
    protected static void idle(long millis) {
        // Advances the main looper's clock and runs the tasks due by then; 0 runs only what is due
        // now.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private static void setField(Object target, String name, Object value) throws Exception {
        // getDeclaredField looks only at fields the runtime class declares itself, not inherited
        // ones.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    protected static Object get(String className, String name) throws Exception {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        // Passing null reads a static field; an instance field would throw here.
        return field.get(null);
    }

    protected static void set(String className, String name, Object value) throws Exception {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
