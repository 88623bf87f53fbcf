package paradise.dither

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.math.abs

class DithererTest {
    @Test
    fun grayGradientDithersToBlackAndWhiteInProportion() {
        // 16x4 left-to-right gradient from black to white, dithered onto a black/white palette.
        val palette = intArrayOf(0xFF000000.toInt(), 0xFFFFFFFF.toInt())
        val image = PixelBuffer(16, 4)
        for (y in 0..<4) for (x in 0..<16) {
            val v = x * 255 / 15
            image.setPixel(x, y, (0xFF shl 24) or (v shl 16) or (v shl 8) or v)
        }
        val result = runBlocking {
            Ditherer(palette, DitheringMethods.floydSteinberg, DistanceSettings()).dither(image.copy()) { _, _ -> }
        }
        for (y in 0..<4) {
            val indices = (0..<16).map { palette.indexOf(result.getPixel(it, y)) }
            // Every pixel gets a palette colour; the dark end stays black, the light end white.
            assertTrue(indices.all { it == 0 || it == 1 }, "row $y: $indices")
            assertEquals(0, indices.first())
            assertEquals(1, indices.last())
            // Error diffusion keeps the row's brightness: about half of the pixels are white.
            assertTrue(abs(indices.sum() - 8) <= 1, "row $y: $indices")
        }
    }
}
