/*
 * Reads and replaces single 8-bit channels of a packed ARGB int; red is 0, green 1, blue 2.
 */
package paradise.dither;

public final class RgbChannels {
    /**
     * value is not masked, so it must be 0–255 or it spills into other bytes; other channel
     * numbers return argb unchanged.
     */
    public static final int withChannel(int argb, int channel, int value) {
        return switch (channel) {
            case 0 -> value << 16 | argb & 0xFF00FFFF;
            case 1 -> value << 8 | argb & 0xFFFF00FF;
            case 2 -> value | argb & 0xFFFFFF00;
            default -> argb;
        };
    }

    /**
     * Channel numbers other than 0–2 return the whole packed int.
     */
    public static final int getChannel(int argb, int channel) {
        return switch (channel) {
            case 0 -> argb >> 16 & 0xFF;
            case 1 -> argb >> 8 & 0xFF;
            case 2 -> argb & 0xFF;
            default -> argb;
        };
    }

    public static final int red(int argb) {
        return argb >> 16 & 0xFF;
    }

    public static final int green(int argb) {
        return argb >> 8 & 0xFF;
    }

    public static final int blue(int argb) {
        return argb & 0xFF;
    }

    public static final int alpha(int argb) {
        // The unsigned shift keeps alpha in 0–255 when the top bit is set.
        return argb >>> 24;
    }
}
