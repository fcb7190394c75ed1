package app.res;

/**
 * Generated resource identifiers.
 */
public abstract class ResIds {

    /**
     * Resource id.
     */
    public static final int themeStyle = 2131821757;
}
