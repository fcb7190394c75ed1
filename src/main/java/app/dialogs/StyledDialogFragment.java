package app.dialogs;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.util.InitialValue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.tabs.TabLayout;
import com.syvorio.mahjong.R;
import com.syvorio.mahjong.ThemeManager;

/**
 * Base class for dialog fragments, handling shared styling and lifecycle behavior.
 * <p>
 * Provides a consistent abstraction by centralising common functionality:
 * <ul>
 *   <li>Applies theming and layout configuration based on settings</li>
 *   <li>Handles immersive mode and system window insets</li>
 *   <li>Manages listener callbacks via a shared interface</li>
 * </ul>
 * Subclasses should focus on dialog-specific behavior and content only.
 */
@SuppressWarnings("ALL")
public abstract class StyledDialogFragment extends AppCompatDialogFragment {


	/**
	 * Set in onCreate from the host activity and null until then, so subclasses read them only
	 * after calling super.onCreate.
	 */
	protected Activity activity;
	protected Resources resources;
	protected String packageName;

	/**
	 * App preferences
	 */
	protected SharedPreferences prefs;

	/**
	 * Class variables to set dialog sizes;
	 * if they remain at 0 then no size will be set.
	 */
	private int widthPx = 0;
	private int heightPx = 0;

	/**
	 * Holds one of the DialogFragment STYLE_ constants picked in onCreate; onCreateDialog switches
	 * on it, so it must be set before the dialog is built.
	 */
	private int windowStyle;

	private ThemeManager.Theme themeColors;

	// Padding adjusters per side
	private final InitialValue leftInsetAdjuster = new InitialValue();
	private final InitialValue topInsetAdjuster = new InitialValue();
	private final InitialValue rightInsetAdjuster = new InitialValue();
	private final InitialValue bottomInsetAdjuster = new InitialValue();

	/** When true, immersive mode will not be applied. */
	private boolean suppressImmersive = false;

	/**
	 * @return the current screen layout size (small vs normal vs large vs xlarge)
	 */
	private int getScreenLayoutSize() {
		// Masking leaves only the size bits, one of the SCREENLAYOUT_SIZE_ constants including
		// UNDEFINED.
		return (requireActivity().getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK);
	}

	@Override
	public void onStart() {
		Dialog dialog = getDialog();
		// The attributes are copied before super.onStart and written back after it, so the final
		// window keeps the chosen width and height whatever showing the dialog set; with both at 0
		// the window is left alone.
		if (dialog != null && (this.widthPx != 0 || this.heightPx != 0)) {
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.copyFrom(dialog.getWindow().getAttributes());
			if (this.widthPx != 0) {
				params.width = this.widthPx;
			}
			if (this.heightPx != 0) {
				params.height = this.heightPx;
			}
			super.onStart();
			dialog.getWindow().setAttributes(params);
		} else {
			super.onStart();
		}
	}

	@Override
	public void onCancel(@NonNull DialogInterface dialog) {
		// The host activity must implement DialogListener or this cast throws ClassCastException;
		// a missing requestCode reads as 0.
		DialogListener listener = (DialogListener) getActivity();
		int requestCode = getArgs().getInt("requestCode");
		if (listener != null) {
			listener.onDialogCancelled(requestCode);
		}
		super.onCancel(dialog);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = requireActivity();
		resources = activity.getResources();
		packageName = activity.getPackageName();
		themeColors = ThemeManager.INSTANCE.getCurrentTheme();
		// Same file name the default shared preferences use for this package.
		prefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences",
				Context.MODE_PRIVATE);

		Bundle bundle = getArgs();
		suppressImmersive = bundle.getBoolean("suppressImmersiveMode", false);
		// Subclasses must put style, theme and size as enum names; a missing or unknown name makes
		// valueOf throw here.
		WindowStyle style = WindowStyle.valueOf(bundle.getString("style"));
		DialogTheme theme = DialogTheme.valueOf(bundle.getString("theme"));
		DialogSize size = DialogSize.valueOf(bundle.getString("size"));

		switch (style) {
			// Default shares the NORMAL branch, so any unlisted style becomes STYLE_NORMAL.
			default:
			case NORMAL: {
				windowStyle = STYLE_NORMAL;
				break;
			}
			case NO_FRAME: {
				windowStyle = STYLE_NO_FRAME;
				break;
			}
			case NO_TITLE: {
				windowStyle = STYLE_NO_TITLE;
				break;
			}
			case NO_INPUT: {
				windowStyle = STYLE_NO_INPUT;
				break;
			}
		}

