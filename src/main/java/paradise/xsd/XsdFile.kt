package paradise.xsd

import java.io.File
import paradise.geometry.PdfPoint
import paradise.model.BlendColor
import paradise.model.Material
import paradise.model.Symbols
import paradise.model.StrandCounts
import paradise.notes.MaterialNotes
import paradise.pattern.XsdPattern
import paradise.pattern2.CrossStitchPattern
import paradise.shapes.Circle
import paradise.shapes.Page
import paradise.shapes.Piece
import paradise.shapes.Polygon
import paradise.shapes.Rectangle2
import paradise.shapes.StitchType

/**
 * Reads a Pattern Maker .xsd (or keyed .pxsd) file into the model: the converse of
 * XsdPattern(pattern, options). A limited or keyed file (XsdPattern.truncated) loads as not dirty.
 */
object XsdFile {

    @JvmStatic
    fun load(file: File, key: ByteArray?): CrossStitchPattern? {
        val xsd = XsdPattern()
        // A file XsdPattern cannot read gives null, as every caller of the loader expects.
        try { xsd.load(file.absolutePath, false, key) } catch (e: java.io.IOException) { return null }
        val p = CrossStitchPattern(file.absolutePath)
        p.width = xsd.header.width
        p.height = xsd.header.height
        p.dirty = !xsd.truncated
        p.fabric.stitchesPerInch = xsd.header.beadCount
        // OR-ing in 0xFF000000 forces the colour opaque whatever the top byte held.
        p.fabric.color = xsd.author.number or 0xFF000000.toInt()
        p.fabric.fabricName = xsd.design.fabric
        p.info.patternName = xsd.design.title
        p.info.company = xsd.design.subtitle
        p.info.designedBy = xsd.design.designer
        p.info.copyright = xsd.design.copyright
        p.info.notes = xsd.design.notes

        // Thread i is the material with id i, as XsdPattern writes the materials sorted by id.
        val blocks = xsd.threads.mapIndexed { i, t ->
            val b = xsd.bounds[i]
            // bounds, colorSpecs, threadNotes, colorRanges and symbols are indexed with the
            // thread's i, so each must be at least as long as threads.
            val spec = xsd.colorSpecs[i]
            // MaterialNotes takes nine entries, so notes must hold at least nine.
            val notes = xsd.threadNotes[i].notes.map { it.text }
            Material(
                id = i,
                index = t.index,
                brandCode = t.number,
                color = t.rgb or 0xFF000000.toInt(),
                colorCode = t.code,
                colorName = t.label,
                isBead = t.kind.toInt() != 0,
                strands = StrandCounts(xsd.colorRanges[i], xsd.settings),
                symbols = Symbols(b.minX, b.minY, b.maxX, b.maxY, b.extentX, b.extentY,
                    spec.weight or 0xFF000000.toInt(), spec.color or 0xFF000000.toInt()),
                notes = MaterialNotes(notes[0], notes[1], notes[2], notes[3], notes[4], notes[5], notes[6], notes[7], notes[8]),
                blends = Array(t.stitchCount) { j -> BlendColor(brandCode = t.segments[j].index, colorCode = t.segments[j].name, strand = t.counts[j]) },
            ).also { if (xsd.symbols[i].text.isNotBlank()) it.fontName = xsd.symbols[i].text }
        }
        // Blocks are added before any stitch, and stitches look up their material in blocks by
        // index.
        blocks.forEach { p.addBlock(it) }

        for (s in xsd.stitches) p.addFullStitch(Piece(s.type, s.x, s.y, blocks[s.color]))
        p.addBackStitches(xsd.lines.map { Rectangle2(it.type, it.x1, it.y1, it.x2, it.y2, blocks[it.color]) }.toTypedArray())
        // The knot's color value goes into radius, which for beads holds the angle drawn.
        for (k in xsd.knots) p.addSmallStitch(Circle(k.type, k.x, k.y, k.color, blocks[k.thread]))

        // A placed section: its lines and knots are relative to the placement point (width, height),
        // in half cells; its outlines are in fifteenths of that unit.
        p.specialtyStitches = xsd.sections.mapNotNull { s ->
            val part = (s.lines.firstOrNull()?.color ?: s.knots.firstOrNull()?.thread)?.let { blocks[it] } ?: return@mapNotNull null
            // Half-cell placement halved to cells by integer division; for example, width 7
            // anchors at column 3.
            Page(StitchType.SpecialtyStitch, s.width / 2, s.height / 2, part).apply {
                name = s.name
                label = s.label
                note = s.description
                // Shifted by the placement point and left in half cells, like loose back stitches.
                rectangles = s.lines.map { Rectangle2(it.type, it.x1 + s.width, it.y1 + s.height, it.x2 + s.width, it.y2 + s.height, blocks[it.color]) }.toTypedArray()
                circles = s.knots.map { Circle(it.type, it.x + s.width, it.y + s.height, it.color, blocks[it.thread]) }.toTypedArray()
                // Points are flat x,y pairs; an odd last value is ignored. For example, x 30 with
                // width 4: 30/15 = 2, plus 4 gives 6 half cells, so 3 cells.
                polygons = s.segments.map { l ->
                    Polygon(Array(l.points.size / 2) { j -> PdfPoint((l.points[j * 2] / 15f + s.width) / 2f, (l.points[j * 2 + 1] / 15f + s.height) / 2f) }, part)
                }.toTypedArray()
                // Must run after all shapes are set, as bounds read them.
                updateBounds()
            }
        }.toTypedArray()
        return p
    }
}
