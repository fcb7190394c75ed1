package app.store;

import android.content.SharedPreferences;

/**
 * A flag stored in the {@link SharedPreferences} that switches parts of the app. Each flag has a
 * list of options, the first of which is the default.
 */
public enum FeatureFlag {

    FB_LOGIN("fbLogin", "true|false"),
    FB_SHARE("fbShare", "photo|story|squareStory|false"),
    ANIMATE_TRANSITION("animateTransition", "true|false|native"),
    ;

    /**
     * The key name for the preference.
     */
    private final String key;
    /**
     * The options for the value.
     */
    private final String[] options;

    FeatureFlag(String key, String options) {
        this.key = key;
        // The bar is escaped because split takes a regex, where a bare "|" matches the empty
        // string.
        this.options = options.split("\\|");
    }

    /**
     * @return The key, which is used as the name in the {@link SharedPreferences}.
     */
    public String getKey() {
        return key;
    }

    /**
     * @return The options of the flag. The first option in the list is the default, which is used
     * when the flag has not been set.
     */
    public String[] getOptions() {
        return options;
    }

    /**
     * Checks if this flag is set to a value other than "false".
     *
     * @param source The shared preferences which hold the flag.
     */
    public boolean isEnabled(SharedPreferences source) {
        // An unset flag takes options[0]. Only the exact lower-case "false" disables the flag, and
        // a stored value outside the options still counts as enabled.
        return !source.getString(key, options[0]).equals("false");
    }

    public boolean matchesValue(SharedPreferences source, String needle) {
        // This is a case-sensitive exact match, and an unset flag compares options[0].
        return source.getString(key, options[0]).equals(needle);
    }
}
