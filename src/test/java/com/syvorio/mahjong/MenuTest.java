/*
 * Checks the opening menu and the dialogs it opens: settings with the Christmas theme, the
 * overflow menu, the tutorial pager, the help web page with its script bridge and error page,
 * scheduled prompts, a message dialog and the share prompt. Most tests build the menu through
 * launched, which first dismisses any prompt due at start, so dialog(menu) later returns the
 * dialog the test opened. Backgrounds are checked by decoding the expected drawable at screen size
 * and comparing bitmaps, and private members such as musicPlayer and the bridge's methods are
 * reached by reflection.
 */
package com.syvorio.mahjong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.DialogFragment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import app.board.Board;
import app.dialogs.HelpDialog;
import app.dialogs.MessageDialog;
import app.store.PreferenceDefaults;
import app.util.BitmapUtils;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest extends AppTestCase {
    /**
     * The app's own preferences, written and read directly to set up and check each test.
     */
    private final SharedPreferences prefs = PreferenceDefaults.getPreferences(RuntimeEnvironment.getApplication());

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void settingsPersistAndSwitchTheChristmasTheme() throws Exception {
        ActivityOpeningMenu menu = launched(Robolectric.buildActivity(ActivityOpeningMenu.class).setup());
        View settings = openSettings(menu);
        ViewGroup rows = settings.findViewById(R.id.main_grid_layout);
        // Every settings row must show whole inside the window at 360x640 dp.
        for (int i = 0; i < rows.getChildCount(); i++) assertShown(rows.getChildAt(i));
        assertShown(settings.findViewById(R.id.ok));
        // Each click toggles: sound goes off and the Christmas theme on.
        settings.findViewById(R.id.sound).performClick();
        settings.findViewById(R.id.christmas).performClick();
        settings.findViewById(R.id.ok).performClick();
        idle(100);
        // The fallback is true, so false proves the setting was written.
        assertFalse(prefs.getBoolean("sound_required", true));
        assertTrue(hasBackground(menu, R.drawable.bg_christmas));
        assertEquals("tiles_christmas", prefs.getString("tile_set", null));
        // Music was left on, so the player exists and keeps playing under the new theme.
        assertTrue(music(menu).isPlaying());

        settings = openSettings(menu);
        assertFalse(((CheckBox) settings.findViewById(R.id.sound)).isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.christmas)).isChecked());
        settings.findViewById(R.id.music).performClick();
        // Turning music off leaves no player in the field.
        assertNull(music(menu));
        // Turning the theme off brings back the default wallpaper and the default tile set.
        settings.findViewById(R.id.christmas).performClick();
        settings.findViewById(R.id.ok).performClick();
        idle(100);
        assertTrue(hasBackground(menu, R.drawable.wallpaper_screenshot6));
        assertEquals(menu.getString(R.string.default_tile_set), prefs.getString("tile_set", null));

        // a set picked with the theme off is still the set when the menu starts again
        prefs.edit().putString("tile_set", "tiles_olympics").commit();
        // Creating the menu again must not reset a set picked while the theme is off.
        launched(Robolectric.buildActivity(ActivityOpeningMenu.class).setup());
        assertEquals("tiles_olympics", prefs.getString("tile_set", null));
    }

    @Test
    public void overflowMenuOffersItsEntriesAndOpensThem() {
        ActivityOpeningMenu menu = launched(Robolectric.buildActivity(ActivityOpeningMenu.class).setup());
        menu.findViewById(R.id.menu_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu items = popup.getMenu();
        List<String> titles = new ArrayList<>();
        // Titles are collected in menu order, so the comparison below also checks the order.
        for (int i = 0; i < items.size(); i++) titles.add(items.getItem(i).getTitle().toString());
        // no Remove ads before the consent question is answered (hasAds reads CANNOT_REQUEST)
        assertEquals(Arrays.asList(menu.getString(R.string.caption_about), menu.getString(R.string.action_upgrade),
                menu.getString(R.string.action_settings)), titles);

        // Item 2 is Settings in the list checked above.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(items.getItem(2));
        idle(100);
        assertTrue(dialog(menu) instanceof app.dialogs.SettingsDialog);
        // Back closes it for good
        dialog(menu).requireDialog().cancel();
        idle(100);
        assertNull(dialog(menu));
    }

    @Test
    public void tutorialPagesForwardBackAndWrap() {
        ActivityOpeningMenu menu = launched(Robolectric.buildActivity(ActivityOpeningMenu.class).setup());
        menu.findViewById(R.id.tutorial_button).performClick();
        idle(100);
        View tutorial = dialog(menu).requireView();
        ViewFlipper flipper = tutorial.findViewById(R.id.viewFlipper);
        // The tutorial opens on page one.
        assertEquals(menu.getString(R.string.tutorial_p01), page(flipper));
        tutorial.findViewById(R.id.button_next).performClick();
        assertEquals(menu.getString(R.string.tutorial_p02), page(flipper));
        tutorial.findViewById(R.id.button_prev).performClick();
        // Back from page two reaches page one, and back again wraps to the last page.
        tutorial.findViewById(R.id.button_prev).performClick();
        // this edition's pages end with p17
        assertEquals(menu.getString(R.string.tutorial_p17), page(flipper));
        // Forward from the last page wraps to page one.
        tutorial.findViewById(R.id.button_next).performClick();
        assertEquals(menu.getString(R.string.tutorial_p01), page(flipper));
        tutorial.findViewById(R.id.button_done).performClick();
        idle(100);
        assertNull(dialog(menu));
    }

    @Test
    public void aboutLoadsHelpAndItsBridgeAndErrorPage() throws Exception {
        ActivityOpeningMenu menu = launched(Robolectric.buildActivity(ActivityOpeningMenu.class).setup());
        // Calls the menu's handler directly with the About action, without going through the
        // popup.
        menu.onPopupItemSelected(new OverflowMenu.OverflowMenuAction(
                OverflowMenu.OverflowMenuLevel.FIXED, R.string.caption_about, 0));
        idle(100);
        HelpDialog help = (HelpDialog) dialog(menu);
        WebView web = help.requireView().findViewById(R.id.webview);
        // Only the start of the help page address is checked, with the market and app name query
        // parameters it carries.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(
                "https://mahjong.app-maker.example/help.html?&market=google&appName=MAHJONG_GENIUS"));

        // The object the page sees under androidInterface; its methods are called by reflection
        // because the test does not know its class.
        Object bridge = shadowOf(web).getJavascriptInterface("androidInterface");
        JSONObject diagnostics = new JSONObject((String) call(bridge, "getDiagnostics"));
        // With no consent answer yet, the diagnostics report the status as unknown.
        assertEquals("unknown", diagnostics.getString("cmpStatus"));
        // With checkActivities on, Robolectric throws when no activity resolves a started intent,
        // so the store link fails as it would with no store app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        call(bridge, "showThisApp");
        idle(100);
        // no store app takes the link: the message shows in the dialog's own overlay
        ViewGroup overlay = help.requireDialog().findViewById(R.id.dlgFrat_OverlayContainer);
        // The newest message is the overlay's last child.
        View shown = overlay.getChildAt(overlay.getChildCount() - 1);
        assertEquals(menu.getString(R.string.message_no_store_app), ((TextView) shown).getText().toString());

        // A main-frame load error, even with no error object, loads the bundled error page.
        shadowOf(web).getWebViewClient().onReceivedError(web, mainFrame(), null);
        assertEquals("file:///android_asset/web_error.html", shadowOf(web).getLastLoadedUrl());
        help.requireView().findViewById(R.id.btDlgHelp_BackButton).performClick();
        idle(100);
        assertNull(dialog(menu));
    }

    @Test
    public void duePromptShowsAtItsTriggerAndNotAgainOnceAnswered() {
        // four days after first use the rate prompt (1000) is due: the catalogue's appVersion is 80
        prefs.edit().putLong("firstUsed", System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000).commit();
        ActivityOpeningMenu menu = Robolectric.buildActivity(ActivityOpeningMenu.class).setup().get();
        idle(500);
        // Request code 17 identifies the rate prompt.
        assertEquals(17, dialog(menu).requireArguments().getInt("requestCode"));
        // Answering No ends the prompt for good.
        dialog(menu).requireDialog().findViewById(R.id.no).performClick();
        idle(100);

        ActivityOpeningMenu again = Robolectric.buildActivity(ActivityOpeningMenu.class).setup().get();
        idle(500);
        DialogFragment next = dialog(again);
        // A second start may show some other prompt, but never 17 again.
        assertTrue(next == null || next.requireArguments().getInt("requestCode") != 17);
    }

    @Test
    public void messageDialogReportsItsAnswer() throws Exception {
        ActivityOpeningMenu menu = launched(Robolectric.buildActivity(ActivityOpeningMenu.class).setup());
        // Request code 11 with title, message and button texts; the show-theme-now answer is the
        // positive one.
        MessageDialog.newInstance(11, R.string.caption_new_xmas_theme, R.string.message_xmas_theme,
                R.string.action_details, 0, R.string.show_theme_now, R.string.no_thanks, 0)
                .show(menu.getSupportFragmentManager(), "dialog");
        idle(100);
        // Yes turns the Christmas theme on at once.
        dialog(menu).requireDialog().findViewById(R.id.yes).performClick();
        idle(100);
        assertTrue(prefs.getBoolean("xmas_theme", false));
        assertTrue(hasBackground(menu, R.drawable.bg_christmas));
        // with the focus back, images fall over the menu
        menu.onWindowFocusChanged(true);
        // Twelve plain images, not counting image buttons, are placed in the full-screen view.
        assertEquals(12, countImages(menu.findViewById(R.id.full_screen)));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void sharePromptShowsWholeAndItsAnswersAreTaken() {
        ActivityOpeningMenu menu = launched(Robolectric.buildActivity(ActivityOpeningMenu.class).setup());
        SharedPreferences events = menu.getSharedPreferences("DialogEvents", Context.MODE_PRIVATE);
        for (int answer : new int[] {R.id.no, R.id.yes}) {
            // Result code 1001 opens the share prompt; the handler returns true when it takes the
            // event.
            assertTrue(menu.onSchedulerEvent(new DialogController.DialogResult(1001, new Bundle())));
            idle(100);
            View prompt = dialog(menu).requireView();
            // Header, body, do-not-ask box and both buttons must each show whole.
            for (int id : new int[] {R.id.txt_header, R.id.txt_body, R.id.doNotAsk, R.id.no, R.id.yes})
                assertShown(prompt.findViewById(id));
            prompt.findViewById(answer).performClick();
            idle(100);
            assertNull(dialog(menu));
            // No thanks asks again later; Review opens the store page and ends the prompt
            assertEquals(answer == R.id.yes, events.getBoolean("1001.cancelled", false));
            // getNextStartedActivity consumes the intent, so each round sees only its own launch.
            Intent store = shadowOf(menu).getNextStartedActivity();
            assertEquals(answer == R.id.yes, store != null && Intent.ACTION_VIEW.equals(store.getAction()));
        }
    }

    /** The view shows whole inside its window, at least its minimum height, its text broken only between words. */
    private static void assertShown(View view) {
        Rect shown = new Rect();
        assertTrue(view.getGlobalVisibleRect(shown));
        // Width and height are compared as one string so a clip on either side shows in the
        // failure message.
        assertEquals(view.getWidth() + "x" + view.getHeight(), shown.width() + "x" + shown.height());
        // The view has at least its minimum height.
        assertTrue(view.getHeight() >= view.getMinimumHeight());
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // The last line is skipped; every other line must end on whitespace, so "Ask me " then
            // "later" passes while "Ask m" then "e later" fails.
            for (int i = 0; i + 1 < text.getLineCount(); i++)
                assertTrue(text.getText().toString(), Character.isWhitespace(text.getText().charAt(text.getLayout().getLineEnd(i) - 1)));
        }
    }

    /** The menu once created; a prompt that happens to be due today is put aside. */
    private static ActivityOpeningMenu launched(ActivityController<ActivityOpeningMenu> controller) {
        // Gives start-up scheduling time to show any prompt due today.
        idle(500);
        DialogFragment prompt = dialog(controller.get());
        // Dismissing the prompt here keeps it from being taken for the dialog a test opens.
        if (prompt != null) prompt.dismiss();
        idle(100);
        return controller.get();
    }

    private static View openSettings(ActivityOpeningMenu menu) {
        menu.findViewById(R.id.settings_button).performClick();
        idle(100);
        // requireView throws if the button opened no dialog view.
        return dialog(menu).requireView();
    }

    private static boolean hasBackground(ActivityOpeningMenu menu, int resId) {
        BitmapDrawable background = (BitmapDrawable) menu.findViewById(R.id.full_screen).getBackground();
        DisplayMetrics metrics = menu.getResources().getDisplayMetrics();
        // The expected image is decoded at screen size in RGB_565, so sameAs compares against a
        // bitmap decoded the same way.
        return background.getBitmap().sameAs(BitmapUtils.decodeScaled(menu, resId,
                metrics.widthPixels, metrics.heightPixels, Bitmap.Config.RGB_565));
    }

    private static MediaPlayer music(ActivityOpeningMenu menu) throws Exception {
        // musicPlayer is private, so it is read by reflection; it is null while music is off.
        Field field = ActivityOpeningMenu.class.getDeclaredField("musicPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(menu);
    }

    private static int countImages(ViewGroup group) {
        int images = 0;
        // ImageButton is a kind of ImageView, so it is excluded to count only plain images.
        for (int i = 0; i < group.getChildCount(); i++) if (group.getChildAt(i) instanceof ImageView
                && !(group.getChildAt(i) instanceof android.widget.ImageButton)) images++;
        return images;
    }

    private static String page(ViewFlipper flipper) {
        // The page text of the flipper's current child.
        return ((TextView) flipper.getCurrentView().findViewById(R.id.txt_page)).getText().toString();
    }

    private static Object call(Object target, String method) throws Exception {
        // getDeclaredMethod finds only no-argument methods declared on the bridge's own class, not
        // inherited ones.
        Method m = target.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }

    private static WebResourceRequest mainFrame() {
        // A minimal request that reports itself as the main frame with no redirect or gesture, so
        // the client treats the error as a page failure; its headers are null.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://mahjong.app-maker.example/help.html"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}
