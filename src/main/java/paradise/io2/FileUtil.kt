package paradise.io2

import java.io.File
import java.io.IOException
import paradise.buffer.PatternFile
import paradise.notes.PetiteStitchEncoder
import paradise.parity.OxsChartCodec
import paradise.pattern2.CrossStitchPattern

/**
 * Writers behind the save actions of the CLI, the batch tab, the convert dialog and the editor.
 */
object FileUtil {

    /**
     * Writes [pattern] as a .dize file: built-in key when [key] is null, else the account key.
     * The watermark in `pattern.notes` is stored as petite stitches in extra bottom rows, the way
     * [PatternLoader.finishPattern] reads it back; the rows are removed again after writing.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun writeBytes(pattern: CrossStitchPattern, file: File, key: ByteArray?) {
        val encoder = PetiteStitchEncoder()
        encoder.setText(pattern.notes)
        encoder.encode(pattern)
        try {
            PatternFile(pattern).save(file, key)
        } finally {
            encoder.trimLines(pattern)
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun saveDize(pattern: CrossStitchPattern, file: File, key: ByteArray?) = writeBytes(pattern, file, key)

    @JvmStatic
    @Throws(IOException::class)
    fun saveOxs(pattern: CrossStitchPattern, file: File) = OxsChartCodec().saveChart(pattern, file)

    /** Writes a Pattern Maker .xsd; a limited one stops after the stitch data (no pm/end tail). */
    @JvmStatic
    @JvmOverloads
    @Throws(IOException::class)
    fun saveXsd(pattern: CrossStitchPattern, file: File, limited: Boolean = false) =
        paradise.pattern.XsdPattern(pattern, paradise.pattern.XsdPattern.LoadOptions()).save(file, limited)

    /** Writes a .saga file (watermark encoded as for .dize); the status tells success or the error. */
    @JvmStatic
    fun loadDocument(pattern: CrossStitchPattern, file: File): paradise.level.FlagSpec {
        val encoder = PetiteStitchEncoder()
        encoder.setText(pattern.notes)
        encoder.encode(pattern)
        try {
            return paradise.level.XpubArchive().save(pattern, file)
        } finally {
            encoder.trimLines(pattern)
        }
    }

    @JvmStatic
    fun saveSaga(pattern: CrossStitchPattern, file: File) = loadDocument(pattern, file)
}
