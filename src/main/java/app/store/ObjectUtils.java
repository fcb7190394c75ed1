package app.store;

import java.util.Objects;

public abstract class ObjectUtils {

    /**
     * Returns o when it is non-null, otherwise o2. Throws NullPointerException with message
     * "defaultObj" when both are null.
     */
    public static <T> T firstNonNull(T o, T o2) {
        if (o != null) return o;
        else return Objects.requireNonNull(o2, "defaultObj");
    }
}
