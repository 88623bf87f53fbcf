/*
 * Holds the color math behind image conversion: luminance, HSV-to-RGB and RGB-to-HSL conversion, a
 * luminance histogram preview and an in-place color adjustment of a PixelBuffer. renderAsync
 * starts one coroutine per row, and each row runs renderRow, which shifts the channels, rebuilds
 * each color through rgbToHsl and hsvToRgb with changed saturation, then tints it by luminance.
 * The rows write separate pixels of the same buffer, which is returned once every row has
 * finished. renderHistogram uses luminance both to bin pixels and to place its two marker lines.
 */
package paradise.dither

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.floor
import kotlin.math.sqrt

object ColorConverter {
    /**
     * The output size is fixed at 300 by 200 by imgWith and imgHeight, and a pixel's luminance in
     * 0..1 picks one of 300 columns, so luminance 0.5 lands in column 149.
     */
    fun renderHistogram(with: Int, height: Int, map: PixelBuffer, index1: Int, index2: Int): PixelBuffer {
        val imgWith = 300
        val imgHeight = 200
        val dublicat = map.pixels.toList().toIntArray()
        val res = PixelBuffer(imgWith, imgHeight)
        val map = dublicat.map { luminance(it) }
        val histogram = Array(imgWith) { 0 }
        map.forEach { histogram[((imgWith - 1) * it).toInt()]++ }
        // The fullest bin sets the scale and reaches the full 200 pixels, so a bin with half that
        // count gets a 100-pixel bar.
        val maxPixels = histogram.maxOrNull()!!
        // draw the background with the histogram
        for (i in 0..<res.width) {
            val ii = ((res.height.toDouble() / maxPixels * histogram[i]).toInt())
            for (j in 0..<ii) {
                // Bars grow up from the bottom row because y counts down from imgHeight - 1, and
                // the 0xB0 alpha keeps them semi-transparent.
                res.setPixel(i, imgHeight - j - 1, 0xB0FFFFFF.toInt())
            }
        }
        // draw the interval of the palette
        var index1 = (luminance(index1) * (imgWith - 1)).toInt()
        var index2 = (luminance(index2) * (imgWith - 1)).toInt()
        for (j in 0..<imgHeight) {
            res.setPixel(index1, imgHeight - j - 1, 0xB0FF0000.toInt())
        }
        for (j in 0..<imgHeight) {
            res.setPixel(index2, imgHeight - j - 1, 0xB0FF0000.toInt())
        }
        return res
    }
    @JvmStatic
    fun luminance(rgbValue: Int): Double {
        val red = RgbChannels.red(rgbValue)
        val green = RgbChannels.green(rgbValue)
        val blue = RgbChannels.blue(rgbValue)
        // This is a weighted root of the squared channels, and since the weights sum to 1,
        // channels of 255 give 1.0.
        return sqrt(0.299 * red * red + 0.587 * green * green + 0.114 * blue * blue) / 255.0
    }
    private fun channel(x: Float): Int {
        // Adding 0.5 rounds to the nearest value, so 0.5 becomes 128.
        return (x * 255f + 0.5f).toInt()
    }
    @JvmStatic
    fun hsvToRgb(hue: Float, saturation: Float, brightness: Float): Int {
        val red:Int
        val green:Int
        val blue:Int
        if (saturation == 0f) { // it's gray...
            red = channel(brightness)
            blue = red
            green = blue
        }
        else {
            // Only the fraction of hue counts, so 1.25 acts as 0.25. Example: hue 0.25, saturation
            // 1 and brightness 1 give h6 1.5, sector 1 and q 0.5, so red is 128, green 255 and
            // blue 0.
            val h = floor(hue)
            val h6 = (hue - h) * 6f
            val i = floor(h6)
            val f = h6 - i
            val p = brightness * (1f - saturation)
            val q = brightness * (1f - saturation * f)
            val t = brightness * (1f - saturation * (1f - f))
            when (i.toInt()) {
                0 -> {
                    red = channel(brightness)
                    green = channel(t)
                    blue = channel(p)
                }
                1 -> {
                    red = channel(q)
                    green = channel(brightness)
                    blue = channel(p)
                }
                2 -> {
                    red = channel(p)
                    green = channel(brightness)
                    blue = channel(t)
                }
                3 -> {
                    red = channel(p)
                    green = channel(q)
                    blue = channel(brightness)

                }
                4 -> {
                    red = channel(t)
                    green = channel(p)
                    blue = channel(brightness)
                }
                5 -> {
                    red = channel(brightness)
                    green = channel(p)
                    blue = channel(q)
                }
                else -> {
                    // out of range: opaque black
                    red = 0
                    green = 0
                    blue = 0
                }
            }
        }
        return (255 shl 24) or (red shl 16) or (green shl 8) or blue
    }
    @JvmStatic
    fun rgbToHsl(r: Int, g: Int, b: Int): FloatArray {
        val max = maxOf(r, maxOf(g, b))
        val min = minOf(r, minOf(g, b))
        val h: Float
        val s: Float
        // The third value is max/255 and saturation is range over max, which is the brightness and
        // saturation that hsvToRgb takes in renderRow.
        val l = max / 255.0f
        if (max == 0) {
            s = 0f
        } else {
            s = (max - min).toFloat() / max
        }
        if (s == 0f) {
            h = 0f
        } else {
            // Example: 255,128,0 gives gc near 0.498 and bc 1, and red is max, so rh is near
            // 0.502, which becomes hue near 0.084 after dividing by 6.
            val rc = (max - r).toFloat() / (max - min)
            val gc = (max - g).toFloat() / (max - min)
            val bc = (max - b).toFloat() / (max - min)
            var rh = if (r == max) {
                bc - gc
            } else if (g == max) {
                2.0f + rc - bc
            } else {
                4.0f + gc - rc
            }
            rh /= 6f
            if (rh < 0) {
                rh += 1f
            }
            h = rh
        }
        val res = FloatArray(3)
        res[0] = h
        res[1] = s
        res[2] = l
        return res
    }
    suspend fun renderAsync(map: PixelBuffer, brightness: Double, saturation: Double, highlightPatern: Double, lowlightPatern: Double, R: Int, G: Int, B: Int): PixelBuffer {
        // coroutineScope returns only after the launched job and all of its row jobs end, so map
        // is fully processed when it is returned.
        coroutineScope {
            launch(Dispatchers.Default) {
                (0..<map.height).map {
                    async {
                        renderRow(map, it, brightness, R, G, B, saturation, highlightPatern, lowlightPatern)
                    }
                }.awaitAll()
            }
        }
        return map
    }
    private fun renderRow(map: PixelBuffer, it: Int, brightness: Double, R: Int, G: Int, B: Int, saturation: Double, highlightPatern: Double, lowlightPatern: Double) {
        for (x in 0..<map.width) {
            val color = map.getPixel(x, it)
            val al = color ushr 24
            // Brightness adds a fraction of 255 to every channel, and R, G and B are per-channel
            // offsets, each result passed through ColorClamp.clampChannel.
            val cr = ColorClamp.clampChannel((color shr 16 and 0xFF) + 255 * brightness + R)
            val cg = ColorClamp.clampChannel((color shr 8 and 0xFF) + 255 * brightness + G)
            val cb = ColorClamp.clampChannel((color and 0xFF) + 255 * brightness + B)
            val (h, s, l) = rgbToHsl(cr, cg, cb)
            // Positive saturation is scaled by the headroom 1 - s, so s 0.5 with saturation 0.4
            // gives ds 0.1 and a new s of 0.6. Negative saturation multiplies s by 1 + saturation.
            val headRoom = if (saturation > 0f) {
                1.0 - s
            } else {
                1.0
            }
            val ds = headRoom * saturation * s
            val dest2 = hsvToRgb(h, (s + ds).toFloat(), l)
            val dr = (dest2 shr 16) and 0xFF
            val dg = (dest2 shr 8) and 0xFF
            val db = dest2 and 0xFF
            val intensity = luminance(dest2)
            // Dark pixels get more of highlightPatern and light ones more of lowlightPatern, so
            // intensity 0.25 adds 0.75 of the first and 0.25 of the second to every channel.
            val addDarkColor = highlightPatern * (1.0 - intensity)
            val addLightColor = lowlightPatern * intensity
            val ir = ColorClamp.clampChannel(addDarkColor + addLightColor + dr)
            val ig = ColorClamp.clampChannel(addDarkColor + addLightColor + dg)
            val ib = ColorClamp.clampChannel(addDarkColor + addLightColor + db)
            // The source alpha replaces the 255 alpha set by hsvToRgb.
            val res = (al shl 24) or (ir shl 16) or (ig shl 8) or ib
            map.setPixel(x, it, res)
        }
    }
}
