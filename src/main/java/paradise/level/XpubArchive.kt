/*
 * Reads and writes the .saga zip: load parses its hoops.xpub XML into a CrossStitchPattern, and
 * save rebuilds that XML from a pattern and zips it. Save writes the pattern info and materials
 * first. It then walks the grid in HOOP-sized squares and, for each material, writes only the
 * stitches, lines and knots inside the square, with coordinates relative to its corner; load adds
 * each corner back. Full stitches use whole cells, while lines and knots are stored as cells with
 * fractions and turned back into the pattern's half-cell units.
 */
package paradise.level

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.roundToInt
import org.w3c.dom.Element
import org.w3c.dom.NodeList
import paradise.model.BlendColor
import paradise.model.Material
import paradise.model.Symbols
import paradise.model.StrandCounts
import paradise.pattern2.CrossStitchPattern
import paradise.shapes.Circle
import paradise.shapes.Piece
import paradise.shapes.Rectangle2
import paradise.shapes.Stitch
import paradise.shapes.StitchType
import paradise.xml.XmlDocument
import paradise.xml.XmlWriter

/**
 * A .saga file: a zip holding hoops.xpub, an XML file with the pattern's info, its materials and,
 * hoop by hoop (squares of HOOP cells), each material's stitches relative to the hoop's corner.
 */
class XpubArchive {

    fun load(path: String): CrossStitchPattern {
        val zip = ZipFile(path)
        // Takes the first zip entry that the filter built from ENTRY accepts; first throws
        // NoSuchElementException when there is none.
        val entry = zip.entries().asSequence().first { EqualsIgnoreCaseFilter(ENTRY)(it.name) }
        val root = zip.getInputStream(entry).use {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement
        }
        // The whole DOM is parsed before the zip is closed, so nothing more is read from it.
        zip.close()
        val p = CrossStitchPattern(path)
        // getAttribute returns "" for a missing attribute and toInt then throws
        // NumberFormatException, so each numeric attribute read here must be present.
        p.width = root.getAttribute("width").toInt()
        p.height = root.getAttribute("height").toInt()
        p.info.patternName = root.getAttribute("title")
        p.info.designedBy = root.getAttribute("designer")
        p.info.company = root.getAttribute("company")
        p.info.copyright = root.getAttribute("copyright")
        p.info.notes = root.getAttribute("notes")
        p.fabric.fabricName = root.getAttribute("fabric")
        p.fabric.color = root.getAttribute("fabric_color").toInt()
        p.fabric.stitchesPerInch = root.getAttribute("count").toInt()
        for (m in root.getElementsByTagName("material").elements()) {
            // Both lists hold eight comma-separated integers in the order save writes them; fewer
            // values make the indexing below throw.
            val s = m.getAttribute("symbols").split(",").map { it.toInt() }
            val n = m.getAttribute("strands").split(",").map { it.toInt() }
            p.addBlock(Material(
                id = m.getAttribute("id").toInt(),
                index = m.getAttribute("index").toInt(),
                brandCode = m.getAttribute("brand").toInt(),
                color = m.getAttribute("color").toInt(),
                colorCode = m.getAttribute("code"),
                colorName = m.getAttribute("name"),
                fontName = m.getAttribute("font"),
                isBead = m.getAttribute("bead").toBoolean(),
                symbols = Symbols(s[0], s[1], s[2], s[3], s[4], s[5], s[6], s[7]),
                strands = StrandCounts().apply {
                    // Strand counts by position: full, half, quarter, back, French knot, petite,
                    // specialty, straight.
                    fullStitch = n[0]; halfStitch = n[1]; quarterStitch = n[2]; backStitch = n[3]
                    frenchKnot = n[4]; petiteStitch = n[5]; specialtyStitch = n[6]; straightStitch = n[7]
                },
                blends = m.getElementsByTagName("blend").elements().map {
                    BlendColor(it.getAttribute("brand").toInt(), it.getAttribute("color").toInt(), it.getAttribute("strand").toInt(),
                        colorCode = it.getAttribute("code"), colorName = it.getAttribute("name"))
                }.toTypedArray(),
            ))
        }
        for (hoop in root.getElementsByTagName("hoop").elements()) {
            val left = hoop.getAttribute("left").toInt()
            val top = hoop.getAttribute("top").toInt()
            for (block in hoop.getElementsByTagName("block").elements()) {
                // Blocks refer to materials by id, so the materials are all added before any hoop
                // is read.
                val part = p.findBlockById(block.getAttribute("id").toInt())
                for (e in block.getElementsByTagName("stitch").elements())
                    // Full stitches are whole cells: the relative x plus the hoop's left gives the
                    // column, so x 5 in the hoop at left 100 is column 105.
                    p.addFullStitch(Piece(type(e), e.getAttribute("x").toInt() + left, e.getAttribute("y").toInt() + top, part))
                p.addBackStitches(block.getElementsByTagName("line").elements().map {
                    // Line ends pass through half(), which adds the hoop corner and doubles the
                    // result into half-cell units.
                    Rectangle2(type(it), half(it, "start_x", left), half(it, "start_y", top), half(it, "end_x", left), half(it, "end_y", top), part)
                }.toTypedArray())
                for (e in block.getElementsByTagName("knot").elements())
                    // Knot positions convert the same way as line ends; the radius is stored
                    // unchanged.
                    p.addSmallStitch(Circle(type(e), half(e, "x", left), half(e, "y", top), e.getAttribute("radius").toInt(), part))
            }
        }
        return p
    }

