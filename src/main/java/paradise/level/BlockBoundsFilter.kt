/*
 * Predicate that selects the stitches of one block whose start point lies inside a grid rectangle.
 */
package paradise.level

import paradise.pattern2.CrossStitchPattern
import paradise.shapes.Rectangle2

class BlockBoundsFilter(
    private val pattern: CrossStitchPattern,
    private val blockIndex: Int,
    private val left: Int,
    private val width: Int,
    private val top: Int,
    private val height: Int,
) :
    Function1<Rectangle2, Boolean> {
    override fun invoke(p1: Rectangle2): Boolean {
        val stitch: Rectangle2 = p1
        // Coordinates are halved before a half-open test. With left = 4 and width = 1, x1 = 9
        // gives 4.5, which is inside, but x1 = 10 gives 5, which is outside.
        return (stitch.part.id == pattern.blocks[blockIndex].id) && (stitch.x1 / 2f >= left) && (stitch.x1 / 2f < left + width) && (stitch.y1 / 2f >= top) && (stitch.y1 / 2f < top + height)
    }
}
