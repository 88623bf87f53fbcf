package paradise.util;

public final class MathUtil {
    /** Limits value to min..max. */
    public static int clamp(int value, int min, int max) {
        // When min exceeds max, the result is min.
        return Math.max(min, Math.min(max, value));
    }
}
