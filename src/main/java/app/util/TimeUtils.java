/*
 * Converts seconds to milliseconds, and measures elapsed seconds against the wall clock.
 */
package app.util;

/**
 * Time conversions.
 */
public abstract class TimeUtils {

    /**
     * @return the duration of the given seconds in milliseconds
     */
    public static long durationMillis(long seconds) {
        return seconds * 1000L;
    }

    /**
     * @return n seconds in milliseconds
     */
    public static long seconds(long n) {
        return durationMillis(n);
    }

    /**
     * @return the seconds since the given System.currentTimeMillis() time, negative for a time
     * still to come
     */
    public static float elapsedSince(long millis) {
        // Float division keeps the fraction, so a time 1500 ms ago gives 1.5. A change of the
        // system clock shifts the result.
        return (System.currentTimeMillis() - millis) / 1000f;
    }
}
