/*
 * Defines the three game variants, each bundling a label and the resource ids of its title,
 * default board and menus. Each constant's enum name prefixes the preference key for the last
 * board played and names a private SharedPreferences file per variant and game mode, so renaming a
 * constant leaves its stored data behind.
 */
package com.syvorio.mahjong;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import app.board.Board;
import app.store.PreferenceDefaults;

public enum GameVariant {
    /**
     * Arguments run title, label, default-board string, timers menu, game menu, layouts menu. The
     * Olympics variant differs from the others only in its own timers and game menus.
     */
    MAHJONG_GENIUS(R.string.title_genius, "Genius", R.string.default_board_genius, R.menu.timers_menu, R.menu.game_menu, R.menu.layouts_menu),
    MAHJONG_OLYMPICS(R.string.title_olympics, "Sports", R.string.default_board_olympics, R.menu.timers_menu_olympics, R.menu.game_menu_olympics, R.menu.layouts_menu),
    SHISEN_SHO(R.string.title_shisen, "ShisenSho", R.string.default_board_shisen, R.menu.timers_menu, R.menu.game_menu, R.menu.layouts_menu);

    private final String label;
    private final int lastPlayedDefaultResId;
    private final int layoutResId;
    private final int menuResId;
    private final int titleResId;
    private final int timersMenuResId;

    /**
     * The parameter order differs from the field order above, so each argument is matched by name,
     * not by position.
     */
    GameVariant(int titleResId, String label, int lastPlayedDefaultResId, int timersMenuResId, int gameMenuResId, int layoutResId) {
        this.titleResId = titleResId;
        this.label = label;
        this.lastPlayedDefaultResId = lastPlayedDefaultResId;
        this.timersMenuResId = timersMenuResId;
        this.menuResId = gameMenuResId;
        this.layoutResId = layoutResId;
    }

    public String getTitle(Activity activity) {
        return (String) activity.getResources().getText(this.titleResId);
    }

    public int getMenuResId() {
        return this.menuResId;
    }

    public int getLayoutResId() {
        return this.layoutResId;
    }

    public int getTimersMenuResId() {
        return this.timersMenuResId;
    }

    // Falls back to the default board when the stored one is not known.
    public String getLastPlayed(Activity activity) {
        // The key is the constant name plus "_LAST_PLAYED", for example
        // MAHJONG_OLYMPICS_LAST_PLAYED. The default string applies here only when no value has
        // been stored; a stored name that Board.hasBoard rejects is handled below.
        String value = PreferenceDefaults.getPreferences(activity).getString(name() + "_LAST_PLAYED", activity.getResources().getString(this.lastPlayedDefaultResId));
        if (Board.hasBoard(value)) {
            return value;
        }
        return activity.getResources().getString(this.lastPlayedDefaultResId);
    }

    public void setLastPlayed(Activity activity, String value) {
        // The name is not checked against Board here, so a bad name is caught only by the fallback
        // in getLastPlayed. apply queues the write in the background and does not block.
        PreferenceDefaults.getPreferences(activity).edit().putString(name() + "_LAST_PLAYED", value).apply();
    }

    public SharedPreferences getSavedStatePreferences(Context context, ActivityMahjong.GameMode gameMode) {
        // Each variant and mode pair gets its own private file, named like SHISEN_SHO_<mode
        // name>_SAVED_STATE, so saves of different variants or modes never overwrite each other.
        return context.getSharedPreferences(name() + "_" + gameMode.name() + "_SAVED_STATE", Context.MODE_PRIVATE);
    }
}
