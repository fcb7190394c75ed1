/*
 * Holds a single fixed colour theme as an enum singleton. INSTANCE builds one Theme when the enum
 * class loads, and getCurrentTheme hands out that same object every time. Theme's colours are
 * public final fields set inline. Nested holders group the title bar and list colours, and a
 * helper builds the two-state colour lists.
 */
package com.syvorio.mahjong;

import android.content.res.ColorStateList;

/**
 * The app's one colour theme, read by the screens and dialogs. Its colours are those of
 * res/values/colors.xml.
 */
public enum ThemeManager {
    INSTANCE;

    private final Theme current = new Theme();

    public Theme getCurrentTheme() {
        return current;
    }

    public static final class Theme {
        public final String name = "default";
        public final TitleBarColours titleBar = new TitleBarColours(0xFF2E7D5B, 0xFFFFFFFF);
        public final ListColours listColours = new ListColours(0xFFFFFFFF);

        public final int background = 0xFF23313A;
        public final int textColor = 0xFFFFFFFF;
        /**
         * The first colour is used when the view is enabled, the second when it is disabled.
         */
        public final ColorStateList textColors = enabledColours(0xFFFFFFFF, 0xFF9E9E9E);
        /**
         * This is the same ColorStateList instance as textColors, not a copy.
         */
        public final ColorStateList tabTextColors = textColors;
        public final ColorStateList checkTint = enabledColours(0xFFFFC107, 0xFF9E9E9E);
        public final int accentButtonColor = 0xFFFFC107;
        public final int buttonColor = 0xFFFFFFFF;
        public final int cardBackground = 0xFF23313A;
        public final int cardBorder = 0xFFFFC107;
        public final int cardText = 0xFFFFFFFF;

        private static ColorStateList enabledColours(int enabled, int disabled) {
            // State sets are tried in order and the first match wins, so the disabled set must
            // come first. The empty set matches any state and supplies the enabled colour.
            return new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}},
                    new int[]{disabled, enabled});
        }

        public static final class TitleBarColours {
            public final int background;
            public final int foreground;

            TitleBarColours(int background, int foreground) {
                this.background = background;
                this.foreground = foreground;
            }
        }

        public static final class ListColours {
            public final int text;

            ListColours(int text) {
                this.text = text;
            }
        }
    }
}
