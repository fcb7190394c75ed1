package app.util;

/**
 * Where a popup opens beside its anchor.
 */
public enum Alignment {
    /** Below the anchor where it fits, above it otherwise. */
    AUTO
}
