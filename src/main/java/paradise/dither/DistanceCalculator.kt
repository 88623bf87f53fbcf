package paradise.dither

import kotlin.math.sqrt

/**
 * Color difference. Combines RGB (redmean) and LAB distance methods, weighted by [DistanceSettings.labMix].
 */

class DistanceCalculator(
    @JvmField var settings: DistanceSettings = DistanceSettings(),
) {
    /**
     * @param color1 first color
     * @param color2 second color
     * @return distance
     */
    fun distance(
        color1: Int,
        color2: Int,
        bestDistance: Double, // Above 1.5 times this distance the RGB distance alone is returned
    ): Double {
        // Identical colors short-circuit to zero, so neither the RGB nor the LAB branch runs for
        // exact matches.
        if (color1 == color2) return 0.0
        // RGB distance (redmean)
        val rgbDistance: Double =
            if (settings.labMix < 1.0) {
                // Redmean weights red and blue by the average red level; for reds 200 and 100 the
                // mean is 150.
                val rMean =
                    (color1 shr 16 and 0xff) / 2.0 + (color2 shr 16 and 0xff) / 2.0
                val r =
                    ((color1 shr 16) and 0xff) - ((color2 shr 16) and 0xff)
                val g = ((color1 shr 8) and 0xff) - ((color2 shr 8) and 0xff)
                val b = (color1 and 0xff) - (color2 and 0xff)
                // Dividing by 10 scales the redmean result toward the LAB range so the two can be
                // blended by labMix.
                sqrt(
                    (2.0 + rMean / 256.0) * r.toDouble() * r +
                        4.0 * g.toDouble() * g +
                        (2.0 + (255.0 - rMean) / 256.0) * b.toDouble() * b,
                ) / 10.0
            } else {
                // With labMix at 1.0 or more the RGB term would carry zero weight, so it is not
                // computed.
                0.0
            }

        // Skip the LAB difference if the target count is above 30 and either:
        // 1. Exceeded the difference limit (rgbDistance > settings.rgbDistLimit)
        // 2. Exceeded 1.5 times the given best distance
        if (settings.targetCount > 30 &&
            (rgbDistance > settings.rgbDistLimit || rgbDistance > bestDistance * 1.5)
        ) {
            // Early return gives the pure RGB value, not the blend, so callers comparing distances
            // see a different scale past the cutoff.
            return rgbDistance
        }

        // LAB distance
        val labDist: Double =
            if (settings.labMix > 0.0) {
                when (settings.method) {
                    DistanceMethod.LAB_DISTANCE -> ColorDistances.deltaE76(color1, color2)
                    DistanceMethod.CIE94 -> ColorDistances.deltaE94(color1, color2)
                    DistanceMethod.CIE2000 -> ColorDistances.deltaE2000(color1, color2)
                }
            } else {
                0.0
            }

        // Linear blend: with labMix 0.5, RGB 20 and LAB 10 yield 15.
        return rgbDistance * (1.0 - settings.labMix) + labDist * settings.labMix
    }
}
