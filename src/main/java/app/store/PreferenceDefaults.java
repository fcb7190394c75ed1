package app.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvorio.mahjong.AppConfig;
import com.syvorio.mahjong.GameVariant;

import java.util.Map;
import java.util.Set;

/**
 * Utility for performing default settings assignments in the {@link SharedPreferences}.
 */
public abstract class PreferenceDefaults {

    /**
     * Default game type depends on the app edition.
     */
    private static final String defaultGameType = (AppConfig.edition.getParent() == GameEdition.MAHJONG_PRO) ?
            GameVariant.MAHJONG_GENIUS.name() : AppConfig.edition.getParentName();

    /**
     * Default values of the settings.
     */
    private static final Map defaults = Map.ofEntries(new Map.Entry[] {
            Map.entry("installMarket", "google"),
            Map.entry("firstUsed", System.currentTimeMillis()),
            Map.entry("xmas_theme", false),
            Map.entry("game_mode", "STANDARD"),
            Map.entry("game_type", defaultGameType),
            Map.entry("auto_scale", true),
            Map.entry("background", "RANDOM"),
            Map.entry("sound_required", true),
            Map.entry("music_required", true),
            Map.entry("immersive", true),
            Map.entry("training_mode", true)
    });

    /**
     * @param context The context to get the shared preferences from.
     * @return The market which this app was installed from, defaulting to the store of the
     * app configuration.
     */
    public static String getInstallMarket(Context context) {
        // This fallback applies only until applyDefaults has stored "installMarket", which sets it
        // to "google".
        return getPreferences(context).getString("installMarket", AppConfig.market.getKey());
    }

    /**
     * Return the Shared Preferences named after the App's Package
     *
     * @param context Application's Context
     * @return The Shared Preferences object
     */
    public static SharedPreferences getPreferences(Context context) {
        // This is the same name PreferenceManager uses for the default shared preferences.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Install the default values for the settings, if not set.
     *
     * @param source The shared preferences to back these settings.
     */
    public static void applyDefaults(SharedPreferences source) {
        // The editor is created only for the first missing key, so nothing is written when every
        // default is already present.
        SharedPreferences.Editor editor = null;
        for (Object key : defaults.keySet()) {
            // Already present, skip.
            if (source.contains((String) key)) {
                continue;
            }
            if (editor == null) {
                editor = source.edit();
            }

            // firstUsed is a Long taken once when the class loads, so the stored time is that
            // moment, not the time of this call. Values of types other than the four below are
            // skipped without notice.
            Object value = defaults.get(key);
            if (value instanceof String) {
                editor.putString((String) key, (String) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean((String) key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt((String) key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong((String) key, (Long) value);
            }
        }
        if (editor != null) {
            editor.apply();
        }
    }
}
