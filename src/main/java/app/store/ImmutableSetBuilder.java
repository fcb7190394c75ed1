package app.store;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public abstract class ImmutableSetBuilder {

    /**
     * Return an Immutable Set object using the source items.
     *
     * @param entries values used in {@code Set}, none of them null or duplicate
     * @param <E>   Set data type
     * @return New Immutable Set
     */
    public static <E> Set<E> fromArray(E... entries) {
        Set<E> set = new HashSet<>(entries.length);
        for (E entry : entries) {
            // requireNonNull rejects null before it reaches the set. A false from add means an
            // equal entry is already present.
            if (!set.add(Objects.requireNonNull(entry))) {
                throw new IllegalArgumentException("duplicate element: " + entry);
            }
        }

        // The view throws UnsupportedOperationException on changes, and iteration follows HashSet
        // order, not argument order.
        return Collections.unmodifiableSet(set);
    }
}
