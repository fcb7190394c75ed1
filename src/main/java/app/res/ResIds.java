package app.res;

/**
 * Generated resource identifiers.
 */
public abstract class ResIds {

    /**
     * Resource id.
     */
    public static final int themeStyle = com.syvorio.mahjong.R.style.AppTheme;
}
