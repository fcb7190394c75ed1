package com.syvorio.mahjong;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.store.PreferenceDefaults;
import app.ui.NotificationView;
import app.ui.StyledToast;
import app.util.InitialValue;

/**
 * Base for activities. It inflates getLayoutResource(), pads the content for the system bars,
 * applies immersive mode, and attaches a notification view only while resumed.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected SharedPreferences preferences;
    protected boolean resumed = false;
    private NotificationView notificationView = null;
    private final InitialValue leftPadding = new InitialValue();
    private final InitialValue topPadding = new InitialValue();
    private final InitialValue rightPadding = new InitialValue();
    private final InitialValue bottomPadding = new InitialValue();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Very basic onCreate() used by most main activities.
     * @param savedState - restore this state
     */
    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        Window w = getWindow();
        w.setBackgroundDrawableResource(R.color.theme_background);
        View v = LayoutInflater.from(this).inflate(getLayoutResource(), null, false);
        setContentView(v);

        // allow main UI to draw under navigation bar / status bar
        WindowCompat.setDecorFitsSystemWindows(w, false);

        // Listen for system bar changes & adjust padding
        ViewCompat.setOnApplyWindowInsetsListener(v, this::applyWindowInsets);

        // applyImmersiveMode() below and applyWindowInsets() both read preferences.
        preferences = PreferenceDefaults.getPreferences(this);

        applyImmersiveMode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // resumed is cleared first, so isScreenResumed() is false during the teardown below.
        resumed = false;

        // The view is detached from StyledToast before it is released. A new one is created on
        // every resume.
        StyledToast.detach(this, notificationView);
        if (notificationView != null) {
            notificationView.release();
            notificationView = null;
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;

        // Notifications go into a child tagged "NotificationContainer" when the layout has one;
        // otherwise they go into the root content frame.
        FrameLayout content = findViewById(android.R.id.content);
        FrameLayout notificationArea = content.findViewWithTag("NotificationContainer");
        if (notificationArea == null)
            notificationArea = content;

        notificationView = new NotificationView(notificationArea);
        StyledToast.attach(this, notificationView, StyledToast.Category.USER_INFO);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is reapplied every time the window regains focus, because the system can
        // bring the bars back while focus is elsewhere.
        if (hasFocus)
            applyImmersiveMode();
    }

    // Defaults for subclasses to override
    public boolean hasNativeAds() {return false;}
    /**
     * By default there are no native ads, the category is empty and bitmap sharing reports false.
     */
    public String getAdCategory() {return "";}
    public boolean shareBitmap(Bitmap bitmap, String title, String sharerTitle) {return false;}
    public boolean shareBitmapFallback(Bitmap bitmap, String title, String sharerTitle) {hasNativeAds(); return false;}

    public String getPreference(final String key, final String defaultValue) { return preferences.getString(key, defaultValue); }

    /**
     * Enter immersive mode if that is currently preferred
     * If not switch to visible status bars
     */
    protected void applyImmersiveMode() {
        // change status bar visibility based on settings pref
        Window window = getWindow();
        if (window == null)
            return;

        // Defaults to true, the same default that applyWindowInsets uses.
        boolean immersive = preferences.getBoolean("immersive", true);

        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        if (immersive) {
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.systemBars());
        }
        else
            controller.show(WindowInsetsCompat.Type.systemBars());
    }

    protected boolean isScreenResumed() { return resumed; }

    protected abstract int getLayoutResource();

    /**
     * Update the display padding for the system insets.
     * The first padding seen on the view is kept and the insets are added to it.
     *
     * @param mainContent main overall activity content holder for a scene
     * @param windowInsets insets to apply
     */
    protected WindowInsetsCompat applyWindowInsets(View mainContent, WindowInsetsCompat windowInsets) {
        // In non-immersive mode an extra inset type is added to the padding mask. Both branches
        // read "immersive" with the same default.
        final int paddingMask = (preferences.getBoolean("immersive",true)) ? WindowInsetsCompat.Type.displayCutout() : WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.systemBars();
        Insets barInset = windowInsets.getInsets(paddingMask);

        // InitialValue keeps the first padding it sees, so insets are always added to the layout's
        // original padding. For example, left 16 with a 24 inset gives 40, and a repeat callback
        // still gives 40, not 64.
        mainContent.setPadding(
                barInset.left + (Integer) leftPadding.get(mainContent.getPaddingLeft()),
                barInset.top + (Integer) topPadding.get(mainContent.getPaddingTop()),
                barInset.right + (Integer) rightPadding.get(mainContent.getPaddingRight()),
                barInset.bottom + (Integer) bottomPadding.get(mainContent.getPaddingBottom()));

        return WindowInsetsCompat.CONSUMED;
    }
}
