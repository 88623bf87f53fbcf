package paradise.pattern2

import paradise.shapes.Piece

object StitchGridAccess {
    /** Returns the stitches at the given cell, or an empty array when the cell is outside the pattern. */
    @JvmStatic
    fun CrossStitchPattern.stitchesAt(x: Int, y: Int): Array<Piece> {
        // Bounds are checked first because the grid is indexed column-first, as stitchGrid[x][y].
        if (x < 0 || y < 0 || x >= width || y >= height) return emptyArray()
        return stitchGrid[x][y]
    }
}
