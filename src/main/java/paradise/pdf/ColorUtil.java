/*
 * Builds an ARGB int by keeping a color's low 24 bits and placing alpha on top.
 */
package paradise.pdf;

public final class ColorUtil {

    public static final int withAlpha(int color, int alpha) {
        return color & 16777215 | alpha << 24;
    }
}
