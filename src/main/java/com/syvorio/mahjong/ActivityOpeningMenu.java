/*
 * Runs the opening menu screen. It wires the button panes to one click handler, fades an overlay
 * in before launching the game, opens the settings, shop, upgrade and help dialogs, and starts
 * store purchases. Dialog answers return through onDialogResult, keyed by request code. A
 * DialogController built in onCreate schedules the feedback, share, Christmas-theme and
 * location-permission prompts and hands them to onSchedulerEvent. The Christmas theme ties the
 * xmas_theme preference to the tile set, background, snow effect and looping music, and is
 * re-checked on every onResume, while flags such as menuResumed, contentReady and promptShown gate
 * one-off prompts until the screen is ready and visible.
 */
package com.syvorio.mahjong;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import app.analytics.AnalyticsTracker;
import app.billing.AdsConfig;
import app.billing.BillingManager;
import app.board.Board;
import app.store.Entitlements;
import app.store.GameEdition;
import app.store.ImageRain;
import app.store.StoreLauncher;
import app.dialogs.AlertDialogFragment;
import app.dialogs.GameEditionDialog;
import app.dialogs.HelpDialog;
import app.dialogs.MessageDialog;
import app.dialogs.SettingsDialog;
import app.dialogs.ShopDialog;
import app.dialogs.StyledDialogFragment;
import app.dialogs.TutorialDialog;
import app.consent.ConsentManager;
import app.ui.StyledToast;
import app.util.Alignment;
import app.util.BitmapUtils;
import app.util.IdFormatter;
import app.util.SharePrompt;

/**
 * Opening menu of the game.
 */
