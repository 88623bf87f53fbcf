/*
 * Round-trips the sample pattern shared with XsdFileTest through the .saga format, once by
 * FileUtil.saveSaga and once by the command-line entry with a -mark option. It compares size,
 * stitches and block fields after loading, and checks that a zip lacking the pattern content loads
 * as null.
 */
package paradise.level

import com.garrorel.crossstitch.JarMain
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import paradise.io2.FileUtil
import paradise.io2.PatternLoader
import paradise.xsd.XsdFileTest.Companion.sample
import paradise.xsd.XsdFileTest.Companion.stitches

class XpubArchiveTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun roundTripThroughSaga() {
        val file = dir.resolve("p.saga").toFile()
        // saveSaga reports its outcome as a result whose isSuccess must hold.
        assertTrue(FileUtil.saveSaga(sample(), file).isSuccess)
        val p = PatternLoader.loadPattern(file)!!

        assertEquals(5 to 4, p.width to p.height)
        assertEquals(stitches(sample()), stitches(p))
        assertEquals(sample().blocks.map { listOf(it.colorCode, it.color, it.symbols, it.strands) },
            p.blocks.map { listOf(it.colorCode, it.color, it.symbols, it.strands) })
        // A pattern freshly loaded from .saga is not marked dirty.
        assertFalse(p.dirty)
    }

    @Test
    fun cliWritesSagaWithMark() {
        val source = dir.resolve("a.xsd").toFile().also { FileUtil.saveXsd(sample(), it) }
        val saga = dir.resolve("b.saga").toFile()
        // The -mark value is written into the .saga and read back as the pattern's notes.
        JarMain.main(arrayOf("-source", source.path, "-dize", dir.resolve("b.dize").toString(), "-saga", saga.path, "-mark", "Anna"))

        val p = PatternLoader.loadPattern(saga)!!
        assertEquals("Anna", p.notes)
        assertEquals(stitches(sample()), stitches(p))
    }

    @Test
    fun sagaWithoutXpubDoesNotLoad() {
        val file = dir.resolve("e.saga").toFile()
        // A valid zip holding only other.txt, so the null comes from its contents and not from a
        // broken archive.
        ZipOutputStream(file.outputStream()).use { it.putNextEntry(ZipEntry("other.txt")); it.closeEntry() }
        assertNull(PatternLoader.loadPattern(file))
    }
}
