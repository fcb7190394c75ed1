/*
 * Walks the app's onboarding under Robolectric by clicking buttons inside whichever DialogFragment
 * is tagged "dialog". After the terms are accepted, it builds the opening menu from the intent the
 * onboarding started. Between steps it advances the paused main looper by fixed amounts, so that
 * posted and delayed work runs. shot renders the activity, plus any showing dialog, into a
 * numbered PNG. The steps must stay in this order, because each click acts on the dialog that the
 * previous step left showing.
 */
package com.syvorio.mahjong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.startup.InitializationProvider;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in Robolectric as Android would on a fresh install: the Application first, then
 * the manifest's startup provider, then the launcher activity. Where the onboarding asks the user,
 * this taps the answers a new user gives (consent: choose, allow; terms: agree). Each screen
 * reached is saved as target/start-&lt;n&gt;-&lt;screen&gt;.png; a prompt the menu shows is answered
 * "No thanks".
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * Counts captures across shot calls so that file numbers follow the order taken. The first
     * shot is start-1-consent.png, and a second "menu" capture gets its own number instead of
     * overwriting the first.
     */
    private int shots = 0;

    @Test
    public void start() throws Exception {
        // The provider is created before the activity, so whatever it initialises exists when the
        // onboarding lifecycle runs.
        Robolectric.setupContentProvider(InitializationProvider.class);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), ActivityOnboarding.class.getName());
        // visible() attaches the window so the decor view is laid out. Without it the root would
        // measure 0x0, and Bitmap.createBitmap in shot would throw.
        FragmentActivity onboarding = Robolectric.buildActivity(ActivityOnboarding.class, launcher).setup().visible().get();
        idle(1000);
        shot(onboarding, "consent");
        tap(onboarding, R.id.yes);                       // the consent question: Choose
        // The Choose tap opens a plain AlertDialog rather than the tagged fragment. So once the
        // looper has let it appear, the next line reaches it through ShadowDialog and presses its
        // positive button.
        idle(1500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1000);
        shot(onboarding, "terms");
        tap(onboarding, R.id.yes);                       // the terms: Agree
        Thread.sleep(400);                               // completion waits out the user's last third of a second
        idle(2000);
        // Robolectric records the intent passed to startActivity but does not launch it, so the
        // menu is built by hand from that intent. If no activity was started, this returns null
        // and the build fails.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        FragmentActivity menu = Robolectric.buildActivity(ActivityOpeningMenu.class, next).setup().visible().get();
        idle(1000);
        shot(menu, "menu");
        // A prompt that is due (in December, the Christmas theme) is answered "No thanks".
        if (menu.getSupportFragmentManager().findFragmentByTag("dialog") != null) {
            tap(menu, R.id.no);
            idle(1000);
            // Reusing the name is harmless because the counter makes the file distinct.
            shot(menu, "menu");
        }
    }

    /**
     * In paused looper mode, main-thread tasks run only when idled. This moves the fake clock
     * forward by millis and runs everything due by then.
     */
    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * If no fragment tagged "dialog" is showing, the cast gives null and the call throws. The test
     * then fails rather than silently skipping a step.
     */
    private static void tap(FragmentActivity activity, int buttonId) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        dialog.requireDialog().findViewById(buttonId).performClick();
    }

    /**
     * A dialog sits in its own window, so the decor view's drawing leaves it out; it is drawn over
     * the bitmap, centred by half the size difference. For a 720x1280 root and a 600x400 dialog
     * window, the offset is (60, 440).
     */
    private void shot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("dialog");
        // The fragment can exist while its dialog is not yet created or is already gone.
        // requireDialog would throw in that case, so both are checked.
        if (dialog != null && dialog.getDialog() != null) {
            View window = dialog.requireDialog().getWindow().getDecorView();
            Canvas canvas = new Canvas(bitmap);
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        String file = "target/start-" + (++shots) + "-" + name + ".png";
        // The path is relative to the working directory. If target is missing there,
        // FileOutputStream throws and the test fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("StartApp: " + activity.getClass().getSimpleName() + " -> " + file);
    }
}
