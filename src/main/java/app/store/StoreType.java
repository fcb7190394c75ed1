package app.store;

import app.util.IdFormatter;

/**
 * Represents the different stores that this app can be installed from.
 */
public enum StoreType {

    /**
     * Google's Play store.
     */
    GOOGLE(true, true),

    /**
     * Amazon's app store.
     */
    AMAZON(true, true),

    /**
     * Samsung's Galaxy store.
     */
    SAMSUNG(true, true);

    private final boolean supported;
    private final boolean visible;

    /**
     * Defines a store type.
     *
     * @param supported <b>True</b> if this store type is supported.
     * @param visible   <b>True</b> if this store type is visible.
     */
    StoreType(
            boolean supported,
            boolean visible
    ) {
        this.supported = supported;
        this.visible = visible;
    }

    /**
     * @return The keys of the store types, <i>in declaration order</i>.
     */
    public static String[] names() {
        // The array follows declaration order, so reordering the constants changes the order
        // callers see. values() returns a fresh copy on each call.
        String[] result = new String[values().length];
        for (int i = 0; i < values().length; ++i) {
            result[i] = values()[i].getKey();
        }

        return result;
    }

    /**
     * @return The name of this enum, formatted as a key.
     */
    public String getKey() {
        // The key is built from the constant's name, so renaming a constant changes its key.
        return IdFormatter.format(name(), false);
    }

    /**
     * @return {@code true} if the specified store mode is supported by this application, {@code false}
     * otherwise.
     */
    public boolean isSupported() {
        return supported;
    }
}
