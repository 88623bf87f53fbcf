/*
 * Measures how different two packed RGB colors look by converting each to CIE L*a*b* and applying
 * one of three CIE formulas: straight Euclidean distance (1976), the weighted 1994 form, or the
 * 2000 form with its rotation term. Every conversion goes through rgbToLab, which receives only
 * the low 24 bits of each int as three channels. Only deltaE2000 reuses conversions, through a
 * concurrent map shared by all callers and keyed by the full packed int. toLab exposes the
 * conversion and records the input int on the result.
 */
package paradise.dither;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ColorDistances {
    /**
     * Holds each 8-bit value divided by 255, so a channel indexes straight into 0–1; the sRGB
     * gamma expansion is applied afterwards in rgbToLab.
     */
    private static double[] srgbLinear = new double[256];
    private static Map<Integer, LabColor> labCache;
    private static double pow25To7;

    static {
        for (int i = 0; i < 256; i++) {
            srgbLinear[i] = i / 255.0;
        }
        labCache = new ConcurrentHashMap<>();
        // 25^7 appears in both the G and RT chroma terms of deltaE2000, so it is computed once.
        pow25To7 = Math.pow(25, 7);
    }

    /**
     * Straight-line distance between the two Lab points; identical colors give 0.
     */
    public static double deltaE76(int rgb1, int rgb2) {
        LabColor lab1 = rgbToLab(rgb1 >> 16 & 0xFF, rgb1 >> 8 & 0xFF, rgb1 & 0xFF, 0);
        LabColor lab2 = rgbToLab(rgb2 >> 16 & 0xFF, rgb2 >> 8 & 0xFF, rgb2 & 0xFF, 0);
        double l = lab1.lightness - lab2.lightness;
        double a = lab1.greenRed - lab2.greenRed;
        double b = lab1.blueYellow - lab2.blueYellow;
        return Math.sqrt(l * l + a * a + b * b);
    }

    public static double deltaE94(int rgb1, int rgb2) {
        LabColor lab1 = rgbToLab(rgb1 >> 16 & 0xFF, rgb1 >> 8 & 0xFF, rgb1 & 0xFF, 0);
        LabColor lab2 = rgbToLab(rgb2 >> 16 & 0xFF, rgb2 >> 8 & 0xFF, rgb2 & 0xFF, 0);
        double c1 = Math.sqrt(Math.pow(lab1.greenRed, 2) + Math.pow(lab1.blueYellow, 2));
        double c2 = Math.sqrt(Math.pow(lab2.greenRed, 2) + Math.pow(lab2.blueYellow, 2));
        double deltaHCab;
        double deltaLab = Math.sqrt((lab1.lightness - lab2.lightness) * (lab1.lightness - lab2.lightness) + (lab1.greenRed - lab2.greenRed) * (lab1.greenRed - lab2.greenRed) + (lab1.blueYellow - lab2.blueYellow) * (lab1.blueYellow - lab2.blueYellow));
        double deltaLc = lab2.lightness - lab1.lightness;
        double deltaCc = c2 - c1;
        // Hue difference is the part of the total distance not explained by lightness and chroma;
        // it is zero when nothing is left over.
        if (deltaLab * deltaLab - deltaLc * deltaLc - deltaCc * deltaCc > 0) {
            deltaHCab = Math.sqrt(deltaLab * deltaLab - deltaLc * deltaLc - deltaCc * deltaCc);
        } else {
            deltaHCab = 0;
        }
        // Uses the CIE94 graphic-arts weights: SL is 1, SC is 1 + 0.045·C1 and SH is 1 + 0.015·C1,
        // all taken from the first color's chroma, so swapping arguments with different chromas
        // changes the result.
        double deltaCl = deltaLc;
        double sc = 1 + 0.045 * c1;
        double ch = deltaHCab;
        double sh = 1 + 0.015 * c1;
        return Math.sqrt(Math.pow(deltaCl, 2) + Math.pow((deltaCc / (1.0 * sc)), 2) + Math.pow((ch / (1.0 * sh)), 2));
    }

    public static double deltaE2000(int rgb1, int rgb2) {
        // Entries are keyed by the whole int, so colors differing only in the top byte get
        // separate entries with equal Lab values; two threads may convert the same color at once,
        // and the second put only stores an equal value.
        LabColor lab1 = labCache.get(rgb1);
        if (lab1 == null) {
            lab1 = rgbToLab(rgb1 >> 16 & 0xFF, rgb1 >> 8 & 0xFF, rgb1 & 0xFF, 0);
            labCache.put(rgb1, lab1);
        }
        LabColor lab2 = labCache.get(rgb2);
        if (lab2 == null) {
            lab2 = rgbToLab(rgb2 >> 16 & 0xFF, rgb2 >> 8 & 0xFF, rgb2 & 0xFF, 0);
            labCache.put(rgb2, lab2);
        }
        double[] lab1Parts = new double[]{lab1.lightness, lab1.greenRed, lab1.blueYellow};
        double[] lab2Parts = new double[]{lab2.lightness, lab2.greenRed, lab2.blueYellow};
        double deltaLPrime = lab2Parts[0] - lab1Parts[0];
        double c1 = Math.sqrt(lab1Parts[1] * lab1Parts[1] + lab1Parts[2] * lab1Parts[2]);
        double c2 = Math.sqrt(lab2Parts[1] * lab2Parts[1] + lab2Parts[2] * lab2Parts[2]);
        double cBar = 0.5 * (c1 + c2);
        // G stretches the a* axis for greyish pairs: at mean chroma 0 it is 0.5, so a* is scaled
        // by 1.5, and it falls toward 0 as mean chroma rises well past 25.
        double g = 0.5 * (1 - Math.sqrt(Math.pow(cBar, 7) / (Math.pow(cBar, 7) + pow25To7)));
        double a1Prime = (1 + g) * lab1Parts[1];
        double a2Prime = (1 + g) * lab2Parts[1];
        double c1Prime = Math.sqrt(a1Prime * a1Prime + lab1Parts[2] * lab1Parts[2]);
        double c2Prime = Math.sqrt(a2Prime * a2Prime + lab2Parts[2] * lab2Parts[2]);
        double deltaCPrime = c2Prime - c1Prime;
        // Hue angles are in radians, shifted into 0 to 2π.
        double h1Prime = Math.atan2(lab1Parts[2], a1Prime);
        if (h1Prime < 0) h1Prime += 2 * Math.PI;
        double h2Prime = Math.atan2(lab2Parts[2], a2Prime);
        if (h2Prime < 0) h2Prime += 2 * Math.PI;
        // The difference is wrapped into −π..π so hues on either side of 0 take the short way
        // round: h1 350° and h2 10° give −340°, wrapped to +20°.
        double deltaHPrime = h2Prime - h1Prime;
        if (deltaHPrime > Math.PI) deltaHPrime -= 2 * Math.PI;
        if (deltaHPrime < -Math.PI) deltaHPrime += 2 * Math.PI;
        // A zero chroma leaves hue undefined, so the hue difference here and the mean hue below
        // fall back to fixed values.
        if (c1Prime * c2Prime == 0) deltaHPrime = 0;
        double deltaBigHPrime = 2 * Math.sqrt(c1Prime * c2Prime) * Math.sin(0.5 * deltaHPrime);
        double lBar = 0.5 * (lab1Parts[0] + lab2Parts[0]);
        double cBarPrime2 = 0.5 * (c1Prime + c2Prime);
        // For 350° and 10° the raw mean is 180°, but the hues are more than π apart, so it is
        // shifted by π to 0°, the midpoint across zero.
        double bigHBarPrime = 0.5 * (h1Prime + h2Prime);
        if (Math.abs(h1Prime - h2Prime) > Math.PI) bigHBarPrime -= Math.PI;
        if (bigHBarPrime < 0) bigHBarPrime += 2 * Math.PI;
        if (c1Prime * c2Prime == 0) bigHBarPrime = h1Prime + h2Prime;
        // T shapes the hue weighting; the angles 30°, 6° and 63° are written in radians.
        double t = 1 - 0.17 * Math.cos(bigHBarPrime - Math.PI / 6) + 0.24 * Math.cos(2 * bigHBarPrime) + 0.32 * Math.cos(3 * bigHBarPrime + Math.PI / 30) - 0.2 * Math.cos(4 * bigHBarPrime - 63 * Math.PI / 180);
        double sl = 1 + 0.015 * Math.pow((lBar - 50), 2) / Math.sqrt(20 + Math.pow((lBar - 50), 2));
        double sc = 1 + 0.045 * cBarPrime2;
        double sh = 1 + 0.015 * cBarPrime2 * t;
        // RT couples the chroma and hue differences in the final sum; its exponential peaks at 1
        // when the mean hue is 275°.
        double rt = -2 * Math.sqrt(Math.pow(cBarPrime2, 7) / (Math.pow(cBarPrime2, 7) + pow25To7)) * Math.sin(2 * (Math.PI / 6 * Math.exp(-1 * Math.pow(((bigHBarPrime * (180 / Math.PI) - 275) / 25), 2))));
        // The factors of 1 are the parametric weights kL, kC and kH.
        double deltaLPrimePrime = deltaLPrime / (sl * 1);
        double deltaCPrimePrime = deltaCPrime / (sc * 1);
        double deltaHPrimePrime = deltaBigHPrime / (sh * 1);
        return Math.sqrt(deltaLPrimePrime * deltaLPrimePrime + deltaCPrimePrime * deltaCPrimePrime + deltaHPrimePrime * deltaHPrimePrime + rt * deltaCPrimePrime * deltaHPrimePrime);
    }

    /**
     * Skips the cache and builds a new object on every call, with rgb set to the input int.
     */
    public static LabColor toLab(int rgb) {
        LabColor lab = rgbToLab(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, 0);
        lab.rgb = rgb;
        return lab;
    }

    private static LabColor rgbToLab(int r, int g, int b, double alpha) {
        /*
         * Converts 8-bit sRGB channels to CIE L*a*b* relative to the D65 white point.
         */
        double rLin = srgbLinear[r];
        double gLin = srgbLinear[g];
        double bLin = srgbLinear[b];
        // sRGB inverse companding: values at or below 0.04045 scale linearly, higher ones follow a
        // 2.4 power curve.
        double rAdj = rLin <= 0.04045 ? rLin / 12.92 : Math.pow((rLin + 0.055) / 1.055, 2.4);
        double gAdj = gLin <= 0.04045 ? gLin / 12.92 : Math.pow((gLin + 0.055) / 1.055, 2.4);
        double bAdj = bLin <= 0.04045 ? bLin / 12.92 : Math.pow((bLin + 0.055) / 1.055, 2.4);
        // Applies the sRGB-to-XYZ matrix and divides by the white point; the X and Z rows sum to
        // 0.95047 and 1.08883, so white maps to 1 on every axis.
        double x = (rAdj * 0.4124564 + gAdj * 0.3575761 + bAdj * 0.1804375) / 0.95047;
        double y = (rAdj * 0.2126729 + gAdj * 0.7151522 + bAdj * 0.0721750);
        double z = (rAdj * 0.0193339 + gAdj * 0.1191920 + bAdj * 0.9503041) / 1.08883;
        // The CIE f function: a cube root above 0.008856, a line of slope 7.787 with offset 4/29
        // below, so a zero input gives 4/29.
        double xAdj = x > 0.008856 ? Math.pow(x, 1.0 / 3) : x * 7.787037 + 4.0 / 29;
        double yAdj = y > 0.008856 ? Math.pow(y, 1.0 / 3) : y * 7.787037 + 4.0 / 29;
        double zAdj = z > 0.008856 ? Math.pow(z, 1.0 / 3) : z * 7.787037 + 4.0 / 29;
        // White (255,255,255) gives L 100 with a and b near 0; black gives 116·4/29 − 16 = 0.
        return new LabColor((116 * yAdj) - 16, 500 * (xAdj - yAdj), 200 * (yAdj - zAdj));
    }

}
