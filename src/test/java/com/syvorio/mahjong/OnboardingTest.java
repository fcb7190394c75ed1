/*
 * Covers first use: preference defaults and upgrade steps run at application start, the onboarding
 * activity's consent question followed by the terms dialog, and the link launcher that leads into
 * onboarding. Dialogs are told apart by their requestCode argument, and the AnalyticsRecorder
 * shadow records what the app sets for analytics collection. Finishing onboarding waits on real
 * time, so finishWait sleeps before running the looper, and nextActivity shows where onboarding
 * led.
 */
package com.syvorio.mahjong;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.store.PreferenceDefaults;

/**
 * Instrumenting the analytics package lets Robolectric apply the recorder shadow to its classes.
 */
@Config(shadows = AnalyticsRecorder.class, instrumentedPackages = "com.google.firebase.analytics")
public class OnboardingTest extends AppTestCase {
    private final SharedPreferences prefs = PreferenceDefaults.getPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void startAppliesDefaultsCatalogueAndUpgradeSteps() throws Exception {
        // The fallback is false, so true shows the default was stored at start.
        assertTrue(prefs.getBoolean("sound_required", false));
        // the catalogue's "animateTransition(70:)" applies to version 79 and wins over the plain key
        assertEquals("native", prefs.getString("animateTransition", null));

        // an install of version 5: steps 6 (game type), 12 (background) and 51 (catalogue) run
        prefs.edit().putInt("versionCode", 5).putString("game_type", "SHISEN_SHO")
                .putBoolean("picture_backgrounds", false).commit();
        File download = new File(RuntimeEnvironment.getApplication().getFilesDir(), "catalogue.json");
        // A downloaded catalogue that the upgrade is expected to delete.
        try (FileWriter out = new FileWriter(download)) { out.write("{}"); }
        // Running onCreate again applies the upgrade steps to the values just stored.
        ApplicationBase.getInstance().onCreate();

        assertFalse(download.exists());
        // The stored version is raised to the current one, 79.
        assertEquals(79, prefs.getInt("versionCode", 0));
        assertEquals("MAHJONG_GENIUS", prefs.getString("game_type", null));
        assertEquals("background_baize", prefs.getString("background", null));
    }

    @Test
    public void newUserAnswersConsentAndTermsThenReachesMenu() throws Exception {
        FragmentActivity onboarding = Robolectric.buildActivity(ActivityOnboarding.class).setup().get();
        idle(1000);
        // Answers Yes to the consent question.
        tap(onboarding, R.id.yes);
        idle(1500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1000);
        // The terms dialog, 27, follows, and analytics collection has not been set yet.
        assertEquals(27, dialog(onboarding).requireArguments().getInt("requestCode"));
        assertNull(AnalyticsRecorder.collectionEnabled);
        tap(onboarding, R.id.yes);
        // Agreeing to the terms finishes onboarding.
        finishWait();

        assertEquals(ActivityOpeningMenu.class.getName(), nextActivity());
        assertTrue(onboarding.isFinishing());
        assertTrue(prefs.getBoolean("tosAgreedX", false));
        assertEquals("granted", prefs.getString("consentAnswer", null));
        // Granted consent switches analytics collection on.
        assertEquals(Boolean.TRUE, AnalyticsRecorder.collectionEnabled);
    }

    @Test
    public void answeredUserGoesStraightToMenu() throws Exception {
        // With consent and terms already answered, no dialog is shown.
        prefs.edit().putString("consentAnswer", "denied").putBoolean("tosAgreedX", true).commit();
        FragmentActivity onboarding = Robolectric.buildActivity(ActivityOnboarding.class).setup().get();
        idle(300);
        assertNull(dialog(onboarding));
        finishWait();
        assertEquals(ActivityOpeningMenu.class.getName(), nextActivity());
    }

    @Test
    public void pendingStepSurvivesPauseAndRecreation() {
        ActivityController<ActivityOnboarding> controller = Robolectric.buildActivity(ActivityOnboarding.class).setup();
        // While paused, the pending step shows no dialog.
        controller.pause();
        idle(1000);
        assertNull(dialog(controller.get()));
        controller.resume();
        // After resuming and recreating, the pending step, 28, is still shown.
        controller.recreate();
        idle(1000);
        assertEquals(28, dialog(controller.get()).requireArguments().getInt("requestCode"));
    }

    @Test
    public void termsFollowEachConsentAnswerAndCancellingThemLeaves() {
        FragmentActivity onboarding = Robolectric.buildActivity(ActivityOnboarding.class).setup().get();
        idle(1000);
        // Answering No also leads to the terms dialog, 27.
        tap(onboarding, R.id.no);
        idle(1000);
        assertEquals(27, dialog(onboarding).requireArguments().getInt("requestCode"));
        // Cancelling the terms finishes onboarding without storing agreement or starting the menu.
        dialog(onboarding).requireDialog().cancel();
        idle(100);
        assertTrue(onboarding.isFinishing());
        assertFalse(prefs.getBoolean("tosAgreedX", false));
        assertNull(nextActivity());

        // consent is found not needed once the question is due: an answer comes after the request
        onboarding = Robolectric.buildActivity(ActivityOnboarding.class).setup().get();
        // The answer arrives 250 ms in, after the question has become due; the terms dialog still
        // follows.
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> prefs.edit().putString("consentAnswer", "granted").commit(), 250);
        idle(1000);
        assertEquals(27, dialog(onboarding).requireArguments().getInt("requestCode"));
    }

    @Test
    public void linkLaunchOpensOnboardingOncePerProcess() {
        // The first link launch finishes at once and starts onboarding; a second one in the same
        // process starts nothing.
        assertTrue(Robolectric.buildActivity(ActivityLinkLaunch.class).setup().get().isFinishing());
        assertEquals(ActivityOnboarding.class.getName(), nextActivity());
        assertTrue(Robolectric.buildActivity(ActivityLinkLaunch.class).setup().get().isFinishing());
        assertNull(nextActivity());
    }

    /** Completion waits while the user was active in the last third of a second (real time). */
    private static void finishWait() throws InterruptedException {
        // Thread.sleep waits in real time, which idle does not advance; 400 ms is past the third
        // of a second the completion check looks at.
        Thread.sleep(400);
        idle(1000);
    }

    private static void tap(FragmentActivity activity, int buttonId) {
        // Taps a button inside the dialog currently shown.
        dialog(activity).requireDialog().findViewById(buttonId).performClick();
    }
}
