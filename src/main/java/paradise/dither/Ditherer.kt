/*
 * Reduces an image to a fixed palette by error diffusion. Each opaque pixel gets its nearest
 * palette colour through ColorIndex, and the per-channel difference, scaled by the kernel weights,
 * is added into later neighbours of the input buffer, which is modified in place. dither splits
 * rows into 30-pixel blocks and runs the blocks on one anti-diagonal concurrently through
 * diffuseError, while ditherSequentially walks the pixels row by row. Both fill a new PixelBuffer
 * and report progress by launching the callback on the caller's coroutine context.
 */
package paradise.dither

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * kernel.weights is indexed [row][column]: row 0 is the current pixel's row and column (width - 1)
 * / 2 is the current pixel.
 */
class Ditherer(val palette: IntArray, private val kernel: DitheringMethods.DitheringMethod, private val matcher: DistanceSettings) {

    /**
     * Built once and used by every diffuseError call on this instance.
     */
    private val indexMapper: ColorIndex = ColorIndex(palette, matcher)

    suspend fun dither(image: PixelBuffer, onUpdateUI: suspend (Int, PixelBuffer) -> Unit): PixelBuffer {
        // Fully transparent pixels are never written here.
        val dithered = PixelBuffer(image.width, image.height)

        // If no dithering is needed, finish early using PaletteMapper.
        if (kernel.weights[0].size == 1) {
            // onUpdateUI is never called on this path.
            return PaletteMapper(palette, matcher) { }.remap(image)
        }

        // Serves as both the block width in pixels and the stride of the outer repeat below.
        val rowStride = 30
        // Captured before switching to Dispatchers.Default, so progress callbacks can be sent back
        // to the caller's context.
        val callerContext = coroutineContext

        coroutineScope {
            launch(Dispatchers.Default) {
                var rows = 0
                // Only every rowStride-th iteration does work, so myRow runs 0 until width + 2 *
                // height, which is enough diagonals to reach the bottom-right block.
                repeat((image.width + 2 * image.height) * rowStride) { y: Int ->
                    // Update the UI after each row of pixel blocks has finished processing
                    if (y % rowStride == 0) {
                        // This is the pass number, and each pass handles one anti-diagonal of
                        // blocks.
                        val myRow = y / rowStride
                        val scheduledTasks: MutableList<Deferred<Unit>> = mutableListOf()

                        // Blocks on the same anti-diagonal are dithered concurrently
                        for (ny in 0..myRow / 2) {
                            // Block column x is rowStride * (myRow - 2 * ny), so each row runs two
                            // blocks behind the row above: the blocks of one pass touch no common
                            // pixel, and the row above has passed on its error first. For example,
                            // myRow 4 gives (row 0, x 120), (row 1, x 60) and (row 2, x 0).
                            val x = rowStride * (myRow - 2 * ny)

                            // ny stops at myRow / 2, so x is never negative. A block starting
                            // exactly at image.width gets width 0 and does nothing.
                            if (x > image.width) continue
                            // Passes past the last image row still run, but they schedule nothing
                            // for those rows.
                            if (ny >= image.height) continue

                            // async inherits Dispatchers.Default from the enclosing launch, so the
                            // blocks of one pass run in parallel.
                            scheduledTasks.add(
                                async {
                                    // The last block in a row is clipped: with width 100, x 90
                                    // gets min(30, 10) = 10 columns.
                                    diffuseError(this@Ditherer, image, dithered, ny, x, Math.min(rowStride, image.width - x))
                                }
                            )
                        }

                        rows++

                        scheduledTasks.awaitAll()

                        // This is the same reference as dithered, so later passes keep writing
                        // into what the callback receives.
                        val snapshotImg = dithered
                        // The pass loop does not wait for this callback before starting the next
                        // diagonal.
                        launch(callerContext) {
                            onUpdateUI(myRow, snapshotImg)
                        }
                    }
                }
            }
        }

        // Every pass has finished here, because coroutineScope returns only once the launched job
        // and its async blocks have completed.
        return dithered
    }

