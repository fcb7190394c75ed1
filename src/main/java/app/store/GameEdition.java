/*
 * Describes each game edition by its root edition, a premium flag, an offline flag and a
 * Christmas-theme flag, and derives family checks from that root. Root editions are their own
 * parent, so getParent and getParentName never give null. Every family test compares the parent
 * field against SHISEN_SHO, MAHJONG_PRO or the Genius pair.
 */
package app.store;

import app.util.IdFormatter;

/**
 * An edition of the game.
 */
public enum GameEdition {

    /**
     * Arguments are parent, premium, offline and xmasTheme, and a null parent makes the edition
     * its own root.
     */
    SHISEN_SHO(null, true, false, true),
    MAHJONG_GENIUS(null, true, true, true),
    /**
     * Pocket editions name their full edition as parent, and they are the only ones passing false
     * for premium.
     */
    POCKET_GENIUS(MAHJONG_GENIUS, false, true, false),
    POCKET_SHISEN(SHISEN_SHO, false, false, true),
    MAHJONG_OLYMPICS(null, true, false, true),
    POCKET_OLYMPICS(MAHJONG_OLYMPICS, false, false, true),

    // Pro-based games
    MAHJONG_PRO(null, true, true, true) {},
    POCKET_PRO(MAHJONG_PRO, false, true, true);

    private final GameEdition parent;
    private final boolean premium;
    private final boolean offline;
    private boolean xmasTheme = false;

    GameEdition(
            GameEdition parent,
            boolean premium,
            boolean offline,
            boolean xmasTheme
    ) {
        // Because a root points at itself, SHISEN_SHO counts as based on Shisen, so
        // isNotBasedOnShisen is false for both SHISEN_SHO and POCKET_SHISEN.
        this.parent = (parent == null) ? this : parent;
        this.premium = premium;
        this.offline = offline;
        this.xmasTheme = xmasTheme;
    }

    public String getDisplayName() {
        return IdFormatter.format(name(), true);
    }

    public GameEdition getParent() {
        return parent;
    }

    public String getParentName() {
        return parent.name();
    }

    public boolean isNotBasedOnShisen() {
        return parent != GameEdition.SHISEN_SHO;
    }

    /**
     * True for SHISEN_SHO, POCKET_SHISEN, MAHJONG_PRO and POCKET_PRO.
     */
    public boolean isBasedOnShisenOrPro() {
        return (parent == GameEdition.SHISEN_SHO || parent == GameEdition.MAHJONG_PRO);
    }

    public boolean matchesBoardGroup(String group) {
        // Every Pro-based edition matches any group without reading it. Others compare
        // case-insensitively, and both Genius editions also match the Olympics name.
        return parent == GameEdition.MAHJONG_PRO
                || group.equalsIgnoreCase(parent.name())
                || (this == GameEdition.MAHJONG_GENIUS
                && group.equalsIgnoreCase(GameEdition.MAHJONG_OLYMPICS.name()))
                || (this == GameEdition.POCKET_GENIUS
                && group.equalsIgnoreCase(GameEdition.MAHJONG_OLYMPICS.name()));
    }

    public boolean isPremium() {
        return premium;
    }

    public boolean isBasedOnPro() {
        return parent == GameEdition.MAHJONG_PRO;
    }

    public boolean isOfflineCapable() {
        return offline;
    }

    /**
     * @return true for editions that offer the Christmas theme (the last constructor flag)
     */
    public boolean hasXmasTheme() {
        return xmasTheme;
    }
}
