/*
 * Adds the blends found among the brand's converter-enabled colors to the owner's color-keyed map;
 * an item with the same color overwrites an earlier one.
 */
package paradise.controller

import paradise.dither.BlendFinder
import paradise.model.ThreadBrand

class PaletteLoader(private val palette: ThreadBrand, private val owner: ImageProcessorController) {
    suspend fun run() {
        for (item in BlendFinder.findBlends(palette.colors.filter { it.useInConverter }.toTypedArray())) {
            owner.itemsByColor[item.color] = item
        }
    }
}
