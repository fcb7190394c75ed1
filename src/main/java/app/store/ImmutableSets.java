package app.store;

import java.util.Set;

public abstract class ImmutableSets {

    /**
     * Return an Immutable Set object using the source items.
     *
     * @param item1 value 1 used in {@code Set}
     * @param item2 value 2 used in {@code Set}
     * @param item3 value 3 used in {@code Set}
     * @param item4 value 4 used in {@code Set}
     * @param item5 value 5 used in {@code Set}
     * @param item6 value 6 used in {@code Set}
     * @param <E>   Set data type
     * @return New Immutable Set
     */
    public static <E> Set<E> of(
            E item1,
            E item2,
            E item3,
            E item4,
            E item5,
            E item6
    ) {
        // Same rules as ImmutableSetBuilder.fromArray: a null item throws NullPointerException,
        // and two equal items throw IllegalArgumentException.
        return ImmutableSetBuilder.fromArray(item1, item2, item3, item4, item5, item6);
    }
}