    /** Writes [pattern] to [file]; the status is enabled on success, else its name is the error. */
    fun save(pattern: CrossStitchPattern, file: File): FlagSpec {
        try {
            val doc = XmlDocument()
            val root = doc.addRoot("hoops")
                .attribute("width", pattern.width).attribute("height", pattern.height)
                .attribute("title", pattern.info.patternName).attribute("designer", pattern.info.designedBy)
                .attribute("company", pattern.info.company).attribute("copyright", pattern.info.copyright)
                .attribute("notes", pattern.info.notes).attribute("fabric", pattern.fabric.fabricName)
                .attribute("fabric_color", pattern.fabric.color).attribute("count", pattern.fabric.stitchesPerInch)
            // Each material's symbols and strands become comma lists of eight values, in the order
            // load reads them back.
            for (m in pattern.blocks) {
                val s = m.symbols
                val n = m.strands
                val material = root.child("material").attribute("id", m.id).attribute("index", m.index)
                    .attribute("brand", m.brandCode).attribute("color", m.color).attribute("code", m.colorCode)
                    .attribute("name", m.colorName).attribute("font", m.fontName).attribute("bead", m.isBead)
                    .attribute("symbols", listOf(s.code, s.primaryValue, s.secondaryValue, s.quaternaryValue,
                        s.tertiaryValue, s.quinaryValue, s.symbolColor, s.backgroundColor).joinToString(","))
                    .attribute("strands", listOf(n.fullStitch, n.halfStitch, n.quarterStitch, n.backStitch,
                        n.frenchKnot, n.petiteStitch, n.specialtyStitch, n.straightStitch).joinToString(","))
                for (b in m.blends)
                    material.child("blend").attribute("brand", b.brandCode).attribute("color", b.color)
                        .attribute("strand", b.strand).attribute("code", b.colorCode).attribute("name", b.colorName)
            }
            // The ranges include the width and height, so lines and knots on the far edge land in a hoop.
            for (top in 0..pattern.height step HOOP) for (left in 0..pattern.width step HOOP) {
                val hoop = root.child("hoop").attribute("left", left).attribute("top", top)
                    .attribute("width", HOOP).attribute("height", HOOP)
                for (i in pattern.blocks.indices) {
                    val id = pattern.blocks[i].id
                    // A full stitch belongs to this hoop when its cell lies in [left, left+HOOP)
                    // and [top, top+HOOP), so column 150 falls in the hoop at left 100.
                    val stitches = pattern.fullStitches.filter { it.part.id == id && it.column in left until left + HOOP && it.row in top until top + HOOP }
                    val lines = pattern.backStitches.filter(BlockBoundsFilter(pattern, i, left, HOOP, top, HOOP))
                    // Knots and beads hold half-cell coordinates, so they are halved before the
                    // range test: column 201 is cell 100.5 and goes to the hoop at left 100.
                    val knots = (pattern.frenchKnots + pattern.beads).filter {
                        it.part.id == id && it.column / 2f >= left && it.column / 2f < left + HOOP && it.row / 2f >= top && it.row / 2f < top + HOOP
                    }
                    // A material with nothing in this hoop gets no block element.
                    if (stitches.isEmpty() && lines.isEmpty() && knots.isEmpty()) continue
                    val block = hoop.child("block").attribute("id", id)
                    for (s in stitches)
                        block.child("stitch").attribute("x", s.column - left).attribute("y", s.row - top)
                            .attribute("type", stitchTypeNameOf(this, s))
                    lines.forEach(LineStitchWriter(block, left, top, this))
                    for (k in knots)
                        // The offset is a cell fraction: column 201 in the hoop at left 100 gives
                        // 0.5, and half() on load turns (0.5 + 100) × 2 back into 201.
                        block.child("knot").attribute("x", k.column / 2f - left).attribute("y", k.row / 2f - top)
                            .attribute("radius", k.radius).attribute("type", stitchTypeNameOf(this, k))
                }
            }
            // The zip holds a single entry containing the whole XML document.
            ZipOutputStream(FileOutputStream(file)).use { zip ->
                zip.putNextEntry(ZipEntry(ENTRY))
                val writer = OutputStreamWriter(zip, Charsets.UTF_8)
                doc.writeTo(XmlWriter(writer).apply { setIndent("  ") })
                // The writer buffers characters, so it is flushed before the entry is closed;
                // closing the writer instead would also close the zip stream.
                writer.flush()
                zip.closeEntry()
            }
            return FlagSpec(true, "", arrayOf())
        } catch (e: Exception) {
            // Any exception, whether from building the XML or from writing the file, is reported
            // through the returned status instead of being thrown.
            e.printStackTrace()
            return FlagSpec(false, e.toString(), arrayOf())
        }
    }

    /**
     * Stitch kinds are stored by constant name; an unknown name makes valueOf throw
     * IllegalArgumentException.
     */
    private fun type(e: Element) = StitchType.valueOf(e.getAttribute("type"))

    // A coordinate written in cells relative to the hoop, back in half-cell units.
    private fun half(e: Element, name: String, offset: Int) = ((e.getAttribute(name).toFloat() + offset) * 2).roundToInt()

    /**
     * Turns a DOM node list into a list of its elements; getElementsByTagName yields only Element
     * nodes, so the cast holds.
     */
    private fun NodeList.elements() = (0 until length).map { item(it) as Element }

    companion object {
        private const val ENTRY = "hoops.xpub"
        /**
         * Side length of each square hoop, in cells.
         */
        private const val HOOP = 100

        /**
         * The name written as a stitch's type, which type() reads back with StitchType.valueOf.
         */
        @JvmStatic
        fun stitchTypeNameOf(archive: XpubArchive, stitch: Stitch): String = stitch.kind.name
    }
}
