/*
 * Immutable pair of a palette index and its distance; only the index has a getter.
 */
package paradise.dither;

public final class NearestResult {
    private final int bestIndex;
    private final double distance;

    public NearestResult(int bestIndex, double distance) {
        this.bestIndex = bestIndex;
        this.distance = distance;
    }

    public final int getBestIndex() {
        return this.bestIndex;
    }

    @Override
    public final String toString() {
        return "NearestResult(bestIndex=" + this.bestIndex + ", distance=" + this.distance + ")";
    }

    @Override
    public final int hashCode() {
        int result = Integer.hashCode(this.bestIndex);
        // Combines the index and distance hashes with multiplier 31.
        return result * 31 + Double.hashCode(this.distance);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof NearestResult)) {
            return false;
        } else {
            if (this.bestIndex != ((NearestResult) other).bestIndex) {
                return false;
            } else if (Double.compare(this.distance, ((NearestResult) other).distance) != 0) {
                return false;
            } else {
                return true;
            }
        }
    }
}
