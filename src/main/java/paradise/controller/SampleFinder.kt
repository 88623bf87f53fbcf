/*
 * Quantizes the source pixels using the given index and the owner's distance settings, and returns
 * quantize's array, which may be null.
 */
package paradise.controller

import paradise.dither.ColorSelector
import paradise.dither.PixelBuffer

class SampleFinder(private val source: PixelBuffer, private val index: Int, private val owner: ImageProcessorController) {
    suspend fun run(): IntArray? {
        return ColorSelector.quantize(source.pixels, index, owner.distanceSettings())
    }
}
