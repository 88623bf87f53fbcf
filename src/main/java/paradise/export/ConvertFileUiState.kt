/*
 * Holds the state of a file-conversion screen as one snapshot, from file names and pattern details
 * through watermark and save options to progress and a preview image.
 */
package paradise.export

import java.io.File
import javafx.scene.image.WritableImage

/**
 * Defaults are empty strings, a zero count, false flags, zero progress, a null preview and
 * File("") as the starting directory; error alone is a mutable var, exposed to Java as a plain
 * field.
 */
data class ConvertFileUiState(
    val sourceFileName: String = "",
    val dizeFileName: String = "",
    val sagaFileName: String = "",
    val patternName: String = "",
    val designedBy: String = "",
    val copyright: String = "",
    val notes: String = "",
    val watermark: String = "",
    val watermarksCount: Int = 0,
    val disableInfoEdit: Boolean = false,
    val disableWatermarkEdit: Boolean = false,
    val progress: Double = 0.0,
    val useWatermarksList: Boolean = false,
    val saveForAccount: Boolean = false,
    val saveSaga: Boolean = false,
    val initialDirectory: File = File(""),
    val account: String = "",
    @JvmField var error: String = "",
    val savePath: String = "",
    val canClose: Boolean = false,
    val preview: WritableImage? = null
)
