/*
 * Caches the first non-null candidate passed to get. A null candidate leaves it unset, so a later
 * call can still fill it.
 */
package app.util;

/**
 * Keeps the first value it is given and returns it from then on.
 */
public final class InitialValue {
    private Object value;

    public Object get(Object candidate) {
        if (value == null) value = candidate;
        return value;
    }
}
