/*
 * Replaces each opaque pixel of a buffer with its nearest palette color, found through a
 * ColorIndex built from the palette and the distance settings. remap rebuilds that index, then
 * starts one async task per row on the default dispatcher, waits for all rows, and returns the new
 * buffer. Fully transparent pixels become 0. A shared atomic counter tallies pixels across all
 * rows and, at each multiple of 1000, posts onProgress in the caller's coroutine context.
 */
package paradise.dither

import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Maps pixels of an image to the nearest color palette values.
 */
class PaletteMapper(
    val colors: IntArray,
    private val settings: DistanceSettings,
    val onProgress: suspend (Int) -> Unit,
) {

    private var colorIndex: ColorIndex = ColorIndex(colors, settings)

    /**
     * Shared by all row tasks and never reset here, so counts carry over across repeated remap
     * calls.
     */
    private var processedCount = AtomicInteger(0)

    /**
     * Maps image pixels to given palette values; transparent pixels stay transparent.
     */
    suspend fun remap(source: PixelBuffer): PixelBuffer {
        val resultMap =
            PixelBuffer(
                width = source.width,
                height = source.height,
            )

        // Rebuilt on each call from the current contents of the palette array.
        colorIndex = ColorIndex(colors, settings)
        // Progress is reported in the caller's context
        val callerContext = coroutineContext
        // coroutineScope waits for the launched job and all its row tasks, so resultMap is
        // complete before it is returned.
        coroutineScope {
            launch(Dispatchers.Default) {
                val time = System.currentTimeMillis()
                (0 until source.height)
                    .map { y ->
                        async {
                            for (i in 0 until source.width) {
                                // The index is row-major: width 4, y 2 and i 1 give 2*4+1 = 9.
                                val pos = y * source.width + i
                                val pixel = source.pixels[pos]
                                if (RgbChannels.alpha(pixel) == 0) {
                                    resultMap.pixels[pos] = 0
                                } else {
                                    // Find nearest color index in the palette
                                    val ind = colorIndex.nearestIndex(pixel)
                                    resultMap.pixels[pos] = colors[ind]
                                }
                                // This fires on counts 1000, 2000 and so on; the value is read
                                // again later, so the reported number may already be higher.
                                if (processedCount.incrementAndGet() % 1000 == 0) {
                                    launch(callerContext) {
                                        onProgress(processedCount.get())
                                    }
                                }
                            }
                        }
                    }.awaitAll()
                val timing = "${colors.size} colors, time ${System.currentTimeMillis() - time}"
            }
        }
        return resultMap
    }
}