    // Dithers the whole image sequentially on a background dispatcher, reporting progress every 10 rows.
    suspend fun ditherSequentially(image: PixelBuffer, onUpdateUI: suspend (Int, PixelBuffer) -> Unit): PixelBuffer {
        val dithered = PixelBuffer(image.width, image.height)

        val kernelHeight = kernel.weights.size
        val kernelWidth = kernel.weights[0].size

        // This ColorIndex is separate from the field and is built on each call.
        val indexMapper = ColorIndex(palette, matcher)
        val callerContext = coroutineContext

        coroutineScope {
            launch(Dispatchers.Default) {
                for (y in 0 until image.height) {
                    for (x in 0 until image.width) {
                        // The value read here already includes error added by earlier pixels.
                        val argb = image.getPixel(x, y)
                        if (RgbChannels.alpha(argb) == 0) continue
                        val paletteIndex = indexMapper.nearestIndex(argb)
                        val newARGB = this@Ditherer.palette[paletteIndex]
                        dithered.setPixel(x, y, newARGB)

                        // For kernel width 5 the offsets run -2 until 3. For width 4 they run -1
                        // until 3, so the extra column falls on the right.
                        for (kx in (-(kernelWidth - 1) / 2) until (kernelWidth - (kernelWidth - 1) / 2)) {
                            // Only the current row and the rows below receive error.
                            for (ky in 0 until kernelHeight) {
                                val multiplier = kernel.weights[ky][kx + (kernelWidth - 1) / 2]
                                // Error for neighbours outside the image is dropped rather than
                                // redistributed.
                                if (x + kx < 0 || x + kx > image.width - 1 || y + ky > image.height - 1 || multiplier == 0f) {
                                    continue
                                }
                                var neighbor = image.getPixel(x + kx, y + ky)

                                if (RgbChannels.alpha(neighbor) == 0) continue

                                repeat(3) { k: Int ->
                                    val actualPixel = RgbChannels.getChannel(argb, k)
                                    val intendedPixel = RgbChannels.getChannel(newARGB, k)
                                    // The error comes from the error-adjusted pixel. Example: a
                                    // channel at 200 mapped to 180 with weight 0.4375 gives 8.75,
                                    // which toInt truncates to 8.
                                    val diff = (actualPixel - intendedPixel) * multiplier
                                    neighbor = RgbChannels.withChannel(neighbor, k, addClamped(RgbChannels.getChannel(neighbor, k), diff.toInt()))
                                }

                                // This writes back into the input image, which later iterations
                                // read.
                                image.setPixel(x + kx, y + ky, neighbor)
                            }
                        }
                    }

                    // Progress is reported on rows 0, 10, 20 and so on, so rows after the last
                    // multiple of 10 get no callback.
                    if (y % 10 == 0) {
                        launch(callerContext) {
                            onUpdateUI(y, dithered)
                        }
                    }
                }
            }
        }

        return dithered
    }

    companion object {
        /**
         * Perform error diffusion on a block of pixels
         * @param startX x coordinate to start dithering from (left)
         * @param y row to dither
         * @param width Number of columns to dither
         */
        fun diffuseError(ditherer: Ditherer, img: PixelBuffer, dithered: PixelBuffer, y: Int, startX: Int, width: Int) {
            // Performs the same quantize-and-spread steps as ditherSequentially, limited to
            // columns startX until startX + width of row y.
            val kernelHeight = ditherer.kernel.weights.size
            val kernelWidth = ditherer.kernel.weights[0].size

            // A row outside the image leaves both buffers untouched.
            if (y < img.height) {
                for (x in startX until (startX + width)) {
                    if (x >= img.width) {
                        break
                    }
                    if (x < 0) {
                        continue
                    }

                    val argb = img.getPixel(x, y)

                    if (RgbChannels.alpha(argb) == 0) continue

                    // Uses the shared indexMapper field, unlike ditherSequentially.
                    val paletteIndex = ditherer.indexMapper.nearestIndex(argb)
                    val newARGB = ditherer.palette[paletteIndex]
                    dithered.setPixel(x, y, newARGB)

                    for (kx in (-(kernelWidth - 1) / 2) until (kernelWidth - (kernelWidth - 1) / 2)) {
                        for (ky in 0 until kernelHeight) {
                            val multiplier = ditherer.kernel.weights[ky][kx + (kernelWidth - 1) / 2]
                            if (x + kx < 0 || x + kx > img.width - 1 || y + ky > img.height - 1 || multiplier == 0f) {
                                continue
                            }
                            var neighbor = img.getPixel(x + kx, y + ky)

                            if (RgbChannels.alpha(neighbor) == 0) continue

                            repeat(3) { k: Int ->
                                val actualPixel = RgbChannels.getChannel(argb, k)
                                val intendedPixel = RgbChannels.getChannel(newARGB, k)
                                val diff = (actualPixel - intendedPixel) * multiplier
                                neighbor = RgbChannels.withChannel(neighbor, k, addClamped(RgbChannels.getChannel(neighbor, k), diff.toInt()))
                            }

                            // img is shared by all blocks running in one pass, and this write can
                            // land in a neighbouring block's columns within the kernel's reach.
                            img.setPixel(x + kx, y + ky, neighbor)
                        }
                    }
                }
            }
        }

        private fun addClamped(a: Int, b: Int): Int {
            // For example, 250 + 12 gives 255 and 5 + -9 gives 0.
            return (a + b).coerceIn(0, 255)
        }
    }
}
