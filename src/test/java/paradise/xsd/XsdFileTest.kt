/*
 * Tests the XSD format. sample() builds one shared pattern, saveXsd writes it into a JUnit temp
 * directory, and PatternLoader reads it back. stitches() reduces a pattern to plain lists, so two
 * patterns can be compared for equal stitch data. Other tests cover limited and truncated files,
 * section placement in XsdPattern, and conversion to dize from the command line.
 */
package paradise.xsd

import com.garrorel.crossstitch.JarMain
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import paradise.io2.FileUtil
import paradise.io2.PatternLoader
import paradise.model.BlendColor
import paradise.model.Material
import paradise.model.Symbols
import paradise.model.StrandCounts
import paradise.pattern.XsdPattern
import paradise.pattern2.CrossStitchPattern
import paradise.shapes.Circle
import paradise.shapes.Piece
import paradise.shapes.Rectangle2
import paradise.shapes.StitchType

class XsdFileTest {
    @TempDir
    lateinit var dir: Path

    companion object {
        /** Three materials (one a blend) with full, half and petite stitches, a back stitch, a knot and a bead. */
        fun sample() = CrossStitchPattern("sample").apply {
            width = 5
            height = 4
            // Material a sets a code, name, colour, symbol and strand counts, so the round trip
            // can check each of those fields.
            val a = Material(id = 0, color = 0xFF102030.toInt(), colorCode = "310", colorName = "Black", symbols = Symbols(65), strands = StrandCounts(3, 1))
            // b is the blend, and its two blend codes are compared after loading.
            val b = Material(id = 1, index = 1, color = 0xFFC01020.toInt(), blends = arrayOf(BlendColor(colorCode = "321"), BlendColor(colorCode = "322")))
            val c = Material(id = 2, index = 2, colorCode = "B5200")
            addBlock(a)
            addBlock(b)
            addBlock(c)
            addFullStitches(arrayOf(Piece(StitchType.Full, 0, 0, a), Piece(StitchType.HalfTop, 1, 1, b), Piece(StitchType.PetiteBR, 4, 3, a),
                Piece(StitchType.Full, 2, 2, c)))
            // In half-cell units, 10,8 is the far corner of the 5 by 4 grid, so this line crosses
            // the whole pattern.
            addBackStitches(arrayOf(Rectangle2(StitchType.BackStitch, 0, 0, 10, 8, b)))
            addSmallStitch(Circle(StitchType.FrenchKnot, 3, 3, 0, a))
            // The bead has a nonzero radius, so the comparison in stitches() shows that the radius
            // field survives saving.
            addSmallStitch(Circle(StitchType.Bead, 5, 7, 45, b))
        }

        /**
         * Full stitches go into a set, so their order after loading does not matter. Back stitches
         * and the joined knot and bead list must keep their order. Every stitch names its material
         * by id.
         */
        fun stitches(p: CrossStitchPattern) = listOf(
            p.fullStitches.map { listOf(it.column, it.row, it.kind, it.part.id) }.toSet(),
            p.backStitches.map { listOf(it.x1, it.y1, it.x2, it.y2, it.kind, it.part.id) },
            (p.frenchKnots + p.beads).map { listOf(it.column, it.row, it.radius, it.kind, it.part.id) })
    }

    @Test
    fun roundTripThroughXsd() {
        val file = dir.resolve("p.xsd").toFile()
        FileUtil.saveXsd(sample(), file)
        // The !! fails the test here if the loader returns null.
        val p = PatternLoader.loadPattern(file)!!

        assertEquals(5 to 4, p.width to p.height)
        assertEquals(stitches(sample()), stitches(p))
        val a = p.blocks[0]
        assertEquals(listOf("310", "Black", 0xFF102030.toInt(), Symbols(65), StrandCounts(3, 1)), listOf(a.colorCode, a.colorName, a.color, a.symbols, a.strands))
        assertEquals(listOf("321", "322"), p.blocks[1].blends.map { it.colorCode })
        // A full file stays editable.
        assertTrue(p.dirty)
    }

    /** A limited XSD lacks the tail after the stitch data and loads as protected. */
    @Test
    fun limitedXsdLoadsNotDirty() {
        val file = dir.resolve("l.xsd").toFile()
        // The third argument, true, writes the limited form.
        FileUtil.saveXsd(sample(), file, true)
        assertFalse(PatternLoader.loadPattern(file)!!.dirty)
    }

    @Test
    fun truncatedXsdFails() {
        val file = dir.resolve("t.xsd").toFile()
        FileUtil.saveXsd(sample(), file)
        // copyOf cuts the file to 3000 bytes, or pads it with zeros if it is shorter. Either way
        // the loader must reject the result.
        file.writeBytes(file.readBytes().copyOf(3000))
        // an unreadable file gives null, which the batch, the browser and the drop report as a format error
        assertNull(PatternLoader.loadPattern(file))
    }

    /** A placed section moves its knots by the placement point, as it moves its lines. */
    @Test
    fun placedSectionMovesKnotsWithItsLines() {
        val xsd = XsdPattern()
        val section = xsd.Section("sps1", "s", "")
        // The line and the knot both start at 5,7, so after placement they must still share a
        // start point, whatever offset the placement applies.
        section.lines.add(xsd.LineStitch(5, 7, 9, 7, 0, StitchType.SpecialtyStitch))
        section.knots.add(xsd.Knot(5, 7, 0, 0, StitchType.FrenchKnot))
        val placed = xsd.Section(false, false, 0, 2, 3, section)
        assertEquals(placed.lines[0].x1 to placed.lines[0].y1, placed.knots[0].x to placed.knots[0].y)
    }

    @Test
    fun cliConvertsXsdToDize() {
        val source = dir.resolve("a.xsd").toFile().also { FileUtil.saveXsd(sample(), it) }
        val target = dir.resolve("b.dize").toFile()
        // Runs the command-line entry point in the same process. The converted dize file must hold
        // the same stitches as the sample.
        JarMain.main(arrayOf("-source", source.path, "-dize", target.path))
        assertEquals(stitches(sample()), stitches(PatternLoader.loadPattern(target)!!))
    }
}
