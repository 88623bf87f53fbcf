/*
 * Finds the palette entry closest to a color, using a DistanceCalculator built once from the given
 * settings. Both searches scan the palette in order, keep the first entry with the strictly
 * smallest distance, stop early on an exact match, and return index 0 for a fully transparent
 * color.
 */
package paradise.dither;

public final class ColorIndex {
    private final int[] palette;
    private final DistanceSettings metric;
    private final DistanceCalculator distanceCache;

    public ColorIndex(int[] palette, DistanceSettings metric) {
        this.palette = palette;
        this.metric = metric;
        this.distanceCache = new DistanceCalculator(this.metric);
    }

    /**
     * Ignore values are compared with palette colors, not indices; if every entry is ignored or
     * the palette is empty, the result is index 0 with distance Double.MAX_VALUE.
     */
    public final NearestResult nearestResult(int rgb, int... ignore) {
        if (RgbChannels.alpha(rgb) == 0) return new NearestResult(0, 0.0);
        double min = Double.MAX_VALUE;
        int cl = 0;
        for (int i = 0, len = this.palette.length; i < len; i++) {
            int[] t = ignore;
            boolean ignored = false;
            for (int j = 0, u = ignore.length; j < u; j++) {
                int k = t[j];
                if (k == this.palette[i]) {
                    ignored = true;
                    break;
                }
            }
            if (ignored) {
                continue;
            }
            double d = this.distanceCache.distance(rgb, this.palette[i], min);
            if (d < min) {
                min = d;
                cl = i;
            }
            if (min == 0.0) {
                break;
            }
        }
        return new NearestResult(cl, min);
    }

    /**
     * Same scan as nearestResult without exclusions, returning only the index.
     */
    public final int nearestIndex(int rgb) {
        if (RgbChannels.alpha(rgb) == 0) return 0;
        double min = Double.MAX_VALUE;
        int cl = 0;
        for (int i = 0, len = this.palette.length; i < len; i++) {
            double d = this.distanceCache.distance(rgb, this.palette[i], min);
            if (d < min) {
                min = d;
                cl = i;
            }
            if (min == 0.0) {
                break;
            }
        }
        return cl;
    }
}
