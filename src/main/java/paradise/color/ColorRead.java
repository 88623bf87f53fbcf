/*
 * Immutable value holding one color reading: a packed rgb int, a code, a date, an illumination
 * name and three double coordinates. Equality and hashing cover all seven fields.
 */
package paradise.color;

import java.util.Date;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ColorRead {
    private final int rgb;
    @NotNull
    private final String code;
    @NotNull
    private final Date date;
    @NotNull
    private final String illumination;
    private final double lightness;
    private final double labA;
    private final double labB;

    public ColorRead(int rgb, @NotNull String code, @NotNull Date date, @NotNull String illumination, double lightness, double labA, double labB) {
        super();
        // The three reference fields are rejected with a NullPointerException carrying an empty
        // message, so hashCode can call their hashCode directly.
        Objects.requireNonNull(code, "");
        Objects.requireNonNull(date, "");
        Objects.requireNonNull(illumination, "");
        this.rgb = rgb;
        this.code = code;
        this.date = date;
        this.illumination = illumination;
        this.lightness = lightness;
        this.labA = labA;
        this.labB = labB;
    }

    public final int rgb() {
        return rgb;
    }

    @NotNull
    public final String code() {
        return code;
    }

    @NotNull
    public final Date date() {
        return date;
    }

    public final double lightness() {
        return lightness;
    }

    public final double labA() {
        return labA;
    }

    public final double labB() {
        return labB;
    }

    @NotNull
    @Override
    public final String toString() {
        // The three double coordinates are printed under the short labels l, a and b.
        return "ColorRead(" + "rgb=" + rgb + ", code=" + this.code + ", date=" + this.date + ", illumination=" + this.illumination + ", l=" + this.lightness + ", a=" + this.labA + ", b=" + this.labB + ')';
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier combination over the same seven fields that equals compares, so
        // equal objects get equal hashes; Double.hashCode hashes the raw bits of each double.
        var result = Integer.hashCode(rgb);
        result = result * 31 + code.hashCode();
        result = result * 31 + date.hashCode();
        result = result * 31 + illumination.hashCode();
        result = result * 31 + Double.hashCode(lightness);
        result = result * 31 + Double.hashCode(labA);
        result = result * 31 + Double.hashCode(labB);
        return result;
    }

    @Override
    public final boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ColorRead)) {
            return false;
        }
        var that = (ColorRead) other;
        if (rgb != that.rgb) {
            return false;
        }
        if (!Objects.equals(code, that.code)) {
            return false;
        }
        if (!Objects.equals(date, that.date)) {
            return false;
        }
        if (!Objects.equals(illumination, that.illumination)) {
            return false;
        }
        // Double.compare rather than == makes NaN equal to NaN and tells 0.0 from -0.0, matching
        // the bit-based Double.hashCode used in hashCode.
        if (Double.compare(lightness, that.lightness) != 0) {
            return false;
        }
        if (Double.compare(labA, that.labA) != 0) {
            return false;
        }
        return Double.compare(labB, that.labB) == 0;
    }
}
