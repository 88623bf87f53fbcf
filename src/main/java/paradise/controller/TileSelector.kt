/*
 * Quantizes the source pixels, maps each chosen color to the nearest of the given colors, and
 * marks the tile at that position as selected in the owner.
 */
package paradise.controller

import paradise.dither.ColorIndex
import paradise.dither.ColorSelector
import paradise.dither.PaletteItem
import paradise.dither.PixelBuffer

class TileSelector(
    private val source: PixelBuffer,
    private val index: Int,
    private val owner: ImageProcessorController,
    private val ints: IntArray,
    private val tiles: Array<PaletteItem>
) {
    fun run() {
        val selected = ColorSelector.quantize(source.pixels, index, owner.distanceSettings())
        val colorIndex = ColorIndex(ints, owner.distanceSettings())
        for (i in selected) {
            // ints and tiles must line up by position; for example, a nearest index of 2 picks
            // tiles[2]. Tiles that share a color overwrite a single entry.
            val tile = tiles[colorIndex.nearestIndex(i)]
            owner.selectedByColor[tile.color] = tile
        }
    }
}
