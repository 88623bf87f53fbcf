/*
 * Helpers for zip-based pattern archives: they check for a hoops.xpub entry, copy the first CSS
 * entry to a temp file, and load the archive as a CrossStitchPattern. Failures return false or
 * null instead of throwing.
 */
package paradise.level

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipFile
import org.apache.pdfbox.io.IOUtils
import paradise.security.ContrastChecker
import paradise.pattern2.CrossStitchPattern

object ArchiveUtils {
    @JvmStatic
    fun containsHoopsXpub(file: File): Boolean {
        try {
            // Any error, including a file that isn't a zip, yields false. Entry names are compared
            // case-insensitively.
            ZipFile(file).use { archive ->
                for (entry in archive.entries()) {
                    if (entry.name.equals("hoops.xpub", ignoreCase = true)) {
                        return true
                    }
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
            val archive = ZipFile(file)
            for (entry in archive.entries()) {
                // Only the first entry whose extension is css is copied and later ones are
                // ignored. No match returns null.
                if (ContrastChecker.getExtension(entry.name).equals("css", ignoreCase = true)) {
                    // The caller receives this temp file, and nothing here deletes it.
                    val tempFile = File.createTempFile("temp_", ".css")
                    FileOutputStream(tempFile).use { outputStream ->
                        IOUtils.copy(
                            archive.getInputStream(entry),
                            outputStream
                        )
                    }
                    return tempFile
                }
            }
        } catch (e: Exception) {
            // Do nothing
        }
        return null
    }

    @JvmStatic
    fun loadXpub(inputFile: File): CrossStitchPattern? {
        var crossStitchPattern: CrossStitchPattern? = null
        try {
            // Load errors are printed and become a null result rather than being rethrown.
            crossStitchPattern = XpubArchive().load(inputFile.absolutePath)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return crossStitchPattern
    }
}
