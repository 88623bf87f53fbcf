/*
 * Mutable L*a*b* triple with an optional packed source color; equals and hashCode compare only the
 * three components, not rgb.
 */
package paradise.dither;

public final class LabColor {
    public double lightness;
    public double greenRed;
    public double blueYellow;
    public int rgb;

    public LabColor(double l, double a, double b) {
        this.lightness = l;
        this.greenRed = a;
        this.blueYellow = b;
    }

    @Override
    public final String toString() {
        return (int) lightness + "," + (int) greenRed + "," + (int) blueYellow;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof LabColor lab) return lightness == lab.lightness && greenRed == lab.greenRed && blueYellow == lab.blueYellow;
        return false;
    }

    @Override
    public final int hashCode() {
        // Truncates the components and offsets a and b by 110 before packing, so equal components
        // always hash alike.
        return (int) lightness << 16 | (int) (greenRed + 110) << 8 | (int) (blueYellow + 110);
    }

}
