/*
 * Scales a PixelBuffer with ImageScaler, with optional sharpening. When the size already matches,
 * it returns map.copy() instead of the input.
 */
package paradise.dither

import paradise.scaling.ImageScaler

object ImageResizer {
    fun resize(map: PixelBuffer, with: Int, height: Int, sharpen: Boolean, sharpStrength: Int): PixelBuffer {
        if( map.width == with && map.height == height) {
            return map.copy()
        }
        val resizer = ImageScaler()
        if (sharpen) {
            resizer.setSharpen(ImageScaler.SharpenMode.Normal, sharpStrength)
        }
        return resizer.scale(map, null, with, height)
    }
}
