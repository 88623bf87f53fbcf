/*
 * Runs the command-line converter end to end. Each test writes a sample pattern as a .dize source
 * in a temporary folder, calls JarMain.main with stdout and stderr captured together, and checks
 * the printed message. Where a file should be written, the test reloads it with PatternLoader and
 * compares it with the sample. Tests share no state except the per-test folder.
 */
package com.garrorel.crossstitch

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import paradise.io2.FileUtil
import paradise.io2.PatternLoader
import paradise.model.Material
import paradise.pattern2.CrossStitchPattern
import paradise.shapes.Piece
import paradise.shapes.Rectangle2
import paradise.shapes.StitchType

class CLITest {
    @TempDir
    lateinit var dir: Path

    /** A 6x5 pattern with three materials, a few full/petite stitches and one back stitch. */
    private fun sample(notes: String = ""): CrossStitchPattern = CrossStitchPattern("sample").apply {
        width = 6
        height = 5
        // Material ids run 1..3, one above their array index, so blocks[1] has id 2. That is the
        // id the back-stitch check later expects. Colours are 0x10203, 0x20406 and 0x30609.
        blocks = Array(3) { i -> Material().apply { id = i + 1; index = i; color = 0x10203 * (i + 1); colorCode = "${310 + i}" } }
        addFullStitches(arrayOf(Piece(StitchType.Full, 0, 0, blocks[0]), Piece(StitchType.Full, 5, 4, blocks[1]),
            Piece(StitchType.PetiteTL, 2, 3, blocks[2])))
        addBackStitches(arrayOf(Rectangle2(StitchType.BackStitch, 0, 0, 4, 2, blocks[1])))
        this.notes = notes
    }

    /**
     * Every call writes the same a.dize, so a test that needs a marked and an unmarked source must
     * call this again rather than reuse the file.
     */
    private fun source(notes: String = ""): File = dir.resolve("a.dize").toFile().also { FileUtil.writeDize(sample(notes), it, null) }

    /** Runs the jar entry point with [args]; returns stdout + stderr. */
    private fun run(vararg args: String): String {
        val out = ByteArrayOutputStream()
        val (oldOut, oldErr) = System.out to System.err
        // Both streams go into one buffer, so a test finds its message whether the entry point
        // prints it to stdout or stderr.
        System.setOut(PrintStream(out, true)); System.setErr(PrintStream(out, true))
        // The original streams are restored in finally, so an exception from main cannot leave
        // later tests printing into a dead buffer.
        try { JarMain.main(arrayOf(*args)) } finally { System.setOut(oldOut); System.setErr(oldErr) }
        return out.toString()
    }

    /**
     * Stitches are compared as a set of plain values keyed by material id, since the reloaded
     * pattern holds new Material objects and may order stitches differently.
     */
    private fun stitches(p: CrossStitchPattern) = p.fullStitches.map { listOf(it.column, it.row, it.kind, it.part.id) }.toSet()

    @Test
    fun convertsDizeWithMark() {
        val b = dir.resolve("b.dize").toFile()
        assertTrue(run("-source", source().path, "-dize", b.path, "-mark", "Anna").contains("Success"))

        val loaded = PatternLoader.loadPattern(b)!!
        assertEquals("Anna", loaded.notes)
        assertEquals(6 to 5, loaded.width to loaded.height)
        assertEquals(stitches(sample()), stitches(loaded))
        assertEquals(listOf(0, 0, 4, 2, 2), loaded.backStitches.single().let { listOf(it.x1, it.y1, it.x2, it.y2, it.part.id) })
    }

    @Test
    fun existingOutputNeedsOverwrite() {
        val b = dir.resolve("b.dize").toFile().apply { writeText("old") }
        assertTrue(run("-source", source().path, "-dize", b.path).contains("already exist"))
        // Without -overwrite the existing file must keep its old text byte for byte.
        assertEquals("old", b.readText())

        assertTrue(run("-source", source().path, "-dize", b.path, "-overwrite").contains("Success"))
        // Width 6 shows the file now holds the converted pattern, not the old text.
        assertEquals(6, PatternLoader.loadPattern(b)!!.width)
    }

    @Test
    fun markedSourceKeepsItsMark() {
        val marked = source("Anna")
        val b = dir.resolve("b.dize").toFile()
        assertTrue(run("-source", marked.path, "-dize", b.path, "-mark", "Bob").contains("already marked"))

        // A blank mark is no conflict: the source mark is kept.
        assertTrue(run("-source", marked.path, "-dize", b.path, "-overwrite").contains("Success"))
        assertEquals("Anna", PatternLoader.loadPattern(b)!!.notes)
    }

    @Test
    fun missingSourceIsReported() {
        val b = dir.resolve("b.dize").toFile()
        assertTrue(run("-source", dir.resolve("none.dize").toString(), "-dize", b.path).contains("Source file not found"))
        // A missing source must not leave even an empty output file.
        assertTrue(!b.exists())
    }

    @Test
    fun accountOutputDiffersFromPlain() {
        val plain = dir.resolve("plain.dize").toFile()
        val account = dir.resolve("account.dize").toFile()
        run("-source", source().path, "-dize", plain.path)
        assertTrue(run("-source", source().path, "-dize", account.path, "-account", "anna@example.com").contains("Success"))
        assertTrue(account.length() > 0)
        assertTrue(!plain.readBytes().contentEquals(account.readBytes()))
        // Same frame up to the mode: 1 = account key, 2 = built-in key.
        assertArrayEquals(plain.readBytes().copyOf(6), account.readBytes().copyOf(6))
        // slice(6..7) is inclusive, so exactly two bytes are compared.
        assertEquals(listOf<Byte>(0, 1), account.readBytes().slice(6..7))
        assertEquals(listOf<Byte>(0, 2), plain.readBytes().slice(6..7))
    }
}