		int themeId = 0;
		int widthId = 0;
		int heightId = 0;
		// isEmphasised upgrades a plain DIALOG to the emphatic theme and marks the yes button for
		// red text, the same as DIALOG_EMPHATIC.
		boolean isEmphatic = bundle.getBoolean("isEmphasised");
		switch (theme) {
			case DIALOG: {
				if (isEmphatic) {
					setColourYesButton(true);
					themeId = R.style.EmphaticThemeDialog;
				} else {
					themeId = R.style.ThemeDialog;
				}
				break;
			}
			case DIALOG_EMPHATIC: {
				setColourYesButton(true);
				themeId = R.style.EmphaticThemeDialog;
				break;
			}
			case FULL_SCREEN: {
				themeId = R.style.ThemeFullScreen;
				break;
			}
			case FULL_IF_SMALL: {
				// SMALL and NORMAL layout sizes get the full-screen theme, larger ones a normal
				// dialog.
				if (isSmallScreen()) {
					themeId = R.style.ThemeFullScreen;
				} else {
					themeId = R.style.ThemeDialog;
				}
				break;
			}
			case PANEL: {
				themeId = android.R.style.Theme_Holo_Panel;
				break;
			}
		}

		// No size is set for full-screen dialogs; the V_ sizes set the width only
		if (themeId != R.style.ThemeFullScreen) {
			// A dimension id left at 0 keeps that side at 0, meaning no size is forced; V_MEDIUM,
			// for example, fixes the width and leaves the height to the theme.
			switch (size) {
				case DEFAULT:
					break;
				case SMALL:
					widthId = R.dimen.dialogWidthSmall;
					heightId = R.dimen.dialogHeightSmall;
					break;
				case V_SMALL:
					widthId = R.dimen.dialogWidthSmall;
					break;
				case MEDIUM:
					widthId = R.dimen.dialogWidthMedium;
					heightId = R.dimen.dialogHeightMedium;
					break;
				case V_MEDIUM:
					widthId = R.dimen.dialogWidthMedium;
					break;
				case HUGE:
					widthId = R.dimen.dialogWidthHuge;
					heightId = R.dimen.dialogHeightHuge;
					break;
				case V_HUGE:
					widthId = R.dimen.dialogWidthHuge;
					break;
				case LARGE:
					widthId = R.dimen.dialogWidthLarge;
					heightId = R.dimen.dialogHeightLarge;
					break;
				case V_LARGE:
					widthId = R.dimen.dialogWidthLarge;
					break;
			}
		}

		// setStyle has to run here, before onCreateDialog builds the dialog with this style and
		// theme.
		setStyle(windowStyle, themeId);
		// The pixel sizes are applied twice, in onCreateDialog and again in onStart.
		setSizeFromDimens(widthId, heightId);
		// Runs on every onCreate, so the activity is told again when the fragment is re-created.
		notifyListenerCreated();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// The cast holds because AppCompatDialogFragment builds an AppCompatDialog.
		AppCompatDialog dialog = (AppCompatDialog) super.onCreateDialog(savedInstanceState);

		Bundle arguments = getArgs();

		// Only normal dialogs keep a title bar
		switch (windowStyle) {
			case STYLE_NORMAL: {
				int title = arguments.getInt("title", 0);
				if (title != 0) {
					dialog.setTitle(title);
				}
				break;
			}
			// No break: NO_FRAME falls through so it also drops the title feature.
			case STYLE_NO_FRAME: {
				// Transparent window background
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
			case STYLE_NO_TITLE:
			case STYLE_NO_INPUT: {
				dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
				break;
			}
		}

		if (widthPx != 0 || heightPx != 0) {
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.copyFrom(dialog.getWindow().getAttributes());
			if (widthPx != 0) {
				params.width = widthPx;
			}
			if (heightPx != 0) {
				params.height = heightPx;
			}
			dialog.getWindow().setAttributes(params);
		}

		return dialog;
	}


	/**
	 * Sets up insets handling and immersive mode, then applies the theme colours
	 * to the dialog view.
	 */
	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ViewCompat.setOnApplyWindowInsetsListener(
				view,
				this::applyWindowInsets
		);

		applyImmersiveMode();

