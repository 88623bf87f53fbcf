/*
 * For each target color, marks an item as selected in the owner, using the exact item when one
 * exists and otherwise the nearest color from a distance index built over the given indices.
 */
package paradise.controller

import paradise.dither.ColorIndex

class ItemSelector(
    private val indices: IntArray,
    private val owner: ImageProcessorController,
    private val targets: IntArray
) {
    fun run() {
        val index = ColorIndex(indices, owner.distanceSettings())
        for(color in targets) {
            val item = owner.itemsByColor[color]
            if(item != null)
                owner.selectedByColor[item.color] = item
            else {
                // colors without an exact item fall back to the nearest indexed one
                val nearest = index.nearestIndex(color)
                // The nearest index is used as a position in the owner's items in their iteration
                // order, so indices must follow that same order for the match to hold.
                val fallback = owner.itemsByColor.values.toList()[nearest]
                owner.selectedByColor[fallback.color] = fallback
            }
        }
    }
}
