/*
 * Builds a CrossStitchPattern at 18 stitches per inch from an image whose colors come from the
 * palette. Each palette entry becomes a Material, in map iteration order, and an entry in a
 * color-to-material lookup. Each pixel found in that lookup becomes a full stitch, and
 * PatternLoader's finishPattern runs last.
 */
package paradise.dither

import paradise.io2.PatternLoader
import paradise.model.Material
import paradise.model.Symbols
import paradise.pattern2.CrossStitchPattern
import paradise.shapes.Piece
import paradise.shapes.StitchType

object PatternFactory {
    fun build(map: PixelBuffer, name: String, palette: Map<String, PaletteItem>): CrossStitchPattern {
        val res = CrossStitchPattern(name)
        res.width = map.width
        res.height = map.height
        res.info.notes = "Cross Stitch Paradise Image converter"
        res.fabric.stitchesPerInch = 18
        res.dirty = true
        val blocks = mutableListOf<Material>()
        val materialByColor = mutableMapOf<Int, Material>()
        var index = 0
        palette.forEach { (_, p) ->
            val b = Material()
            b.id = index
            b.index = index
            // Symbol codes cycle through 222 values starting at 33, and each further 222 entries
            // move to the next font, so index 230 gives code 41 in CrossStitch4.
            val symbolCode = (33 + (index % 222))
            val page = (index / 222)
            b.symbols = Symbols(symbolCode)
            b.fontName = "CrossStitch${page + 3}"
            if (p.floss2 != null) {
                b.blend(p.floss1, p.floss2!!)
            } else {
                b.applyColor(p.floss1)
            }
            blocks.add(b)
            // When a color appears twice in the palette, pixels get the later material, while both
            // materials stay in blocks.
            materialByColor[p.color] = b
            index++
        }
        res.blocks = blocks.toTypedArray()

        // stitch
        val fullStitches = mutableListOf<Piece>()
        for (x in 0..<map.width) {
            for (y in 0..<map.height) {
                val color = map.getPixel(x, y)
                val block = materialByColor[color]
                // Pixels whose color has no palette entry get no stitch.
                if (block != null) {
                    fullStitches.add(Piece(StitchType.Full, x, y, block))
                }
            }
        }
        res.addFullStitches(fullStitches.toTypedArray())

        return with(PatternLoader) { res.finishPattern() }
    }
}
