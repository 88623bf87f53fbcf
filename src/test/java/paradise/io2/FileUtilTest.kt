package paradise.io2

import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import paradise.buffer.PatternFile
import paradise.model.Material
import paradise.pattern2.CrossStitchPattern
import paradise.security.ContrastChecker
import paradise.shapes.Piece
import paradise.shapes.StitchType

class FileUtilTest {
    @TempDir
    lateinit var dir: Path

    private fun sample(notes: String) = CrossStitchPattern("sample").apply {
        width = 4
        height = 3
        // The ids are 7, 8 and 9, so the stitch on blocks[2] reads back with id 9.
        blocks = Array(3) { i -> Material().apply { id = 7 + i } }
        addFullStitches(arrayOf(Piece(StitchType.Full, 3, 2, blocks[2]), Piece(StitchType.Full, 1, 0, blocks[0])))
        this.notes = notes
    }

    /** The mark is stored as extra petite rows on save and stripped again on load and after the save. */
    @Test
    fun watermarkSurvivesSaveAndLoad() {
        // Cyrillic and the № sign check that text outside ASCII round-trips.
        val pattern = sample("Вышивка №1 by Anna")
        // a dot inside the name does not hide the extension
        val file = dir.resolve("rose.v2.dize").toFile()
        FileUtil.writeDize(pattern, file, null)
        // Saving must leave the pattern in memory unchanged: the height and stitch count are the
        // same as before.
        assertEquals(3, pattern.height)
        assertEquals(2, pattern.fullStitches.size)

        val loaded = PatternLoader.loadPattern(file)!!
        assertEquals("Вышивка №1 by Anna", loaded.notes)
        assertEquals(4 to 3, loaded.width to loaded.height)
        assertEquals(setOf(listOf(3, 2, 9), listOf(1, 0, 7)), loaded.fullStitches.map { listOf(it.column, it.row, it.part.id) }.toSet())
        // unset symbol slots (65535) stay unset
        assertEquals(pattern.blocks[0].symbols, loaded.blocks[0].symbols)
    }

    /** An account-keyed file opens only with the account's key; the built-in key opens a plain one. */
    @Test
    fun accountKeyedFileNeedsItsKey() {
        val key = ContrastChecker.deriveMd5Key("anna@example.com")
        val file = dir.resolve("k.dize").toFile()
        FileUtil.writeDize(sample(""), file, key)

        // Loading with a null key returns null rather than throwing.
        assertNull(PatternFile.load(file, null))
        assertNull(PatternLoader.loadPattern(file))
        assertEquals(2, PatternFile.load(file, key)!!.fullStitches.size)
    }
}
