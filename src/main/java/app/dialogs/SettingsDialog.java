/*
 * Shows the game's settings as a dialog of checkboxes, each bound to a boolean key in the
 * preferences loaded in onCreate. onCreateView reads the stored values into the boxes, and onClick
 * writes each change straight back, so there is no separate save step. The OK button only reports
 * a "yes" result to the host activity and dismisses the dialog. Toggling music also notifies the
 * host through onDialogSettingChanged, and the Christmas box decides whether the music and
 * mics_in_turn views are enabled. onItemSelected stores a string choice from any adapter view that
 * carries key and entries tags.
 */
package app.dialogs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridLayout;

import androidx.core.widget.CompoundButtonCompat;

import app.store.GameEdition;
import app.store.PreferenceDefaults;

import com.syvorio.mahjong.AppConfig;
import com.syvorio.mahjong.R;
import com.syvorio.mahjong.ThemeManager;

/**
 * Settings dialog.
 */
public final class SettingsDialog extends StyledDialogFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * Set in onCreate. Every read and write below goes through it, so views must not be bound
	 * before onCreate has run.
	 */
	SharedPreferences settingsPrefs;
	private ViewGroup rootView;

	/**
	 * Requires rootView to be inflated already. The box shows the stored value, or defaultValue
	 * when the key is absent, and its tick is tinted with the current theme's text colours.
	 */
	private void setupCheckBox(int id, String key, boolean defaultValue) {
		CheckBox checkbox = rootView.findViewById(id);
		checkbox.setOnClickListener(this);
		checkbox.setChecked(settingsPrefs.getBoolean(key, defaultValue));
		CompoundButtonCompat.setButtonTintList(checkbox, ThemeManager.INSTANCE.getCurrentTheme().textColors);
	}

	public static SettingsDialog newInstance(int dialogId) {
		return create(dialogId, WindowStyle.NO_TITLE, DialogTheme.DIALOG, DialogSize.DEFAULT);
	}

	/**
	 * The enum names are stored as strings because StyledDialogFragment.onCreate parses style,
	 * theme and size back with valueOf, so all three keys must be present.
	 */
	static SettingsDialog create(int dialogId, WindowStyle style, DialogTheme theme, DialogSize size) {
		SettingsDialog frag = new SettingsDialog();
		Bundle args = new Bundle();
		args.putInt("requestCode", dialogId);
		args.putString("style", style.name());
		args.putString("theme", theme.name());
		args.putString("size", size.name());
		frag.setArguments(args);
		return frag;
	}

	private void saveBoolean(String name, boolean value) {
		settingsPrefs.edit().putBoolean(name, value).apply();
	}

	/**
	 * Music and mics_in_turn are enabled only while xmas_theme is true; the key reads as false
	 * when it has never been saved.
	 */
	private void updateXmasButtons() {
		boolean useChristmas = settingsPrefs.getBoolean("xmas_theme", false);
		rootView.findViewById(R.id.music).setEnabled(useChristmas);
		rootView.findViewById(R.id.mics_in_turn).setEnabled(useChristmas);
	}

	//-- Overrides -------------------------------------------------------------------------------

	//--------------------------------------------------------------------------------------------
	// View.OnClickListener methods
	//--------------------------------------------------------------------------------------------

    @Override
	public void onClick(View view) {
		// The host activity must implement DialogListener or this cast throws. A detached fragment
		// gives null, and then the callbacks are skipped.
		DialogListener listener = (DialogListener) getActivity();
		int requestCode = getArgs().getInt("requestCode");
		int viewId = view.getId();
		if (viewId == R.id.ok) {
			if (listener != null) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("yes", true);
				listener.onDialogResult(requestCode, bundle);
			}
			dismiss();
		} else if (viewId == R.id.music) {
			boolean musicRequired = ((CheckBox) view).isChecked();
			saveBoolean("music_required", musicRequired);
			// Inform the activity
			if (listener != null) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("musicState", musicRequired);
				listener.onDialogSettingChanged(requestCode, bundle);
			}
		} else if (viewId == R.id.sound) {
			saveBoolean("sound_required", ((CheckBox) view).isChecked());
		} else if (viewId == R.id.immersive) {
			saveBoolean("immersive", ((CheckBox) view).isChecked());
		} else if (viewId == R.id.training) {
			saveBoolean("training_mode", ((CheckBox) view).isChecked());
		} else if (viewId == R.id.auto_scale) {
			saveBoolean("auto_scale", ((CheckBox) view).isChecked());
		} else if (viewId == R.id.christmas) {
			// Saved before updateXmasButtons, which reads the value back from the preferences.
			// apply updates the in-memory copy at once, so the new state is already visible there.
			saveBoolean("xmas_theme", ((CheckBox) view).isChecked());
			updateXmasButtons();
		}
	}

	//--------------------------------------------------------------------------------------------
	// AppCompatDialogFragment methods
	//--------------------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settingsPrefs = PreferenceDefaults.getPreferences(getActivity());
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup root, Bundle state) {
		rootView = (ViewGroup) inflater.inflate(R.layout.dialog_settings, root, false);
		rootView.findViewById(R.id.ok).setOnClickListener(this);
		// Every setting defaults to true except xmas_theme, whose false default matches the one
		// used in updateXmasButtons.
		setupCheckBox(R.id.music, "music_required", true);
		setupCheckBox(R.id.sound, "sound_required", true);
		setupCheckBox(R.id.immersive, "immersive", true);
		setupCheckBox(R.id.training, "training_mode", true);
		setupCheckBox(R.id.auto_scale, "auto_scale", true);
		setupCheckBox(R.id.christmas, "xmas_theme", false);
		updateXmasButtons();

		// Hide the training row for Shisen-Sho
		if (AppConfig.edition == GameEdition.SHISEN_SHO) {
			// Shrink GridLayout height
			GridLayout layoutGrid = rootView.findViewById(R.id.main_grid_layout);
			// Drops one row so the grid does not keep an empty row for the hidden training label
			// and checkbox.
			layoutGrid.setRowCount(layoutGrid.getRowCount() - 1);

			rootView.findViewById(R.id.training_label).setVisibility(View.GONE);
			rootView.findViewById(R.id.training).setVisibility(View.GONE);
		}
		return rootView;
	}

	//--------------------------------------------------------------------------------------------
	// OnItemSelectedListener methods
	//--------------------------------------------------------------------------------------------

	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id) {
		String key = (String) parent.getTag(R.id.key);
		String[] entries = (String[]) parent.getTag(R.id.entries);

		// Views lacking either tag are ignored, and so are positions outside the array. Example:
		// with three entries, position 3 returns without writing anything.
		if (key == null || entries == null || position >= entries.length) {
			return;
		}

		SharedPreferences.Editor editor = settingsPrefs.edit();
		editor.putString(key, entries[position]);
		editor.apply();
	}

	@Override
	public void onNothingSelected(AdapterView parent) {
		;
	}

}
