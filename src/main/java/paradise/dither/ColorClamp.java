/*
 * Casts the double to int, truncating toward zero, then calls MathUtil.clamp with bounds 0 and
 * 255.
 */
package paradise.dither;

import paradise.util.MathUtil;

public final class ColorClamp {
    public static final int clampChannel(double value) {
        return MathUtil.clamp((int) value, 0, 255);
    }
}
