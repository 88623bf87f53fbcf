/*
 * Converts a double to an int by doubling it and rounding.
 */
package paradise.pattern3;

import kotlin.math.MathKt;

public final class Scaler
{
    public static final int toScaledInt(double value) {
        // Halves round upward, so 1.25 doubles to 2.5 and gives 3.
        return MathKt.roundToInt(value * 2);
    }
}