public class ActivityOpeningMenu extends BaseActivity implements StyledDialogFragment.DialogListener,
		DialogController.DialogListener,
		OverflowMenu.OverflowMenuListener, HelpDialog.HelpListener {

	private static final String TAG = "ActivityOpeningMenu";
	/**
	 * Request code shared by the rationale dialog path, the system permission request, the 1007
	 * scheduler extras and the result switch, so all four must agree.
	 */
	private static final int PERMISSIONS_REQUEST_LOCATION = 101;

	/**
	 * Only PLAY_GAME exists; fadeToGame returns early for anything else.
	 */
	private enum MenuAction { PLAY_GAME }

	/**
	 * True once a valid welcome message has been shown, or from the start when the activity was
	 * recreated; onWindowFocusChanged reads it.
	 */
	private boolean restoredState = false;
	/**
	 * Set while a system permission request is outstanding and cleared in
	 * onRequestPermissionsResult; scheduled event 1007 does nothing while it is set.
	 */
	private boolean permissionPending = false;
	/**
	 * Non-null only while the Christmas theme is applied; started on focus gain and stopped in
	 * onPause.
	 */
	private ImageRain snowEffect = null;
	/**
	 * Set and cleared in the same branches as xmasTheme; startMusic and the focus handler read
	 * this copy.
	 */
	private boolean xmasThemeActive = false;
	private MediaPlayer musicPlayer;
	/**
	 * Theme currently applied on screen, compared with the xmas_theme preference to detect a
	 * change.
	 */
	private boolean xmasTheme = false;
	/**
	 * Drawable chosen by setChristmasTheme and decoded by updateBackground.
	 */
	private int backgroundResId;
	private ViewGroup backgroundContainer;
	private TextView messageView;
	private View overlayView;
	/**
	 * Filled once in onCreate from the default display; updateBackground scales the wallpaper to
	 * these pixel sizes.
	 */
	private final DisplayMetrics metrics = new DisplayMetrics();

	private UpgradeManager billing;
	private BillingManager purchaser;	// our own interface to the store
	private SharedPreferences prefs;	// entitlement preferences file
	// The controller in charge of event scheduling
	private DialogController eventScheduler;
	/**
	 * Last value from getAdCategory, used only for the welcome message.
	 */
	private String pendingNotice;
	/**
	 * Set at the first prompt attempt, or from the start on recreation, so event 1 is triggered at
	 * most once per instance.
	 */
	private boolean promptShown = false;
	/**
	 * Set by markContentReady, which onCreate posts to run after it returns.
	 */
	private boolean contentReady = false;
	/**
	 * True between onResume and onPause; also gates the welcome message.
	 */
	private boolean menuResumed = false;
	/**
	 * Sentinel for no game launched: adding 300000 gives exactly Long.MAX_VALUE, so the check in
	 * onPostResume cannot overflow and never passes.
	 */
	private long gameLaunchTime = Long.MAX_VALUE - 300000L;

	/**
	 * Colour the title and tint the menu and settings buttons to suit the current edition.
	 */
	private void applyThemeTint(){
		TextView title = findViewById(R.id.title_label);
		final GameEdition currentEdition = AppConfig.edition;
        switch (currentEdition) {
			case MAHJONG_PRO:
			case POCKET_PRO: {
				title.setTextColor(getResources().getColor(R.color.lightgrey, null));
			} break;
			default:
				title.setTextColor(getResources().getColor(R.color.white, null));
				break;
		}
		/// Make buttons monochrome in the Shisensho and Pocket Genius editions
		ImageButton menu = findViewById(R.id.menu_button);
		ImageButton settings = findViewById(R.id.settings_button);
		switch (currentEdition) {
			case SHISEN_SHO:
			case POCKET_SHISEN:
			case POCKET_GENIUS: {
				menu.setColorFilter(Color.LTGRAY);
				settings.setColorFilter(Color.LTGRAY);
			} break;
			default: {
				/// Colourful original tiles
			} break;
		}
	}

	/**
	 * Toggles rather than sets. With forceChange false it flips only when the applied theme
	 * differs from the stored preference, so repeated calls are harmless; with forceChange true it
	 * always flips.
	 */
	private void setChristmasTheme(boolean forceChange) {
		if (forceChange || xmasTheme != preferences.getBoolean("xmas_theme", false)) {
			// Switch between Christmas and the default theme
			xmasTheme = !xmasTheme;
			if (xmasTheme) {
				backgroundResId = R.drawable.bg_christmas;
				setTileSet("christmas");
				xmasThemeActive = true;
				// A fresh snow effect is built each time the theme turns on, and is started later
				// from onWindowFocusChanged.
				snowEffect = new ImageRain(this, findViewById(R.id.full_screen),
						findViewById(R.id.button_pane_portrait));
			} else {
				backgroundResId = R.drawable.wallpaper_screenshot6;
				// Restores the set that setTileSet saved before the theme replaced it.
				applyPreferredTileSet();
				xmasThemeActive = false;
				// Stopped and dropped so that onPause and onWindowFocusChanged no longer touch it.
				if (null != snowEffect) {
					snowEffect.stop();
					snowEffect = null;
				}
			}
		}
	}

	/**
	 * Writes a themed variant of the current tile set into tile_set.
	 */
	private void setTileSet(final String tileSetName) {
		String preferredSet = getPreference("tile_set", getString(R.string.default_tile_set));
		SharedPreferences.Editor editor = preferences.edit();
		// Records the user's own set, and not one already themed by an earlier switch, so repeated
		// theme switches never overwrite it with a themed name. applyPreferredTileSet restores from
		// this key.
		if (!preferredSet.contains(tileSetName)) {
			editor.putString("preferred_tile_set", preferredSet);
		}
		// Only the first match of either word is replaced: a hypothetical value oriental_big
		// becomes christmas_big, while a value containing neither word is written back unchanged.
		editor.putString("tile_set", preferredSet.replaceFirst("oriental|olympics", tileSetName)).apply();
	}

	/**
	 * Returns true when something was done about the permission: a rationale dialog shown, a
	 * system request made, or an unknown code logged. It returns false for a zero code, a null
	 * permission or an already granted permission, and the scheduler uses this as its handled
	 * flag.
	 */
	private boolean requestPermissionIfNeeded(
			final int requestCode, final String permission, final boolean showDialog) {
		boolean requestMade = false;
		if ((requestCode != 0) && (permission != null)) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				// With showDialog true and a rationale due, dialog 25 is shown first. Its yes
				// answer calls back here with showDialog false, which skips this branch and goes
				// straight to the system request.
				if (showDialog && (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))) {
					switch (requestCode) {
						case PERMISSIONS_REQUEST_LOCATION: {
							AlertDialogFragment.newInstance(
										25, R.string.body_use_location_info,
										R.string.caption_app_name, 0, R.string.ok,
										0, 0, false
							).show(getSupportFragmentManager(), "dialog");
							requestMade = true;
						} break;
						default:
							Log.d(TAG, "checkPermissions: fell through with request code " + requestCode);
							requestMade = true;
							break;
					}
				} else {
					requestMade = true;
					ActivityCompat.requestPermissions(this,
							new String[]{ permission }, requestCode
					);
					permissionPending = true;
				}
			}
		}
		return requestMade;
	}

	/**
	 * End of the Christmas promotion period.
	 *
	 * @return The epoch value as at the 6th of January following the latest December
	 */
	private long getXmasPromoEndMillis() {
		// Outside December the year is taken back by one, so the result is the January day already
		// reached this year; in December it is the coming one. Adding a month to December 6 rolls
		// the year over by itself.
		final Calendar nowCal = Calendar.getInstance();
		int year = nowCal.get(Calendar.YEAR);
		if (nowCal.get(Calendar.MONTH) != Calendar.DECEMBER) year -= 1;
		final Calendar eCal = Calendar.getInstance();
		eCal.clear();
		// The clear() above zeroes the time fields, giving midnight in the default time zone.
		eCal.set(year, Calendar.DECEMBER, 6);
		eCal.add(Calendar.MONTH, 1);
		return eCal.getTimeInMillis();
	}

	/**
	 * Midnight on the first of December of the current year, in the default time zone. From
	 * January to November this is still ahead; during December it has passed.
	 */
	private long getXmasPromoStartMillis() {
		final Calendar nowCal = Calendar.getInstance();
		int year = nowCal.get(Calendar.YEAR);
		final Calendar startCal = Calendar.getInstance();
		startCal.clear();
		startCal.set(year, Calendar.DECEMBER, 1);
		return startCal.getTimeInMillis();
	}

	/**
	 * Reads the entitlement bits stored under the offer name, 0 when absent. A combined offer such
	 * as a.b also counts as owned when either part, a or b, carries the flag.
	 */
	private boolean hasEntitlement(final String offer) {
		final int entitlements = prefs.getInt(offer, 0);
		if (Entitlements.hasFlag2(entitlements)) {
			return true;
		}
		if (offer.indexOf('.') != -1) {
			// Check each component of a combined offer
			final String[] components = offer.split("\\.");
			for (String item : components) {
				if (Entitlements.hasFlag2(prefs.getInt(item, 0))) {
					return true;
				}
			}
		}
		return false;
	}

	private void hideOverlay(boolean animate) {
		// Clearing the listener before cancel keeps an earlier fade's end listener from hiding the
		// view. Cancel also drops the end action of fadeToGame, so the game is not launched. The
		// animated path fades from whatever alpha the overlay has now.
		overlayView.animate().setListener(null).cancel();
		if (!animate) {
			overlayView.setVisibility(View.GONE);
		} else {
			overlayView.setVisibility(View.VISIBLE);
			overlayView.animate()
					.setDuration(250L)
					.alpha(0f)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							overlayView.setVisibility(View.GONE);
						}
					});
		}
	}

	/// Only acts once, when the content is ready and the activity is resumed
	private void maybeShowPrompt() {
		// promptShown is set before the resumed check, so when the base class reports not resumed
		// the trigger is skipped and never retried.
		if (!promptShown &&
				contentReady &&
				menuResumed) {
			promptShown = true;
			if (resumed) {
				eventScheduler.trigger(1);
			}
		}
	}

	/// Posted to the full_screen view
	private void markContentReady() {
		// Reached through backgroundContainer.post in onCreate, so it runs on a later turn of the
		// main loop, after onCreate has returned.
		contentReady = true;
		maybeShowPrompt();
	}

	// Called when the upgrade flow has finished
	private void onOwnershipResolved(Boolean success) {
		// The success value is ignored; the overlay raised by startPurchaseFlow is faded out
		// either way.
		hideOverlay(true);
	}

	/**
	 * Initialiser to find our buttons, etc.
	 */
	private void initViews() {
		backgroundContainer = findViewById(R.id.full_screen);
		messageView = findViewById(R.id.message);
		overlayView = findViewById(R.id.touch_helper);
		// While the overlay is visible, this empty listener consumes taps so the buttons beneath
		// it cannot be pressed.
		overlayView.setOnClickListener(v -> {
			// Intentionally left blank to intercept taps
		});
		// Both panes are wired. If the current layout lacks one, findViewById returns null and
		// setClickListenersOnButtons skips it, because null is never an instance of ViewGroup.
		setClickListenersOnButtons(findViewById(R.id.button_pane_portrait), this::onClick);
		setClickListenersOnButtons(findViewById(R.id.button_pane_landscape), this::onClick);
	}

	/**
	 * Start an activity game.
	 */
	private void startGame() {
		if (!preferences.contains("game_type")) {
			// No game type stored yet: Mahjong Genius for the Mahjong Pro family, else the edition's parent.
			final GameEdition currentEdition = AppConfig.edition;
			String defaultType =
					(currentEdition.getParent() == GameEdition.MAHJONG_PRO) ?
							GameVariant.MAHJONG_GENIUS.name() : currentEdition.getParentName();
			preferences.edit().putString("game_type", defaultType).apply();
		}
		Intent game = new Intent(this, ActivityMahjong.class);
		// Recorded so that onPostResume can tell whether the player stayed away long enough to
		// trigger event 2.
		gameLaunchTime = System.currentTimeMillis();
		startActivity(game);
	}

	private void applyPreferredTileSet() {
		// Without a saved preferred set, tile_set keeps its current value, themed or not.
		if (preferences.contains("preferred_tile_set")) {
			String preferredSet = getPreference("preferred_tile_set", getString(R.string.default_tile_set));
			preferences.edit().putString("tile_set", preferredSet).apply();
		}
	}

	/**
	 * Slow transition to launch the game
	 */
	private void fadeToGame(MenuAction action) {
		switch (action) {
			case PLAY_GAME: break;
			default: return;
		}
		// Starting from alpha 0 makes the fade run from transparent even if the overlay was left
		// opaque.
		overlayView.setAlpha(0f);
		overlayView.setVisibility(View.VISIBLE);
		// withEndAction does not run if the animation is cancelled, so a cancel from
		// hideOverlay also stops the game launch. The overlay stays opaque until onResume
		// hides it on return.
		overlayView.animate().setDuration(250L).alpha(1f).withEndAction(this::startGame);
	}

	/**
	 * Display upgrade screen using the shared dialog
	 */
	private void showUpgradeDialog() {
		// A user who is not upgraded sees the edition dialog, code 8, whose answer leads to the
		// shop or straight to the game. Otherwise dialog 28 appears, and its yes answer starts the
		// purchase flow.
		if (!billing.getState().isUpgraded()) {
			GameEditionDialog.newInstance(
					8,
					AppConfig.edition.getParentName()
			).show(getSupportFragmentManager(), "dialog");
		} else {
			AlertDialogFragment upgradeDialog =
					new AlertDialogFragment.Builder(28)
							.setHeader(R.string.caption_upgrade)
							.setBody(R.string.upgraded_message)
							.setPositiveButton(R.string.done)
							.setNegativeButton(R.string.no_thanks)
							.setDelaySeconds(2.5f)
							.setAccentPositive(true)
							.build();
			upgradeDialog.show(getSupportFragmentManager(), "dialog");
		}
	}

	private void updateBackground() {
		// Decoded at the display size captured in onCreate in RGB_565, which uses two bytes per
		// pixel instead of four; a new bitmap is decoded on every call.
		BitmapDrawable bg = new BitmapDrawable(null, BitmapUtils.decodeScaled(this, backgroundResId,
				metrics.widthPixels, metrics.heightPixels,
				Bitmap.Config.RGB_565));
		backgroundContainer.setBackground(bg);
	}

	/**
	 * Only direct children that are a Button or an ImageButton get the handler; nested groups and
	 * other views are left alone.
	 */
	private void setClickListenersOnButtons(View view, View.OnClickListener handler) {
		if (view instanceof ViewGroup) {
			ViewGroup buttonGroup = (ViewGroup) view;
			for (int i = 0; i < buttonGroup.getChildCount(); i++) {
				View button = buttonGroup.getChildAt(i);
				if (button instanceof Button || button instanceof ImageButton) {
					button.setOnClickListener(handler);
				}
			}
		}
	}

	/**
	 * Update the labels using the latest prefs set in the ActivityMahjong
	 */
	private void refreshLabels(){
		updateContinueLabel();
		updateExtras();
	}

	/**
	 * Label the start button "Continue" if a saved game exists.
	 */
	private void updateContinueLabel() {
		// Defaults to MAHJONG_GENIUS and STANDARD when nothing is stored; a stored name that
		// matches no constant makes valueOf throw IllegalArgumentException.
		final String lastGameType = getPreference("game_type", "MAHJONG_GENIUS");
		GameVariant lastGame = GameVariant.valueOf(lastGameType);
		final String lastMode = getPreference("game_mode", "STANDARD");
		SharedPreferences savedState =
				lastGame.getSavedStatePreferences(
						this, ActivityMahjong.GameMode.valueOf(lastMode));
		// The label stays Play unless the last-played state string yields a board whose hash id is
		// a key in that variant's saved-state preferences.
		int continueText = R.string.action_play;
		final String lastStateVariables = lastGame.getLastPlayed(this);
		if (lastStateVariables != null) {
			Board lastBoard = Board.getBoard(lastStateVariables);
			if (lastBoard != null) {
				if (savedState.contains(lastBoard.getHashId())) {
					continueText = R.string.action_continue;
				}
			}
		}
		((TextView)findViewById(R.id.start_game)).setText(continueText);
	}

	private void updateExtras() {
	}

	private boolean hasAds() {
		// True when the billing state reports the consent status CANNOT_REQUEST; the menu and the
		// analytics properties both read it.
		return billing.getState().hasStatus(ConsentManager.Status.CANNOT_REQUEST);
	}

	private void showMenuPopup(View anchor) {
		// Items appear in insertion order: remove ads when hasAds is true, then about, upgrade
		// when billing allows it, a divider, and settings. onPopupItemSelected tells them apart by
		// title id.
		List<OverflowMenu.OverflowMenuItem> actions = new ArrayList<>();

		if (hasAds()) {
			actions.add(new OverflowMenu.OverflowMenuAction(
					OverflowMenu.OverflowMenuLevel.FIXED, R.string.caption_remove_ads, R.drawable.ic_remove));
			AdsConfig cap = AdsConfig.getInstance();
			// Opening the menu while ads apply resets the no_ads count in AdsConfig to 0.
			cap.setCount("no_ads", 0);
		}
		actions.add(new OverflowMenu.OverflowMenuAction(
				OverflowMenu.OverflowMenuLevel.FIXED, R.string.caption_about, R.drawable.ic_action_about));
		if (billing.canUpgrade()) {
			actions.add(new OverflowMenu.OverflowMenuAction(
					OverflowMenu.OverflowMenuLevel.FIXED, R.string.action_upgrade, R.drawable.ic_diamond));
		}

		actions.add(new OverflowMenu.OverflowMenuDivider(OverflowMenu.OverflowMenuLevel.FIXED));
		actions.add(new OverflowMenu.OverflowMenuAction(
				OverflowMenu.OverflowMenuLevel.FIXED, R.string.action_settings, R.drawable.ic_action_settings));

		OverflowMenu popup = new OverflowMenu(actions, this);
		popup.show(anchor, Alignment.AUTO);
	}

	/**
	 * Start the upgrade flow
	 */
	private void startPurchaseFlow() {
        // The overlay blocks taps until onOwnershipResolved fades it out when the upgrade flow
        // ends.
        showOverlayAnimation();
		billing.startUpgrade(this, this::onOwnershipResolved);
	}

	/**
	 * Fade the overlay view in, at the start of a purchase
	 */
	private void showOverlayAnimation() {
		// Cancelling first, with the listener cleared, stops an earlier hideOverlay fade from
		// setting the view to GONE partway through this one.
		overlayView.animate().setListener(null).cancel();
		overlayView.setAlpha(0f);
		overlayView.setVisibility(View.VISIBLE);
		overlayView.animate().setDuration(250L).alpha(1.0f);
	}

	private void showPremiumDialog() {
		// Code 20; a purchase answer returns through onDialogResult with the item uid.
		ShopDialog.newInstance(20).show(getSupportFragmentManager(), "dialog");
	}

	private void showWelcomeMessage(String message) {
		// Skipped while paused, or for a null or empty message.
		if (menuResumed && (message != null) && !message.isEmpty()) {
			messageView.setText(getString(R.string.message_welcome, message));
			Animation message_transform = AnimationUtils.loadAnimation(this, R.anim.move_down_from_top);
			// Holds the message at the animation's end position instead of snapping it back.
			message_transform.setFillAfter(true);
			messageView.startAnimation(message_transform);
		}
	}

	private void startMusic(boolean autostart) {
		// Creates a new looping player only while the theme is applied and music_required is not
		// false. With autostart false, playback begins later in onWindowFocusChanged.
		if (xmasThemeActive && preferences.getBoolean("music_required", true)) {
			musicPlayer = MediaPlayer.create(this, R.raw.christmas_river);
			musicPlayer.setLooping(true);
			if (autostart) {
				musicPlayer.start();
			}
		}
	}

	/**
	 * Releases the player rather than only pausing it, so the next startMusic builds a fresh one.
	 */
	private void stopMusic() {
		if (musicPlayer != null) {
			musicPlayer.pause();
			musicPlayer.release();
			musicPlayer = null;
		}
	}

	/**
	 * Back to the Activity class.
	 */
	@Override
	public void onDialogResult(int requestCode, Bundle dialogFields){
		// Each case matches the request code that this class gave the dialog when creating it.
		switch (requestCode) {
			case 22:	// settings
				// setChristmasTheme(false) flips only on the same mismatch, so this test and that
				// call agree; the music then follows the new theme.
				if (xmasTheme != preferences.getBoolean("xmas_theme", false)) {
					setChristmasTheme(false);
					updateBackground();
					if (xmasTheme) {
						startMusic(true);
					} else {
						stopMusic();
					}
				}
				applyImmersiveMode();
				break;
			case 17:	// rate this app
				if (dialogFields.containsKey("yes")) {
					onShowThisApp();
				}
				break;
			case 18:	// share or review
				// Either answer can stop the repeating share event 1001; yes also opens the store
				// page and logs the event.
				if (dialogFields.getBoolean("dontAsk", false)) {
					eventScheduler.cancel(1001);
				}
				if (dialogFields.containsKey("yes")) {
					onShowThisApp();
					eventScheduler.cancel(1001);
					AnalyticsTracker.getInstance(this).logEvent("share_review", null);
				}
				break;
			case 25: {	// location info
				if (dialogFields.containsKey("yes")) {
					// showDialog is false so the rationale dialog is not shown a second time.
					requestPermissionIfNeeded(PERMISSIONS_REQUEST_LOCATION,
							Manifest.permission.ACCESS_COARSE_LOCATION, false);
				}
			} break;
			case 20:	// shop
				if (dialogFields.containsKey("purchase")) {
					String item = dialogFields.getString("uid");
					if (item != null) {
						// The literal dialog is passed as the purchase category.
						startPurchase(item, "dialog");
					}
				}
				break;
			case 8:		// game edition
				if (dialogFields.getBoolean("purchase", false)) {
					showPremiumDialog();
				} else {
					fadeToGame(MenuAction.PLAY_GAME);
				}
				break;
			case 28:	// upgrade
				if (dialogFields.containsKey("yes")) {
					startPurchaseFlow();
				}
			break;
			case 12:	// Christmas theme off
				if (dialogFields.getBoolean("yes")) {
					// The preference is written first, so the applied theme now differs from it
					// and setChristmasTheme(false) flips it.
					preferences.edit().putBoolean("xmas_theme", false).apply();
					setChristmasTheme(false);
					updateBackground();
					stopMusic();
				}
				break;
			case 11:	// Christmas theme on
				if (dialogFields.getBoolean("yes")) {
					preferences.edit().putBoolean("xmas_theme", true).apply();
					setChristmasTheme(false);
					updateBackground();
					// The player is created but not started; it plays once the window regains
					// focus after this dialog closes.
					startMusic(false);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onDialogSettingChanged(int requestCode, Bundle dialogFields) {
		// Reacts immediately to the music switch while settings dialog 22 reports changes.
		if (requestCode == 22) {
			if (dialogFields.containsKey("musicState")) {
				if (dialogFields.getBoolean("musicState")) {
					startMusic(true);
				} else {
					stopMusic();
				}
			}
		}
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_opening_menu;
	}

	@Override
	public void onDialogCreated(int requestCode) {
	}

	@Override
	public void onPopupItemSelected(OverflowMenu.OverflowMenuItem item) {
		// Compared by string resource id, so these ids must match those used in showMenuPopup.
		final int selected = item.getTitleId();
		if (selected == R.string.caption_remove_ads) {
			startPurchase("no_ads", "Menu");
		} else if (selected == R.string.caption_about) {
			HelpDialog.newInstance(24)
					.show(getSupportFragmentManager(), "dialog");
		} else if (selected == R.string.action_upgrade) {
			startPurchaseFlow();
		} else if (selected == R.string.action_settings) {
			SettingsDialog.newInstance(22)
					.show(getSupportFragmentManager(), "dialog");
		}
	}

	/**
	 * Initialise the controller, plus one-off housekeeping tasks.
	 *
	 * @param savedInstanceState Non-null when the activity is recreated
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final boolean recreate = savedInstanceState != null;

		Display display = getWindowManager().getDefaultDisplay();
		// The metrics are needed by updateBackground, first called from onResume.
		display.getMetrics(metrics);

		// Entitlement flags read by hasEntitlement live in this private file.
		prefs = getSharedPreferences("EntitlementPreferences", Context.MODE_PRIVATE);
		billing = UpgradeManager.getInstance(this);
		// Event ids match the cases in onSchedulerEvent: 1000 rating, 1001 share, 1005 and 1006 at
		// the Christmas promotion start and end, and 1007 the location permission.
		eventScheduler = new DialogController(this, this, false)
				.schedule(1000,
						DialogController.DELAY_DEFAULT,
						DialogController.INTERVAL_FEEDBACK)
				.scheduleRepeating(1001,
						DialogController.DELAY_SHARE,
						DialogController.DELAY_DEFAULT * 2L,
						2)
				.scheduleRepeating(1005,
						getXmasPromoStartMillis(),
						-2L,
						1)
				.scheduleRepeating(1006,
						getXmasPromoEndMillis(),
						-2L,
						1)
				.schedulePermission(1007, DialogController.DELAY_DEFAULT,
						PERMISSIONS_REQUEST_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			// The result is not used here
			hasAds();
		}
		initViews();
		applyThemeTint();
		// Forcing the toggle from the initial false applies the Christmas setup here; onResume
		// then compares with the stored preference and flips back when it is off.
		setChristmasTheme(true);
		// A recreated instance skips the welcome message in onWindowFocusChanged.
		restoredState = recreate;
		Board.initBoards(this, AppConfig.edition,
				getResources().getStringArray(R.array.board_definitions));
		purchaser = BillingManager.getInstance(this);

		final AnalyticsTracker tracker = AnalyticsTracker.getInstance(this);
		tracker.setUserProperty("market", AppConfig.market.getKey());
		// The purchaser property is always the negation of has_ads.
		tracker.setUserProperty("purchaser", String.valueOf(!hasAds()));
		tracker.setUserProperty("has_ads", String.valueOf(hasAds()));

		refreshLabels();
		// A recreated instance never shows the first prompt, and content readiness is not posted
		// either.
		promptShown = recreate;
		if (!recreate) {
			backgroundContainer.post(this::markContentReady);
		}
	}

	/**
	 * Called when the options menu is first created.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Tidy up, releasing the music player.
	 */
	@Override
	public void onDestroy(){
		if (musicPlayer != null) {
			musicPlayer.release();
			musicPlayer = null;
		}
		super.onDestroy();
		// Marks the app as no longer running, after the base teardown.
		AppConfig.LaunchPrefs.setRunning(false);
	}

	/**
	 * Pause any processing within the Activity
	 */
	@Override
	public void onPause() {
		// Cleared first so that maybeShowPrompt and showWelcomeMessage do nothing while paused.
		menuResumed = false;
		stopMusic();
		if (null != snowEffect){
			// Stopped but kept, so onWindowFocusChanged can start it again.
			snowEffect.stop();
		}
		messageView.clearAnimation();
		super.onPause();
	}

	/**
	 * Trigger a pending event on the return from the game
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();
		final long now = System.currentTimeMillis();
		// For a game launched at time t, returning at t plus 400000 ms triggers event 2, since t
		// plus 300000 is earlier; returning after 200000 ms does not. With the sentinel the sum is
		// Long.MAX_VALUE, which is never smaller than now.
		if ((gameLaunchTime + 300000L) < now) {
			eventScheduler.trigger(2);
		}
		// Reset launch time
		gameLaunchTime = Long.MAX_VALUE - 300000L;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case PERMISSIONS_REQUEST_LOCATION: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					Log.i(TAG, "onRequestPermissionsResult: Permission \"" + permissions[0] + "\" granted");
				} else {
					// The permissions array can also be empty on cancel, hence the empty-name
					// fallback in the log.
					final String permission = permissions.length > 0 ? permissions[0] : "";
					Log.i(TAG, "onRequestPermissionsResult: Permission \"" + permission + "\" not granted");
				}
			}
			break;
			default:
			break;
		}
		// Every permission result, whatever its code, triggers event 1 when resumed and clears the
		// pending flag.
		if (resumed) {
			eventScheduler.trigger(1);
		}
		permissionPending = false;
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set before maybeShowPrompt, which needs it.
		menuResumed = true;
		// If the user has changed theme, this will force an update
		setChristmasTheme(false);
		// Creates the player without starting it; onWindowFocusChanged starts it.
		startMusic(false);
		refreshLabels();
		if (!promptShown) {
			maybeShowPrompt();
		}
		// Runs after the theme check so that backgroundResId is current.
		updateBackground();
		// Removes the overlay at once, including one left opaque by fadeToGame or a purchase, and
		// cancels any fade in flight.
		hideOverlay(false);
	}

	/**
	 * @param outState saved state
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			if (null != snowEffect) {
				snowEffect.start();
			}
			// Restart music only if the user wants it
			if (xmasThemeActive && preferences.getBoolean("music_required", true)) {
				if (musicPlayer != null) {
					musicPlayer.start();
				}
			}
			if (!restoredState) {
				// restoredState becomes true only for a valid id, so a missing or invalid value is
				// fetched again on each focus gain until one is valid.
				pendingNotice = getAdCategory();
				if (IdFormatter.isValid(pendingNotice)) {
					restoredState = true;
					showWelcomeMessage(pendingNotice);
				}
			}
		}
	}

	@Override
	public void onItemsLoaded(Collection loaded) {
	}

	/**
	 * Start a purchase of the given offer, unless the store is unavailable or it is already owned
	 */
	public void startPurchase(String offer, String category) {
		// Checks run in order: store connection, then ownership, then the SKU looked up for the
		// uid through AppCatalogue.
		if (!purchaser.isConnected()) {
			StyledToast.show(this, R.string.store_service_unavailable, StyledToast.Severity.WARNING);
		} else {
			if (hasEntitlement(offer)) {
				StyledToast.show(this, R.string.message_item_already_purchased, StyledToast.Severity.INFO);
			} else {
				final AppCatalogue cat = AppCatalogue.getInstance(this);
				purchaser.purchase(this, cat.getSkuForUid(offer), 0, 0,
						category, "");
			}
		}
	}

	/**
	 * Open the store for this market
	 */
	@Override
	public void onShowOurApps() {
		StoreLauncher.openStore(this, AppConfig.market);
	}

	/**
	 * Open the store page of this app
	 */
	@Override
	public void onShowThisApp() {
		StoreLauncher.openStoreForCurrentApp(
				this, AppConfig.market);
	}

	/**
	 * Handle an event from the scheduler.
	 *
	 * @param event The scheduler event
	 * @return <code>true</code> if dealt with, {@code false} otherwise
	 */
	@Override
	public boolean onSchedulerEvent(DialogController.DialogResult event) {
        // Returning true marks the event handled; a case that shows nothing breaks out and returns
        // false.
        switch (event.getEventId()) {
			case 1001: {
				if (SharePrompt.canShow(this)) {
					final AlertDialogFragment shareDialog = AlertDialogFragment.newInstance(
							18,
							R.string.caption_new_entitlements,
							R.string.message_new_entitlements, 0,
							R.string.goto_settings, R.string.no_thanks, 0,
							true);
					shareDialog.show(getSupportFragmentManager(), "dialog");
					return true;
				}
			}
            break;
			case 1000: {
				AppCatalogue cat = AppCatalogue.getInstance(this);
				if (null != cat) {
					final int minVersion = cat.getMinAndroidVersion();
					// The prompt needs an SDK at least the catalogue minimum and an app version
					// above 79.
					if ((android.os.Build.VERSION.SDK_INT >= minVersion) && (cat.getAppVersion() > 79)) {
						// Show a rating request
						final AlertDialogFragment rateApp = AlertDialogFragment.newInstance(
								17,
								R.string.rate_this_app, R.string.please_rate_this_app,
								0, R.string.rate_this_app_now,
								R.string.no_thanks, 0,
								false);
						rateApp.setEmphasised(true);
						rateApp.show(getSupportFragmentManager(), "dialog");
						return true;
					}
				}
			}
			break;
			case 1007: {
				// Only request once no other permission request is pending
				if (!permissionPending) {
					final BaseBundle dialogParams = event.getExtras();
					// The result of requestPermissionIfNeeded becomes the handled flag, so an
					// already granted permission reports false.
					return requestPermissionIfNeeded(
							dialogParams.getInt("requestCode"),
							dialogParams.getString("permission"),
							true);
				}
			}
			break;
			case 1005: {
				// Once the edition has the theme, true is returned even when no dialog is shown,
				// outside December or with the theme already on.
				if (AppConfig.edition.hasXmasTheme()) {
					Calendar rightNow = Calendar.getInstance();
					// Offer the theme in December
					if (rightNow.get(Calendar.MONTH) == Calendar.DECEMBER
							&& !preferences.getBoolean("xmas_theme", false)) {
						MessageDialog summary = MessageDialog.newInstance(
								11,
								R.string.caption_new_xmas_theme,
								R.string.message_xmas_theme,
								R.string.action_details,
								0,
								R.string.show_theme_now,
								R.string.no_thanks,
								0);
						summary.show(getSupportFragmentManager(), "dialog");
					}
					return true;
				}
			}
			break;
			case 1006: {
				// Leaving the theme works the same way: the dialog needs a month other than
				// December with the theme still on, and true is returned either way.
				if (AppConfig.edition.hasXmasTheme()) {
					Calendar rightNow = Calendar.getInstance();
					// Offer to leave the theme once December is over
					if (rightNow.get(Calendar.MONTH) != Calendar.DECEMBER
							&& preferences.getBoolean("xmas_theme", false)) {
						MessageDialog summary = MessageDialog.newInstance(
								12,
								R.string.caption_quit_xmas_theme,
								R.string.message_quit_xmas_theme,
								R.string.action_details_default_theme,
								0,
								R.string.show_default_theme,
								R.string.no_thanks,
								0);
						summary.show(getSupportFragmentManager(), "dialog");
					}
					return true;
				}
			}
			break;
		}
		return false;
	}

	@Override
	public void onDialogCancelled(int requestCode) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Requests a window surface with 8 bits for each of the four channels.
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	/**
	 * Generic click event handler.
	 *
	 * @param view The widget which generated the click event.
	 */
	public void onClick(View view) {
        // Tutorial dialog 5 has no case in onDialogResult, so its answer falls to the default case
        // there.
        switch (view.getId()) {
        case R.id.menu_button:
                showMenuPopup(view);
            break;
        case R.id.settings_button:
                openSettings();
            break;
        case R.id.start_game:
                fadeToGame(MenuAction.PLAY_GAME);
            break;
        case R.id.upgrade_game: {
                showUpgradeDialog();
            }
            break;
        case R.id.tutorial_button: {
            TutorialDialog.newInstance(5).show(getSupportFragmentManager(), "dialog");
        }
            break;
        }
    }

	private void openSettings() {
		// Uses the same request code, 22, as the menu's settings item, so both reach the settings
		// case in onDialogResult.
		SettingsDialog.newInstance(22).show(getSupportFragmentManager(), "dialog");
	}

}
