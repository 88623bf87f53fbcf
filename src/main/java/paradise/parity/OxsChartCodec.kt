/*
 * Converts cross-stitch charts between an XML file layout and the in-memory CrossStitchPattern
 * model. loadChart parses the file with VTD-XML and visits the chart's sections in a fixed order:
 * properties, palette, full stitches, part stitches, backstitches, then ornaments. Before each
 * section it moves the cursor back to the root. Palette entries become Material blocks whose ids
 * run from 0. Stitches then find their block by palindex minus one, because the palette's cloth
 * entry takes index 0. saveChart builds an XmlDocument tree using the same numbering: the cloth
 * item is written first, and each stitch's palindex is its block id plus one.
 */
package paradise.parity

import com.ximpleware.NavException
import com.ximpleware.VTDGen
import com.ximpleware.VTDNav
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.StringWriter
import paradise.xml.XmlDocument
import paradise.xml.XmlWriter
import paradise.io2.XmlAttributes
import paradise.model.Material
import paradise.model.PaletteRegistry
import paradise.model.Symbols
import paradise.pattern2.CrossStitchPattern
import paradise.shapes.Circle
import paradise.shapes.Piece
import paradise.shapes.Rectangle2
import paradise.shapes.StitchType

/**
 * An instance carries one piece of state, oxsVersion, which loadChart overwrites. Other than that,
 * each call works only on the pattern or file it is given.
 */
class OxsChartCodec {

    /**
     * Set from the properties element's oxsversion attribute by each load that finds that element.
     * saveChart writes a literal version and never reads this field.
     */
    var oxsVersion = 1.0

