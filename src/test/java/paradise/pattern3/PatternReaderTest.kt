/*
 * Builds a minimal .hks zip from a ChunkBuffer, with a version tag, a 2x1 grid and one colour,
 * 310. It checks that PatternLoader reads the grid, the colour and the single stitch for tag
 * HKP2.1, and that it returns null when the tag is HKP3.0.
 */
package paradise.pattern3

import java.io.File
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import paradise.buffer.ChunkBuffer
import paradise.io2.PatternLoader

class PatternReaderTest {
    @TempDir
    lateinit var dir: Path

    /** An .hks archive whose .hkp entry has [tag], a 2x1 grid and one colour, 310, on the right cell. */
    private fun hks(tag: String): File {
        val data = ChunkBuffer()
        // The tag is written as raw bytes, one per character, with no length in front of it.
        tag.toByteArray().forEach { data.writeByte(it.toInt()) }
        // The first two ints are the width and height that the test expects back, 2 and 1.
        listOf(2, 1, 1, 1).forEach { data.writeInt(it) }
        data.writeLong(0)
        data.writeLong(0); data.writeString("310"); data.writeString("DMC"); listOf(0, 0, 0).forEach { data.writeByte(it) }
        data.writeLong(0)
        data.writeLong(0); data.writeByte(0)
        data.writeString("layer"); data.writeByte(1); listOf(0, 0, 2, 1, 0, 1).forEach { data.writeInt(it) }; data.writeByte(0); data.writeByte(0)
        data.writeLong(0); data.writeByte(0); data.writeDouble(1.0); data.writeLong(0)
        repeat(6) { data.writeString("") }
        data.writeLong(116_444_736_000_000_000L); data.writeLong(116_444_736_000_000_000L)
        val file = dir.resolve("$tag.hks").toFile()
        // The pattern data goes into a single entry named p.hkp.
        ZipOutputStream(file.outputStream()).use { it.putNextEntry(ZipEntry("p.hkp")); it.write(data.toBytes()) }
        return file
    }

    @Test
    fun hksLoadsItsGridAndRefusesAnUnknownVersion() {
        // HKP2.1 loads as a 2x1 pattern with one block, 310, and one full stitch at column 1, row
        // 0.
        val p = PatternLoader.loadPattern(hks("HKP2.1"))!!
        assertEquals(listOf(2, 1, "310"), listOf(p.width, p.height, p.blocks.single().colorCode))
        assertEquals(listOf(1 to 0), p.fullStitches.map { it.column to it.row })

        // The same bytes under tag HKP3.0 make loadPattern return null rather than a pattern.
        assertNull(PatternLoader.loadPattern(hks("HKP3.0")))
    }
}
