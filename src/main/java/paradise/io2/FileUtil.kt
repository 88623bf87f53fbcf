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

    /** Writes [pattern] as a .dize file: built-in key when [key] is null, else the account key. */
    @JvmStatic
    @Throws(IOException::class)
    fun writeDize(pattern: CrossStitchPattern, file: File, key: ByteArray?) = withWatermark(pattern) {
        PatternFile(pattern).save(file, key)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun saveDize(pattern: CrossStitchPattern, file: File, key: ByteArray?) = writeDize(pattern, file, key)

    @JvmStatic
    @Throws(IOException::class)
    fun saveOxs(pattern: CrossStitchPattern, file: File) = OxsChartCodec().saveChart(pattern, file)

    /** Writes a Pattern Maker .xsd; a limited one stops after the stitch data (no pm/end tail). */
    @JvmStatic
    @JvmOverloads
    @Throws(IOException::class)
    fun saveXsd(pattern: CrossStitchPattern, file: File, limited: Boolean = false,
                options: paradise.pattern.XsdPattern.LoadOptions = paradise.pattern.XsdPattern.LoadOptions()) =
        paradise.pattern.XsdPattern(pattern, options).save(file, limited)

    /** Writes a .saga file (watermark encoded as for .dize); the status tells success or the error. */
    @JvmStatic
    fun writeSaga(pattern: CrossStitchPattern, file: File): paradise.level.FlagSpec = withWatermark(pattern) {
        paradise.level.XpubArchive().save(pattern, file)
    }

    @JvmStatic
    fun saveSaga(pattern: CrossStitchPattern, file: File) = writeSaga(pattern, file)

    /**
     * Runs [write] with the watermark in `pattern.notes` stored as petite stitches in extra bottom
     * rows, the way [PatternLoader.finishPattern] reads it back; the rows are removed afterwards.
     */
    private inline fun <T> withWatermark(pattern: CrossStitchPattern, write: () -> T): T {
        val encoder = PetiteStitchEncoder()
        encoder.setText(pattern.notes)
        // The encoder adds the rows to pattern itself, so the writer saves them with the stitches.
        encoder.encode(pattern)
        try {
            return write()
        } finally {
            // Trimmed in finally, so the extra rows are removed even when the write throws.
            encoder.trimLines(pattern)
        }
    }
}