    @Throws(NavException::class)
    fun loadChart(path: String): CrossStitchPattern? {
        val vn = VTDGen()
        // The second argument turns namespace awareness off, so element and attribute names are
        // matched by their literal text.
        if (!vn.parseFile(path, false)) return null
        val pattern = CrossStitchPattern(path)
        // Cleared before any blocks or stitches are added, so the returned pattern does not start
        // out marked as modified.
        pattern.dirty = false

        val nav = vn.nav
        // matchElement tests the element the cursor is on, which is the root right after parsing.
        if (nav.matchElement("chart")) {
            if (nav.toElement(VTDNav.FIRST_CHILD, "properties")) {
                oxsVersion = nav.toString(nav.getAttrVal("oxsversion")).toDouble()
                val softver = nav.toString(nav.getAttrVal("software"))
                pattern.width = nav.toString(nav.getAttrVal("chartwidth")).toInt()
                pattern.height = nav.toString(nav.getAttrVal("chartheight")).toInt()
                pattern.info.patternName = XmlAttributes.getStringAttr(nav, "charttitle")
                pattern.info.designedBy = XmlAttributes.getStringAttr(nav, "author")
                pattern.info.copyright = XmlAttributes.getStringAttr(nav, "copyright")
                pattern.info.notes = XmlAttributes.getStringAttr(nav, "instructions")
                pattern.fabric.stitchesPerInch = nav.toString(nav.getAttrVal("stitchesperinch")).toInt()
                val spiy = XmlAttributes.getStringAttr(nav, "stitchesperinch_y")
                val palcount = XmlAttributes.getStringAttr(nav, "palettecount")
            }
            // The previous section leaves the cursor deep in a sibling chain, so every section
            // starts again from the root. If a section element is missing, toElement returns false
            // and the cursor stays at the root, so the item lookup on the next line searches the
            // root's own children.
            nav.toElement(VTDNav.ROOT)
            nav.toElement(VTDNav.FIRST_CHILD, "palette")
            // Counts only non-cloth items. Block ids are therefore dense from 0 in file order,
            // whatever the item's own index attribute says.
            var palindex = 0
            if (nav.toElement(VTDNav.FIRST_CHILD, "palette_item")) {
                do {
                    val index = XmlAttributes.getStringAttr(nav, "index").toInt()
                    val number = XmlAttributes.getStringAttr(nav, "number")
                    val name = XmlAttributes.getStringAttr(nav, "name")
                    val color = parseColor(XmlAttributes.getStringAttr(nav, "color"))
                    val printcolor = XmlAttributes.getStringAttr(nav, "printcolor")
                    val blendcolor = XmlAttributes.getStringAttr(nav, "blendcolor")
                    val comments = XmlAttributes.getStringAttr(nav, "comments")
                    val strands = XmlAttributes.getStringAttr(nav, "strands").toInt()
                    val symbolValue = XmlAttributes.getStringAttr(nav, "symbol").toInt()
                    val bsstrands = XmlAttributes.getStringAttr(nav, "bsstrands").toInt()
                    val bscolor = parseColor(XmlAttributes.getStringAttr(nav, "bscolor"))
                    val fontname = XmlAttributes.getStringAttr(nav, "fontname")
                    val metallic = XmlAttributes.getStringAttr(nav, "metallic")
                    val fluorescent = XmlAttributes.getStringAttr(nav, "fluorescent")
                    val locked = XmlAttributes.getStringAttr(nav, "locked")
                    val symbolcolor = XmlAttributes.getStringAttr(nav, "symbolcolor")
                    // The cloth entry sets the fabric color and name and creates no Material.
                    // Inside a do-while, continue jumps to the loop condition, so NEXT_SIBLING
                    // still advances the cursor and no id is used up.
                    if (number.equals("cloth", ignoreCase = true)) {
                        pattern.fabric.color = color
                        pattern.fabric.fabricName = comments
                        continue
                    }
                    val block = Material()
                    block.id = palindex++
                    block.index = block.id
                    if (fontname.isNotBlank())
                        block.fontName = fontname
                    block.symbols = Symbols(symbolValue)
                    // Small symbol codes are moved up by 32, so symbol 5 becomes code 37, and
                    // codes above 32 are kept as they are. saveChart subtracts 32 from
                    // preferredValue to reverse this.
                    if (block.symbols.code <= 32)
                        block.symbols.code = block.symbols.code + 32
                    if (symbolcolor.isNotBlank())
                        block.symbols.symbolColor = parseColor(symbolcolor)
                    block.strands.fullStitch = strands
                    block.strands.backStitch = bsstrands
                    // A number without a space is a bare color code under brand 0. For "ABC 310",
                    // the first space-separated token goes to PaletteRegistry.codeOf, and
                    // everything after the first space, trimmed, becomes the code "310".
                    if (number.indexOf(" ") == -1) {
                        block.brandCode = 0
                        block.colorCode = number.trim()
                    } else {
                        block.brandCode = PaletteRegistry.codeOf(number.split(" ").first())
                        block.colorCode = number.substring(number.indexOf(" ")).trim()
                    }
                    block.color = color
                    block.colorName = name
                    pattern.addBlock(block)
                } while (nav.toElement(VTDNav.NEXT_SIBLING))
            }
            nav.toElement(VTDNav.ROOT)
            nav.toElement(VTDNav.FIRST_CHILD, "fullstitches")
            // Only stitch elements that have both x and y are read. A palindex of 3 maps to block
            // id 2, because palette index 0 is the cloth.
            if (nav.toElement(VTDNav.FIRST_CHILD, "stitch")) {
                val full = ArrayList<Piece>()
                do {
                    if (nav.hasAttr("x") && nav.hasAttr("y")) {
                        val column = XmlAttributes.getStringAttr(nav, "x").toInt()
                        val row = XmlAttributes.getStringAttr(nav, "y").toInt()
                        val palindex = XmlAttributes.getStringAttr(nav, "palindex").toInt()
                        full.add(Piece(StitchType.Full, column, row, pattern.findBlockById(palindex - 1)))
                    }
                } while (nav.toElement(VTDNav.NEXT_SIBLING))
                // The stitches are collected and handed to the pattern in one batch once the
                // sibling loop ends.
                pattern.addFullStitches(full.toTypedArray())
            }
            nav.toElement(VTDNav.ROOT)
            nav.toElement(VTDNav.FIRST_CHILD, "partstitches")
            // In this section, direction 4 gives HalfTop and direction 3 gives HalfBottom, and
            // both are batched. Directions 2 and 1 split the cell into two diagonal halves with
            // separate colors. Those halves are added right away, and a palindex of 0 means that
            // half is left empty. Any other direction value is skipped.
            if (nav.toElement(VTDNav.FIRST_CHILD, "partstitch")) {
                val full = ArrayList<Piece>()
                do {
                    if (nav.hasAttr("x") && nav.hasAttr("y")) {
                        val column = XmlAttributes.getStringAttr(nav, "x").toInt()
                        val row = XmlAttributes.getStringAttr(nav, "y").toInt()
                        val palindex1 = XmlAttributes.getStringAttr(nav, "palindex1").toInt()
                        val palindex2 = XmlAttributes.getStringAttr(nav, "palindex2").toInt()
                        val direction = XmlAttributes.getStringAttr(nav, "direction").toInt()
                        val directionstr = XmlAttributes.getStringAttr(nav, "direction")
                        when (direction) {
                            4 -> full.add(Piece(StitchType.HalfTop, column, row, pattern.findBlockById(palindex1 - 1)))
                            3 -> full.add(Piece(StitchType.HalfBottom, column, row, pattern.findBlockById(palindex1 - 1)))
                            2 -> {
                                if (palindex1 != 0) pattern.addFullStitch(Piece(StitchType.DiagonalTL, column, row, pattern.findBlockById(palindex1 - 1)))
                                if (palindex2 != 0) pattern.addFullStitch(Piece(StitchType.DiagonalBR, column, row, pattern.findBlockById(palindex2 - 1)))
                            }
                            1 -> {
                                if (palindex1 != 0) pattern.addFullStitch(Piece(StitchType.DiagonalBL, column, row, pattern.findBlockById(palindex1 - 1)))
                                if (palindex2 != 0) pattern.addFullStitch(Piece(StitchType.DiagonalTR, column, row, pattern.findBlockById(palindex2 - 1)))
                            }
                        }
                    }
                } while (nav.toElement(VTDNav.NEXT_SIBLING))
                pattern.addFullStitches(full.toTypedArray())
            }
            nav.toElement(VTDNav.ROOT)
            nav.toElement(VTDNav.FIRST_CHILD, "backstitches")
            // A backstitch is kept only if it has x1 and y1 and its objecttype is exactly
            // "backstitch", compared case-sensitively. Its endpoints come from
            // getDoubledFloatAttr, and saveChart divides them by 2f when writing.
            if (nav.toElement(VTDNav.FIRST_CHILD, "backstitch")) {
                val full = ArrayList<Rectangle2>()
                do {
                    if (nav.hasAttr("x1") && nav.hasAttr("y1")) {
                        val tx1 = XmlAttributes.getDoubledFloatAttr(nav, "x1")
                        val ty1 = XmlAttributes.getDoubledFloatAttr(nav, "y1")
                        val tx2 = XmlAttributes.getDoubledFloatAttr(nav, "x2")
                        val ty2 = XmlAttributes.getDoubledFloatAttr(nav, "y2")
                        val palindex = XmlAttributes.getStringAttr(nav, "palindex").toInt()
                        val objecttype = XmlAttributes.getStringAttr(nav, "objecttype")
                        val sequence = XmlAttributes.getStringAttr(nav, "sequence")
                        if (objecttype.equals("backstitch", ignoreCase = false)) {
                            full.add(Rectangle2(StitchType.BackStitch, tx1, ty1, tx2, ty2, pattern.findBlockById(palindex - 1)))
                        }
                    }
                } while (nav.toElement(VTDNav.NEXT_SIBLING))
                pattern.addBackStitches(full.toTypedArray())
            }
            nav.toElement(VTDNav.ROOT)
            nav.toElement(VTDNav.FIRST_CHILD, "ornaments_inc_knots_and_beads")
            if (nav.toElement(VTDNav.FIRST_CHILD, "object")) {
                do {
                    // Ornament coordinates come from getDoubledFloatAttr. For the stitch kinds
                    // below, parity picks the quadrant and division by two gives the cell.
                    if (nav.hasAttr("x1") && nav.hasAttr("y1")) {
                        val x1 = XmlAttributes.getDoubledFloatAttr(nav, "x1")
                        val y1 = XmlAttributes.getDoubledFloatAttr(nav, "y1")
                        val palindex = XmlAttributes.getStringAttr(nav, "palindex").toInt()
                        val objecttype = XmlAttributes.getStringAttr(nav, "objecttype")
                        val direction = XmlAttributes.getStringAttr(nav, "direction")
                        // For example, x1 = 7 and y1 = 4 give odd and even, so the result is
                        // PetiteTR at cell (3, 2). The horizontalhalf, verticalhalf and fullcross
                        // branches below use the same parity table with their own stitch kinds.
                        if (objecttype.equals("quarter", ignoreCase = false)) {
                            if (Parity.isEven(x1) && Parity.isEven(y1))
                                pattern.addFullStitch(Piece(StitchType.PetiteTL, x1 / 2, y1 / 2, pattern.findBlockById(palindex - 1)))
                            else if (Parity.isOdd(x1) && Parity.isEven(y1))
                                pattern.addFullStitch(Piece(StitchType.PetiteTR, x1 / 2, y1 / 2, pattern.findBlockById(palindex - 1)))
                            else if (Parity.isEven(x1) && Parity.isOdd(y1))
                                pattern.addFullStitch(Piece(StitchType.PetiteBL, x1 / 2, y1 / 2, pattern.findBlockById(palindex - 1)))
                            else if (Parity.isOdd(x1) && Parity.isOdd(y1))
                                pattern.addFullStitch(Piece(StitchType.PetiteBR, x1 / 2, y1 / 2, pattern.findBlockById(palindex - 1)))
                        }
                        if (objecttype.equals("horizontalhalf", ignoreCase = false)) {
                            if (Parity.isEven(x1) && Parity.isEven(y1))
                                pattern.addFullStitch(Piece(StitchType.SplitHorizontalTL, x1 / 2, y1 / 2, pattern.findBlockById(palindex - 1)))
                            else if (Parity.isOdd(x1) && Parity.isEven(y1))
                                pattern.addFullStitch(Piece(StitchType.SplitHorizontalTR, x1 / 2, y1 / 2, pattern.findBlockById(palindex - 1)))
                            else if (Parity.isEven(x1) && Parity.isOdd(y1))
                                pattern.addFullStitch(Piece(StitchType.SplitHorizontalBL, x1 / 2, y1 / 2, pattern.findBlockById(palindex - 1)))
                            else if (Parity.isOdd(x1) && Parity.isOdd(y1))
                                pattern.addFullStitch(Piece(StitchType.SplitHorizontalBR, x1 / 2, y1 / 2, pattern.findBlockById(palindex - 1)))
                        }
                        if (objecttype.equals("verticalhalf", ignoreCase = false)) {
                            if (Parity.isEven(x1) && Parity.isEven(y1))
                                pattern.addFullStitch(Piece(StitchType.SplitVerticalTL, x1 / 2, y1 / 2, pattern.findBlockById(palindex - 1)))
                            else if (Parity.isOdd(x1) && Parity.isEven(y1))
                                pattern.addFullStitch(Piece(StitchType.SplitVerticalTR, x1 / 2, y1 / 2, pattern.findBlockById(palindex - 1)))
                            else if (Parity.isEven(x1) && Parity.isOdd(y1))
                                pattern.addFullStitch(Piece(StitchType.SplitVerticalBL, x1 / 2, y1 / 2, pattern.findBlockById(palindex - 1)))
                            else if (Parity.isOdd(x1) && Parity.isOdd(y1))
                                pattern.addFullStitch(Piece(StitchType.SplitVerticalBR, x1 / 2, y1 / 2, pattern.findBlockById(palindex - 1)))
                        }
                        if (objecttype.equals("fullcross", ignoreCase = false)) {
                            if (Parity.isEven(x1) && Parity.isEven(y1))
                                pattern.addFullStitch(Piece(StitchType.StraddleTL, x1 / 2, y1 / 2, pattern.findBlockById(palindex - 1)))
                            else if (Parity.isOdd(x1) && Parity.isEven(y1))
                                pattern.addFullStitch(Piece(StitchType.StraddleTR, x1 / 2, y1 / 2, pattern.findBlockById(palindex - 1)))
                            else if (Parity.isEven(x1) && Parity.isOdd(y1))
                                pattern.addFullStitch(Piece(StitchType.StraddleBL, x1 / 2, y1 / 2, pattern.findBlockById(palindex - 1)))
                            else if (Parity.isOdd(x1) && Parity.isOdd(y1))
                                pattern.addFullStitch(Piece(StitchType.StraddleBR, x1 / 2, y1 / 2, pattern.findBlockById(palindex - 1)))
                        }
                        // Beads and knots keep x1 and y1 as read, not halved, unlike the pieces
                        // above. saveChart halves them again when writing.
                        if (objecttype.equals("bead", ignoreCase = false))
                            pattern.addSmallStitch(Circle(StitchType.Bead, x1, y1, 0, pattern.findBlockById(palindex - 1)))
                        if (objecttype.equals("knot", ignoreCase = false))
                            pattern.addSmallStitch(Circle(StitchType.FrenchKnot, x1, y1, 0, pattern.findBlockById(palindex - 1)))
                        // For tent objects, direction "1" gives HalfTop and "2" gives HalfBottom,
                        // the same mapping saveChart uses when writing tents. Other direction
                        // values add nothing.
                        if (objecttype.equals("tent", ignoreCase = false)) {
                            if (direction == "1")
                                pattern.addFullStitch(Piece(StitchType.HalfTop, x1 / 2, y1 / 2, pattern.findBlockById(palindex - 1)))
                            if (direction == "2")
                                pattern.addFullStitch(Piece(StitchType.HalfBottom, x1 / 2, y1 / 2, pattern.findBlockById(palindex - 1)))
                        }
                    }
                } while (nav.toElement(VTDNav.NEXT_SIBLING))
            }
        }
        return pattern
    }

