/*
 * Converts a packed RGB color to hue, saturation and value floats, each between 0 and 1 with hue
 * below 1; the top byte is ignored.
 */
package paradise.dither;

public final class Hsv {
    private final float hue;
    private final float saturation;
    private final float value;

    private Hsv(int r, int g, int b) {
        int max = Math.max(r, g);
        if (b > max) max = b;
        int min = Math.min(r, g);
        if (b < min) min = b;
        float v = max / 255.0f;
        // Black and greys give saturation 0 and hue 0, which also keeps the hue divisions from
        // dividing by zero.
        float s = max != 0 ? (max - min) / (float) max : 0.0f;
        float h;
        if (s == 0) {
            h = 0.0f;
        } else {
            float rc = (max - r) / (float) (max - min);
            float gc = (max - g) / (float) (max - min);
            float bc = (max - b) / (float) (max - min);
            // Hue is counted in sixths of a turn from the largest channel: pure green gives 2 + 1
            // − 1 = 2, so 2/6 ≈ 0.333.
            h = r == max ? (bc - gc) : (g == max ? 2.0f + rc - bc : 4.0f + gc - rc);
            h = h / 6.0f;
            if (h < 0) h++;
        }
        this.hue = h;
        this.saturation = s;
        this.value = v;
    }

    public final float getHue() {
        return hue;
    }

    public final float getSaturation() {
        return saturation;
    }

    public final float getValue() {
        return value;
    }

    public Hsv(int rgb) {
        this(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
    }
}
