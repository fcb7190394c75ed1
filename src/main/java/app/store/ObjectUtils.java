package app.store;

import java.util.Objects;

public abstract class ObjectUtils {

    /**
     * Returns obj when it is non-null, otherwise defaultObj. Throws NullPointerException
     * with message "defaultObj" when both are null.
     */
    public static <T> T firstNonNull(T obj, T defaultObj) {
        if (obj != null) return obj;
        else return Objects.requireNonNull(defaultObj, "defaultObj");
    }
}