    /**
     * Builds the whole document in memory, renders it to a string, and only then writes the UTF-8
     * bytes to the file. palettecount is the block count plus one, to include the cloth item. Both
     * stitches-per-inch attributes take the fabric's single value.
     */
    @Throws(IOException::class)
    fun saveChart(pattern: CrossStitchPattern, file: File) {
        val doc = XmlDocument()
        doc.setVersion("1.0")
        doc.setEncoding("utf-8")
        val chart = doc.addRoot("chart")
        chart.child("properties")
                .attribute("oxsversion", "1.0")
                .attribute("software", "Cross Stitch Paradise converter")
                .attribute("software_version", "3.7.2")
                .attribute("chartwidth", pattern.width)
                .attribute("chartheight", pattern.height)
                .attribute("stitchesperinch", pattern.fabric.stitchesPerInch)
                .attribute("stitchesperinch_y", pattern.fabric.stitchesPerInch)
                .attribute("palettecount", pattern.blocks.size + 1)
        val palette = chart.child("palette")
        // The palette file name comes from the first block's brand only. Unknown brands, or no
        // blocks at all, fall back to the DMC file.
        val brand = pattern.blocks.firstOrNull()?.brandCode
        val filename = when (brand) {
            0 -> "DMC.rng"
            1 -> "ANCHOR.RNG"
            92 -> "Gamma.rng"
            143 -> "pnk2016.rng"
            else -> "DMC.rng"
        }
        val items = palette.attribute("filename", filename)
                .attribute("shortname", "")
        // The cloth item is written at index 0 so that material items start at 1. This matches the
        // palindex minus one lookup in loadChart.
        items.child("palette_item")
                .attribute("index", 0).attribute("strands", "2").attribute("bsstrands", "1").attribute("number", "cloth").attribute("name", "cloth")
                .attribute("color", toHexColor(pattern.fabric.color))
                .attribute("bscolor", "000000")
                .attribute("printcolor", "FFFFFF")
                .attribute("symbolcolor", "000000")
                .attribute("symbol", "0").attribute("fontname", "Cross Stitch Pro Platinum")
        var i = 0
        // The index written is the block's position plus one, while the stitch elements below
        // write palindex as part.id plus one.
        for (mat in pattern.blocks) {
            val i1 = i++
            items.child("palette_item")
                    .attribute("index", i1 + 1)
                    .attribute("strands", mat.strands.countFor(StitchType.Full))
                    .attribute("bsstrands", mat.strands.countFor(StitchType.BackStitch))
                    .attribute("number", if (mat.hasBlends())
                            mat.blends.first().colorCode + "+" +
                                    mat.blends.last().colorCode
                    else mat.colorCode)
                    .attribute("color", toHexColor(mat.color))
                    .attribute("bscolor", toHexColor(mat.color))
                    .attribute("printcolor", toHexColor(mat.color))
                    .attribute("symbolcolor", toHexColor(mat.symbols.symbolColor))
                    .attribute("symbol", mat.symbols.preferredValue() - 32)
                    .attribute("fontname", mat.fontName)
        }
        val fullStitches = chart.child("fullstitches")
        for (piece in pattern.fullStitches)
            // Only pieces of kind Full go into this section. The other kinds found in fullStitches
            // are handled in the ornaments loop below or are not written.
            if (piece.kind == StitchType.Full)
                fullStitches.child("stitch")
                        .attribute("x", piece.column)
                        .attribute("y", piece.row)
                        .attribute("palindex", piece.part.id + 1)
        chart.child("partstitches")
        val ornaments = chart.child("ornaments_inc_knots_and_beads")
        // Tent objects take the piece's column and row directly as x1 and y1. Direction "1" marks
        // HalfTop and direction "2" marks HalfBottom.
        for (piece in pattern.fullStitches) {
            if (piece.kind == StitchType.HalfTop)
                ornaments.child("object").attribute("objecttype", "tent")
                        .attribute("x1", piece.column)
                        .attribute("y1", piece.row)
                        .attribute("palindex", piece.part.id + 1)
                        .attribute("direction", "1")
            if (piece.kind == StitchType.HalfBottom)
                ornaments.child("object").attribute("objecttype", "tent")
                        .attribute("x1", piece.column)
                        .attribute("y1", piece.row)
                        .attribute("palindex", piece.part.id + 1)
                        .attribute("direction", "2")

            if (piece.kind == StitchType.QuarterTL || piece.kind == StitchType.QuarterTR ||
                    piece.kind == StitchType.QuarterBL || piece.kind == StitchType.QuarterBR)
                // Quarter and petite pieces write their left and top edges as the doubled
                // position, and both use objecttype "quarter"; petite is marked by the extra petit
                // attribute.
                ornaments.child("object").attribute("objecttype", "quarter")
                        .attribute("x1", piece.leftEdge)
                        .attribute("y1", piece.topEdge)
                        .attribute("palindex", piece.part.id + 1)
            if (piece.kind == StitchType.PetiteTL || piece.kind == StitchType.PetiteTR ||
                    piece.kind == StitchType.PetiteBL || piece.kind == StitchType.PetiteBR)
                ornaments.child("object").attribute("objecttype", "quarter")
                        .attribute("petit", "true")
                        .attribute("x1", piece.leftEdge)
                        .attribute("y1", piece.topEdge)
                        .attribute("palindex", piece.part.id + 1)
        }
        // Dividing by the Float 2f keeps the half unit, so a knot at column 5 is written with x1 =
        // 2.5 rather than a truncated 2.
        for (fs in pattern.frenchKnots)
            ornaments.child("object").attribute("objecttype", "knot")
                    .attribute("x1", fs.column / 2f)
                    .attribute("y1", fs.row / 2f)
                    .attribute("palindex", fs.part.id + 1)
        for (fs in pattern.beads)
            ornaments.child("object").attribute("objecttype", "bead")
                    .attribute("x1", fs.column / 2f)
                    .attribute("y1", fs.row / 2f)
                    .attribute("palindex", fs.part.id + 1)
        // Each backstitch's strands attribute comes from its block's backstitch strand count, and
        // its sequence is always "0".
        val backStitches = chart.child("backstitches")
        for (rt in pattern.backStitches) {
            backStitches.child("backstitch")
                    .attribute("x1", rt.x1 / 2f)
                    .attribute("y1", rt.y1 / 2f)
                    .attribute("x2", rt.x2 / 2f)
                    .attribute("y2", rt.y2 / 2f)
                    .attribute("palindex", rt.part.id + 1)
                    .attribute("objecttype", "backstitch")
                    .attribute("sequence", "0")
                    .attribute("strands", rt.part.strands.countFor(StitchType.BackStitch))
        }
        // The XML is rendered to a string first. FileOutputStream creates or truncates the file,
        // and use closes the stream even when the write throws.
        val sw = StringWriter()
        val xw = XmlWriter(sw)
        xw.setIndent("\t")
        xw.setExpandEmpty(false)
        xw.setDepth(1)
        doc.writeTo(xw)
        val xml = sw.toString().toByteArray(Charsets.UTF_8)
        FileOutputStream(file).use { it.write(xml) }
    }

    companion object {

        /**
         * Masking drops the alpha byte before formatting as six uppercase hex digits, so
         * 0xFF12AB34 becomes "12AB34".
         */
        private fun toHexColor(color: Int): String {
            return String.format("%06x", color and 0xFFFFFF).uppercase()
        }

        /**
         * Parses hex text and forces the alpha byte to opaque, so "12AB34" becomes 0xFF12AB34.
         * Empty text, non-hex text, or an eight-digit value above 7FFFFFFF makes toInt throw
         * NumberFormatException.
         */
        private fun parseColor(old: String): Int = 0xff000000.toInt() or old.toInt(16)
    }

}
