package paradise.scaling

import paradise.dither.PixelBuffer
import paradise.util.MathUtil

/**
 * Resizes a PixelBuffer: each target pixel is the alpha-weighted average of the source pixels it
 * covers (plain pixel repeat when enlarging), then an optional 3x3 unsharp mask.
 */
class ImageScaler {
    /** Sharpen amount of the unsharp mask at strength 1. */
    enum class SharpenMode(val amount: Float) {
        Normal(0.3f),
    }

    /**
     * 0 makes scale skip sharpening.
     */
    private var sharpenAmount = 0f

    /** Strength multiplies the mode's amount; 0 turns sharpening off. */
    fun setSharpen(mode: SharpenMode, strength: Int) {
        // For example, Normal at strength 2 gives 0.6.
        sharpenAmount = mode.amount * strength
    }

    /** Scales src to w x h into dst, or into a new buffer when dst is null. */
    fun scale(src: PixelBuffer, dst: PixelBuffer?, w: Int, h: Int): PixelBuffer {
        val res = dst ?: PixelBuffer(w, h)
        for (y in 0..<h) {
            // For example, source height 10 to h 4: y = 1 reads rows 2..4. When enlarging, maxOf
            // keeps at least one source row.
            val sy0 = y * src.height / h
            val sy1 = maxOf(sy0 + 1, (y + 1) * src.height / h)
            for (x in 0..<w) {
                val sx0 = x * src.width / w
                val sx1 = maxOf(sx0 + 1, (x + 1) * src.width / w)
                // Long sums, since channel times alpha over many source pixels can exceed Int.
                var a = 0L
                var r = 0L
                var g = 0L
                var b = 0L
                for (sy in sy0..<sy1) {
                    for (sx in sx0..<sx1) {
                        val c = src.getPixel(sx, sy)
                        val ca = (c ushr 24).toLong()
                        a += ca
                        // Weighting by alpha keeps the colour of transparent pixels out of the
                        // average. Colour is divided by the alpha sum, alpha by the pixel count n.
                        r += ((c shr 16) and 0xff) * ca
                        g += ((c shr 8) and 0xff) * ca
                        b += (c and 0xff) * ca
                    }
                }
                val n = (sx1 - sx0) * (sy1 - sy0)
                // No alpha at all gives 0, which also avoids dividing by zero.
                res.setPixel(x, y, if (a == 0L) 0 else
                    ((a / n).toInt() shl 24) or ((r / a).toInt() shl 16) or ((g / a).toInt() shl 8) or (b / a).toInt())
            }
        }
        return if (sharpenAmount > 0f) sharpen(res) else res
    }

    private fun sharpen(img: PixelBuffer): PixelBuffer {
        // Reads img and writes the copy, so every pixel sees unsharpened neighbours. Border pixels
        // are never visited and keep their values.
        val res = img.copy()
        for (y in 1..<img.height - 1) {
            for (x in 1..<img.width - 1) {
                val c = img.getPixel(x, y)
                // Alpha is kept and only RGB is sharpened.
                var out = c and 0xff000000.toInt()
                for (shift in intArrayOf(16, 8, 0)) {
                    var around = 0
                    for (dy in -1..1) for (dx in -1..1) {
                        if (dx != 0 || dy != 0) around += (img.getPixel(x + dx, y + dy) shr shift) and 0xff
                    }
                    // Weights sum to 1, so flat areas stay unchanged. For example, amount 0.3
                    // gives centre 3.4 and neighbours -0.3 each.
                    val v = ((c shr shift) and 0xff) * (1 + 8 * sharpenAmount) - around * sharpenAmount
                    out = out or (MathUtil.clamp(Math.round(v), 0, 255) shl shift)
                }
                res.setPixel(x, y, out)
            }
        }
        return res
    }
}
