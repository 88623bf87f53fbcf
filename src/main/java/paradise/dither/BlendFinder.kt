/*
 * Adds two-floss blends to a floss palette. Each ordered pair of flosses is scored by CIEDE2000
 * distance, pairs inside a distance window are mixed into one blended color, and for each distinct
 * blended color only the closest pair is kept. The pair search runs on the default coroutine
 * dispatcher, and the result lists the plain flosses first, then the kept blends.
 */
package paradise.dither

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import paradise.model.ColorMixer
import paradise.model.Floss

object BlendFinder {
    data class BestBlend(val blend:PaletteItem, val distance:Double)

    suspend fun findBlends(palette:Array<Floss>):Array<PaletteItem> {
        val blends = withContext(Dispatchers.Default) {
            val blends = mutableMapOf<Int, BestBlend>()
            for (floss1 in palette) {
                for (floss2 in palette) {
                    val distance = ColorDistances.deltaE2000(floss1.color, floss2.color)
                    val l1 = ColorConverter.luminance(floss1.color)
                    val l2 = ColorConverter.luminance(floss2.color)
                    val lDiff = kotlin.math.abs(l1 - l2)

                    // restrict blends based on distance and luminance
                    if (distance > 2.0 && distance < 9 + (if (l1 < 0.4 && l2 < 0.4) 3 else 0)) {
                        // The window excludes a floss paired with itself, whose distance is 0; an
                        // upper bound of 12 instead of 9 applies only when both luminances are
                        // below 0.4, so a pair at distance 10 passes only if both colors are dark.
                        val blend = ColorMixer.blendColors(floss1.color, floss2.color)
                        val key = blend
                        if (null == blends[key]) {
                            blends[key] = BestBlend(PaletteItem(blend, floss1, floss2), distance)
                        } else {
                            with(blends[key]!!) {
                                // The strict comparison keeps the pair found first when two pairs
                                // produce the same blend at equal distance.
                                if (distance < this.distance) {
                                    blends[key] = BestBlend(PaletteItem(blend, floss1, floss2), distance)
                                }
                            }
                        }
                    }
                }
            }
            blends
        }
        with(palette.map { floss -> PaletteItem(floss.color, floss, null) }.toMutableList()) {
            addAll(blends.values.map { blend -> blend.blend })
            return this.toTypedArray()
        }
    }
}