		// Colours apply only to a ViewGroup root; a layout without R.id.buttons is fine since
		// applyButtonColors returns on null.
		if (view instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) view;
			ThemeManager.Theme colors = themeColors;
			parent.setBackgroundColor(colors.background);
			tintTextColors(parent, colors.textColors);
			ViewGroup buttons = parent.findViewById(R.id.buttons);
			applyButtonColors(buttons, colors);
		}
	}

	// Applies immersive mode if enabled in preferences.
	private void applyImmersiveMode() {

		// When immersive is suppressed or switched off, no flags, listeners or bar settings are
		// touched.
		if (!isImmersiveEnabled()) {
			return;
		}

		// getDialog is null when the fragment is not shown as a dialog.
		final Dialog dialog = getDialog();
		if (dialog == null) {
			return;
		}

		Window window = dialog.getWindow();
		if (window == null) {
			return;
		}

		boolean isImmersive = prefs.getBoolean("immersive", true);


		// The window is not focusable until the dialog has been shown.
		window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		dialog.setOnShowListener(dlg -> {
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			dialog.setOnShowListener(null);
		});

		WindowInsetsControllerCompat controller =
				WindowCompat.getInsetsController(window, window.getDecorView());

		if (isImmersive) {
			setSystemBarsVisible(window, false);
			controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
			controller.hide(WindowInsetsCompat.Type.systemBars());
		} else {
			setSystemBarsVisible(window, true);
			controller.show(WindowInsetsCompat.Type.systemBars());
		}
	}

	/**
	 * Has no effect unless getView returns a ViewGroup.
	 */
	private void setSystemBarsVisible(@NonNull Window window, boolean visible) {
		View dialogView = getView();
		if (dialogView instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) dialogView;
			// Set whether the decor fits the system windows.
			WindowCompat.setDecorFitsSystemWindows(window, visible);
			// Request the view to re-apply window insets in its new context.
			viewGroup.requestApplyInsets();
			viewGroup.invalidate();
		}
	}

	/**
	 * The suppressImmersiveMode argument overrides the immersive preference, which defaults to
	 * true.
	 */
	private boolean isImmersiveEnabled() {
		if (suppressImmersive) {
			return false;
		}
		return prefs.getBoolean("immersive", true);
	}


	private void notifyListenerCreated() {
		// Inform the activity that the dialog was created
		DialogListener listener = (DialogListener) getActivity();
		int requestCode = getArgs().getInt("requestCode");
		if (listener != null) {
			listener.onDialogCreated(requestCode);
		}
	}

	/**
	 * Dimensions are rounded to whole pixels, e.g. 300.6px becomes 301; an id of 0 leaves that
	 * side at 0.
	 */
	private void setSizeFromDimens(int widthId, int heightId) {
		if (widthId != 0) {
			widthPx = Math.round(getResources().getDimension(widthId));
		}
		if (heightId != 0) {
			heightPx = Math.round(getResources().getDimension(heightId));
		}
	}

	/**
	 * TabLayout is tested before ViewGroup because it is a ViewGroup itself; its tabs get
	 * tabTextColors and it is not recursed into.
	 */
	private void tintTextColors(ViewGroup parent, ColorStateList tintList) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			// Recurse into nested ViewGroups
			if (child instanceof TabLayout) {
				TabLayout tabLayout = (TabLayout) child;
				tabLayout.setTabTextColors(themeColors.tabTextColors);
			} else if (child instanceof ViewGroup) {
				tintTextColors((ViewGroup) child, tintList);
			} else {
				// Tint compound buttons
				if (child instanceof CompoundButton) {
					CompoundButtonCompat.setButtonTintList((CompoundButton) child, tintList);
				}

				// Tint TextView (except No Theming views)
				if (child instanceof TextView) {
					TextView textView = (TextView) parent.getChildAt(i);
					// A TextView tagged "No Theming" in any case keeps its colour; the tag must be
					// a String or null for this cast.
					String tag = (String) textView.getTag();
					if (!"No Theming".equalsIgnoreCase(tag)) {
						((TextView) child).setTextColor(tintList);
					}
				}
			}
		}
	}

	private void applyButtonColors(ViewGroup parent, ThemeManager.Theme colours) {
		if (parent == null) {
			return;
		}

		// Only the direct child with id yes gets the accent colour, and only when
		// accentPositiveButton is set.
		boolean accentPositive = getArgs().getBoolean("accentPositiveButton");
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			if (child instanceof Button) {
				Button button = (Button) child;

				if (accentPositive && button.getId() == R.id.yes) {
					button.setTextColor(colours.accentButtonColor);
				} else {
					button.setTextColor(colours.buttonColor);
				}
			}
		}
	}

	/**
	 * Custom window style constants.
	 */
	public enum WindowStyle {
		/**
		 * Passed through the arguments by name, so renaming a constant makes valueOf fail in
		 * onCreate.
		 */
		NORMAL,
		NO_FRAME,
		NO_INPUT,
		NO_TITLE
	}

	/**
	 * Dialog themes.
	 */
	public enum DialogTheme {
		DIALOG,
		FULL_SCREEN,
		FULL_IF_SMALL,
		PANEL,
		DIALOG_EMPHATIC,
	}

	/**
	 * Pre-defined dialog sizes.
	 */
	public enum DialogSize {
		/**
		 * V_ sizes fix the width only, the others width and height, and DEFAULT neither.
		 */
		DEFAULT,
		SMALL,
		V_SMALL,
		MEDIUM,
		V_MEDIUM,
		LARGE,
		V_LARGE,
		HUGE,
		V_HUGE,
	}

	/**
	 * Callbacks to the host activity.
	 **/
	public interface DialogListener {
		/**
		 * Each callback receives the requestCode argument as id.
		 */
		void onDialogResult(int id, Bundle settings);

		void onDialogCancelled(int id);

		void onDialogSettingChanged(int id, Bundle settings);

		void onDialogCreated(int id);
	}

	/**
	 * Pads the dialog view by the window insets.
	 * <p>
	 * Immersive mode uses fewer inset types than non-immersive mode.
	 */
	protected WindowInsetsCompat applyWindowInsets(
			@NonNull View view,
			@NonNull WindowInsetsCompat insets
	) {

		int typeMask;

		// The mask follows isImmersiveEnabled rather than the raw preference, so
		// suppressImmersiveMode also changes the padding.
		if (isImmersiveEnabled()) {
			typeMask = WindowInsetsCompat.Type.displayCutout();
		} else {
			typeMask = WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.systemBars();
		}

		// Apply the padding with optional modifications to resolved left, right, top, and bottom insets
		Insets combinedInsets = insets.getInsets(typeMask);

		// Each side is the padding resolved by its InitialValue from the current padding plus
		// that side's inset.
		view.setPadding(
				((Integer) leftInsetAdjuster.get(view.getPaddingLeft())).intValue() + combinedInsets.left,
				((Integer) topInsetAdjuster.get(view.getPaddingTop())).intValue() + combinedInsets.top,
				((Integer) rightInsetAdjuster.get(view.getPaddingRight())).intValue() + combinedInsets.right,
				((Integer) bottomInsetAdjuster.get(view.getPaddingBottom())).intValue() + combinedInsets.bottom
		);

		return WindowInsetsCompat.CONSUMED;
	}

	public int getWindowStyle() {
		return windowStyle;
	}

	// Returns true if the current screen size is considered small.
	protected boolean isSmallScreen() {
		int size = getScreenLayoutSize();
		switch (size) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				return true;
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			default:
				return false;
		}
	}

	/**
	 * Takes effect only once arguments are set and before onCreate, where isEmphasised is read.
	 */
	public void setEmphasised(boolean emphasised) {
		getArgs().putBoolean("isEmphasised", emphasised);
	}

	/**
	 * Read by setupButtons to turn the yes button text red.
	 */
	public void setColourYesButton(boolean colourYesButton) {
		getArgs().putBoolean("colourYesBtn", colourYesButton);
	}

	/**
	 * Read once in onCreate, so later calls do not change an already created dialog.
	 */
	public void setSuppressImmersive(boolean suppressImmersiveMode) {
		getArgs().putBoolean("suppressImmersiveMode", suppressImmersiveMode);
	}

	/**
	 * Colours the button text red when requested.
	 *
	 * @param button button to colour, may be null
	 * @param colour set to true if this is a red button
	 */
	private void colourButtonText(Button button, boolean colour) {
		if (colour && button != null) {
			button.setTextColor(getResources().getColor(R.color.super_red, null));
		}
	}

	/**
	 * A textId of 0 or less hides the button and returns null, as does a missing view, so callers
	 * must allow null.
	 */
	protected Button setupButton(
			View parentView,
			@IdRes int viewId,
			@StringRes int textId,
			View.OnClickListener listener) {
		Button button = parentView.findViewById(viewId);

		if (button != null) {
			if (textId > 0) {
				button.setText(textId);
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(listener);
			} else {
				button.setVisibility(View.GONE);
				button = null;
			}
		}

		return button;
	}

	/**
	 * Only yes and no can be coloured red via colourYesBtn and colourNoBtn; the extra button never
	 * is.
	 */
	protected void setupButtons(View parentView, Bundle args, View.OnClickListener listener) {
		if (parentView == null || args == null) {
			return;
		}

		Button button = setupButton(parentView, R.id.yes, args.getInt("yesButton"), listener);
		colourButtonText(button, args.getBoolean("colourYesBtn"));

		button = setupButton(parentView, R.id.no, args.getInt("noButton"), listener);
		colourButtonText(button, args.getBoolean("colourNoBtn"));

		setupButton(parentView, R.id.extra, args.getInt("extraButton"), listener);
	}

	/**
	 * Never returns null; without arguments a fresh empty Bundle comes back, so reads give
	 * defaults and writes are not kept.
	 */
	protected Bundle getArgs() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			return bundle;
		}

		return new Bundle();
	}

}
