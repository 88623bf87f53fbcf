package paradise.dither

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.math.abs
import kotlin.random.Random

class DithererTest {
    @Test
    fun grayGradientDithersToBlackAndWhiteInProportion() {
        // 16x4 left-to-right gradient from black to white, dithered onto a black/white palette.
        val palette = intArrayOf(0xFF000000.toInt(), 0xFFFFFFFF.toInt())
        val image = PixelBuffer(16, 4)
        for (y in 0..<4) for (x in 0..<16) {
            // Steps of 17 from 0 to 255, so the first column is black and the last is white.
            val v = x * 255 / 15
            image.setPixel(x, y, (0xFF shl 24) or (v shl 16) or (v shl 8) or v)
        }
        val result = runBlocking {
            // Each run gets a copy, so the source image stays unchanged; progress reports are
            // ignored.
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

    private val black = 0xFF000000.toInt()
    private val white = 0xFFFFFFFF.toInt()

    private fun gray(v: Int) = (0xFF shl 24) or (v shl 16) or (v shl 8) or v

    @Test
    fun blockDitherMatchesTheRowByRowDither() {
        // Noise wide and tall enough for several blocks on each diagonal; the parallel blocks must
        // give exactly what the plain left-to-right, top-to-bottom pass gives.
        val palette = intArrayOf(black, white, 0xFFFF0000.toInt(), 0xFF00FF00.toInt(), 0xFF0000FF.toInt(), 0xFF808080.toInt())
        // A fixed seed makes any mismatch reproducible.
        val random = Random(7)
        val image = PixelBuffer(300, 200)
        // Random RGB with full alpha, so no pixel is skipped as transparent.
        for (i in image.pixels.indices) image.pixels[i] = (0xFF shl 24) or random.nextInt(0x1000000)
        for (kernel in listOf(DitheringMethods.floydSteinberg, DitheringMethods.jarvis, DitheringMethods.atkinson)) {
            // labMix 0.0 uses plain RGB distance, matching the thresholds worked out in the tests
            // below.
            val ditherer = Ditherer(palette, kernel, DistanceSettings(labMix = 0.0))
            val blocks = runBlocking { ditherer.dither(image.copy()) { _, _ -> } }
            val rows = runBlocking { ditherer.ditherSequentially(image.copy()) { _, _ -> } }
            // Exact equality: even one differing pixel means the blocks were processed in a
            // different order.
            val differing = blocks.pixels.indices.count { blocks.pixels[it] != rows.pixels[it] }
            assertEquals(0, differing, kernel.name)
        }
    }

    @Test
    fun atkinsonSpreadsToTheNextTwoColumnsAndRows() {
        // One column: 96 becomes black and passes 96/8 = 12 to each of the two pixels below it; the
        // middle one passes 12/8 = 1 on. So the last pixel gets 120 + 12 + 1 = 133 and turns white.
        // RGB distance alone puts the black/white threshold at 127.5.
        val palette = intArrayOf(black, white)
        val image = PixelBuffer(1, 3)
        image.setPixel(0, 0, gray(96))
        image.setPixel(0, 1, gray(0))
        image.setPixel(0, 2, gray(120))
        val ditherer = Ditherer(palette, DitheringMethods.atkinson, DistanceSettings(labMix = 0.0))
        val blocks = runBlocking { ditherer.dither(image.copy()) { _, _ -> } }
        val rows = runBlocking { ditherer.ditherSequentially(image.copy()) { _, _ -> } }
        assertEquals(listOf(black, black, white), blocks.pixels.toList())
        assertEquals(listOf(black, black, white), rows.pixels.toList())
    }

    @Test
    fun rowByRowDitherLeavesTransparentPixels() {
        // A transparent pixel stays transparent and passes no error on, as in the block dither.
        val palette = intArrayOf(black, white)
        val image = PixelBuffer(2, 1)
        image.setPixel(0, 0, 0x00FFFFFF)
        image.setPixel(1, 0, gray(100))
        val ditherer = Ditherer(palette, DitheringMethods.floydSteinberg, DistanceSettings(labMix = 0.0))
        val rows = runBlocking { ditherer.ditherSequentially(image.copy()) { _, _ -> } }
        val blocks = runBlocking { ditherer.dither(image.copy()) { _, _ -> } }
        // The transparent pixel comes out as 0, and the 100 grey gets no error from it, so it
        // turns black.
        assertEquals(listOf(0, black), rows.pixels.toList())
        assertEquals(blocks.pixels.toList(), rows.pixels.toList())
    }

    @Test
    fun cie94CountsTheHueDifference() {
        // These two differ in lightness (11.0), chroma (-5.7) and hue (21.7); the standard CIE94
        // formula with the first colour's chroma as reference gives 17.935.
        assertEquals(17.935, ColorDistances.deltaE94(0xFFA05050.toInt(), 0xFFB07090.toInt()), 0.001)
    }

    @Test
    fun quantizeKeepsAColourOfMillionsOfPixels() {
        // 4.2 million dark pixels weigh 512 each in their top-level node, which passes 2^31.
        val pixels = IntArray(4_200_300)
        // 4,200,000 × 512 = 2,150,400,000, just above 2^31 = 2,147,483,648.
        pixels.fill(0xFF202020.toInt(), 0, 4_200_000)
        pixels.fill(0xFFE0E0E0.toInt(), 4_200_000, 4_200_100)
        pixels.fill(0xFFA0A0A0.toInt(), 4_200_100, 4_200_200)
        pixels.fill(0xFFE02020.toInt(), 4_200_200, 4_200_300)
        val palette = ColorSelector.quantize(pixels, 3, DistanceSettings())
        assertTrue(palette.contains(0xFF202020.toInt()), palette.map { Integer.toHexString(it) }.toString())
        // Quantizing must leave the input pixels unchanged.
        assertEquals(0xFF202020.toInt(), pixels[0])
    }

    @Test
    fun quantizeAveragesMillionsOfBrightPixels() {
        // 8.5 million white pixels sum to 255 * 8.5 million per channel, past 2^31.
        val pixels = IntArray(8_500_300)
        // 255 × 8,500,000 = 2,167,500,000 per channel.
        pixels.fill(white, 0, 8_500_000)
        pixels.fill(0xFF202020.toInt(), 8_500_000, 8_500_100)
        pixels.fill(0xFF606060.toInt(), 8_500_100, 8_500_200)
        pixels.fill(0xFFE02020.toInt(), 8_500_200, 8_500_300)
        val palette = ColorSelector.quantize(pixels, 3, DistanceSettings())
        assertTrue(palette.contains(white), palette.map { Integer.toHexString(it) }.toString())
        assertEquals(white, pixels[0])
    }
}
