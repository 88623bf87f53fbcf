/*
 * Holds an image as a row-major array of packed ARGB ints, with the pixel at (x, y) stored at
 * index y * width + x. A buffer is filled from an AWT BufferedImage or a JavaFX WritableImage,
 * edited through get/set, fill, copy and alpha compositing, and turned back into a WritableImage.
 * Writes go straight into the shared pixels array, while copy, crop and toWritableImage return new
 * objects.
 */
package paradise.dither

import java.awt.image.BufferedImage

import javafx.scene.image.PixelFormat
import javafx.scene.image.WritableImage

class PixelBuffer(
    val width: Int,
    val height: Int,
    /**
     * The live backing array, so writes to it change this buffer.
     */
    val pixels: IntArray = IntArray(width * height)
) {
    constructor(image: BufferedImage) : this(image.width, image.height) {
        // Reads the whole image into pixels as ARGB ints, using width as the row stride so the
        // layout matches getPixel.
        image.getRGB(0, 0, width, height, pixels, 0, width)
    }

    constructor(image: WritableImage) : this(image.width.toInt(), image.height.toInt()) {
        image.pixelReader.getPixels(
            0,
            0,
            width,
            height,
            PixelFormat.getIntArgbInstance(),
            pixels,
            0,
            width
        )
    }

    fun getPixel(x: Int, y: Int): Int {
        return pixels[y * width + x]
    }

    fun setPixel(x: Int, y: Int, argb: Int) {
        pixels[y * width + x] = argb
    }

    fun drawOver(other: PixelBuffer, x: Int, y: Int) {
        for (i in 0..<width) {
            for (j in 0..<height) {
                // The overlay's top-left corner sits at (x, y). Base pixels outside the overlay's
                // bounds are left untouched.
                if (i - x !in 0..<other.width || j - y !in 0..<other.height) continue
                val base = getPixel(i, j)
                val overlay = other.getPixel(i - x, j - y)
                // Source-over alpha compositing of the overlay onto the base pixel
                val srcA = overlay ushr 24
                val srcR = (overlay shr 16) and 0xff
                val srcG = (overlay shr 8) and 0xff
                val srcB = overlay and 0xff
                val dstA = base ushr 24
                val dstR = (base shr 16) and 0xff
                val dstG = (base shr 8) and 0xff
                val dstB = base and 0xff
                // Result alpha, in 0..255. For example, srcA 128 over dstA 255 gives 128 + 255 *
                // 127 / 255 = 255.
                val outA = srcA + dstA * (255 - srcA) / 255
                // Both pixels fully transparent. This branch also prevents the division by outA
                // below.
                if (outA == 0) {
                    setPixel(i, j, 0)
                    continue
                }
                // Each channel sums the alpha-weighted source and destination, then divides by
                // outA. For example, opaque-red-at-128 over opaque blue gives R = 32640 / 255 =
                // 128 and B = 32385 / 255 = 127.
                val mixed = (outA shl 24) or
                        ((srcR * srcA + dstR * dstA * (255 - srcA) / 255) / outA shl 16) or
                        ((srcG * srcA + dstG * dstA * (255 - srcA) / 255) / outA shl 8) or
                        ((srcB * srcA + dstB * dstA * (255 - srcA) / 255) / outA)
                setPixel(i, j, mixed)
            }
        }
    }

    fun copy(): PixelBuffer {
        // Clones the array so that later writes to either buffer do not affect the other.
        return PixelBuffer(width, height, pixels.clone())
    }

    fun loadPixels(pixels: IntArray) {
        // Copies from index 0. A shorter source leaves the remaining pixels unchanged.
        pixels.copyInto(this.pixels)
    }

    fun clear() {
        pixels.fill(0)
    }

    fun fill(value: Int) {
        pixels.fill(value)
    }

    fun toWritableImage(): WritableImage {
        val image = WritableImage(width, height)
        image.pixelWriter.setPixels(
            0,
            0,
            width,
            height,
            PixelFormat.getIntArgbInstance(),
            pixels,
            0,
            width
        )
        return image
    }

    fun crop(startX: Int, startY: Int, wantedWidth: Int, wantedHeight: Int): PixelBuffer {
        // Clamps to the space left past startX, and never below 0. For example, width 10, startX 8
        // and wantedWidth 5 give 2.
        val resultWidth = wantedWidth.coerceAtMost(width - startX).coerceAtLeast(0)
        val resultHeight = wantedHeight.coerceAtMost(height - startY).coerceAtLeast(0)
        val result = PixelBuffer(resultWidth, resultHeight)
        for (x in 0..<resultWidth) {
            for (y in 0..<resultHeight) {
                result.setPixel(x, y, getPixel(startX + x, startY + y))
            }
        }
        return result
    }

    fun copyFrom(other: PixelBuffer) {
        other.pixels.copyInto(this.pixels)
    }
}
