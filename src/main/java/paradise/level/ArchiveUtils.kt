package paradise.level

import java.io.File
import java.io.FileOutputStream
import org.apache.pdfbox.io.IOUtils
import paradise.util.ContrastChecker
import paradise.pattern2.CrossStitchPattern

object ArchiveUtils {
    @JvmStatic
    fun containsHoopsXpub(file: File): Boolean {
        try {
            val archive = paradise.cD.a(file)
            for (entry in archive.a()) {
                if (entry.h().equals("hoops.xpub", ignoreCase = true)) {
                    return true
                }
            }
        } catch (e: Exception) {
            // Do nothing
        }
        return false
    }

    @JvmStatic
    fun extractCss(file: File): File? {
        try {
            val archive = paradise.cD.a(file)
            for (entry in archive.a()) {
                // Only the first entry with a css extension is copied; later ones are ignored.
                if (ContrastChecker.fileExtension(entry.h()).equals("css", ignoreCase = true)) {
                    // The temp file is not removed here, so callers own deleting it.
                    val tempFile = File.createTempFile("temp_", ".css")
                    FileOutputStream(tempFile).use { outputStream ->
                        IOUtils.copy(
                            archive.a(entry),
                            outputStream
                        )
                    }
                    return tempFile
                }
            }
        } catch (e: Exception) {
            // Do nothing
        }
        // Null means no css entry was found or reading failed.
        return null
    }

    @JvmStatic
    fun loadInfo(inputFile: File): CrossStitchPattern? {
        var crossStitchPattern: CrossStitchPattern? = null
        try {
            crossStitchPattern = XpubArchive().load(inputFile.absolutePath)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return crossStitchPattern
    }
}
