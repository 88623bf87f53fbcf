package paradise.pattern3;

import paradise.math.RoundingUtil;

public final class Scaler
{
    public static final int toScaledInt(double value) {
        double copy = value;
        // The input is doubled before rounding, so the result counts halves of the input.
        return RoundingUtil.round(value * (double)2);
    }
}
