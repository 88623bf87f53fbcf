/*
 * Immutable tuning values that DistanceCalculator reads to blend and shortcut color distances.
 */
package paradise.dither

data class DistanceSettings(
    val labMix: Double = 0.5,
    val method: DistanceMethod = DistanceMethod.CIE2000,
    val rgbDistLimit: Int = 30,
    val targetCount: Int = 100,
)
