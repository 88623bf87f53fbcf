/*
 * Drives a dialog that converts a loaded cross-stitch pattern into a dize file, optionally with a
 * saga file, and keeps every field the dialog shows in one immutable state snapshot. Choosing a
 * source file sets a default output path, loads the pattern off the UI thread, fills the info
 * fields and renders a preview. Setters change only the state, and save copies the edited state
 * back into the loaded pattern before writing. Save needs the pattern to have loaded first, since
 * the document property stays uninitialized until then.
 */
package paradise.export

import java.io.File
import java.io.IOException
import java.util.ResourceBundle

import javafx.application.Platform
import javafx.geometry.Pos
import javafx.scene.control.Alert
import javafx.scene.control.ButtonType

import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.controlsfx.control.Notifications

import paradise.security.ContrastChecker
import paradise.io2.FileUtil
import paradise.io2.PatternLoader
import paradise.pattern2.CrossStitchPattern
import paradise.preview.PreviewRenderer

class ExportViewModel(private val scope: CoroutineScope, private val strings: ResourceBundle) {
	private val mutableState = MutableStateFlow(ConvertFileUiState())
	val state = mutableState.asStateFlow()

	private lateinit var sourceFile: File
	private lateinit var outputFile: File
	private lateinit var sagaFile: File
	private lateinit var document: CrossStitchPattern

	fun setSourceFile(file: File) {
		sourceFile = file
		mutableState.update {it.copy(sourceFileName = file.name, initialDirectory = file.parentFile)}

		// The output defaults to the source path with its extension switched to dize, and the saga
		// path follows from it.
		setOutputFile(File(FileNames.replaceExtension(file.path, "dize")))

		scope.launch {
			val patternOrNull = withContext(Dispatchers.IO) {
				PatternLoader.loadPattern(sourceFile)
			}

			// If loading fails, the document and the info fields are left as they were.
			if (patternOrNull == null) return@launch
			document = patternOrNull

			val info = document.info
			mutableState.update {it.copy(
				patternName = info.patternName,
				designedBy = info.designedBy,
				copyright = info.copyright,
				notes = info.notes,
				watermark = document.notes,
				disableInfoEdit = !document.dirty,
				disableWatermarkEdit = !document.notes.isBlank()
			)}

			val preview = withContext(Dispatchers.IO) {
				// The scale is the larger of a floor and 200 divided by the longer side, using
				// integer division: a 50x40 pattern gives max(3, 4) = 4, and a 100x100 pattern
				// gives max(3, 2) = 3.
				PreviewRenderer.createPreview(document, 0, max(if (document.isEmpty()) 1 else 3, 200 / max(document.width, document.height)), null)
			}
			mutableState.update {it.copy(preview = preview.toWritableImage())}
		}
	}

	fun setOutputFile(file: File) {
		outputFile = file
		sagaFile = File(FileNames.replaceExtension(file.path, "saga"))

		mutableState.update {it.copy(
			dizeFileName = file.name,
			sagaFileName = sagaFile.name,
			savePath = file.parent
		)}
	}

	fun setUseWatermarksList(value: Boolean) {
		mutableState.update {it.copy(useWatermarksList = value)}
		// Re-run so the watermark count matches the new mode.
		setWatermarkText(state.value.watermark)
	}
	fun setSaveSaga(value: Boolean) = mutableState.update {it.copy(saveSaga = value)}
	fun setSaveForAccount(value: Boolean) = mutableState.update {it.copy(saveForAccount = value)}

	fun save(): Boolean {
		if (!state.value.disableInfoEdit) {
			val info = document.info
			info.patternName = state.value.patternName
			info.designedBy = state.value.designedBy
			info.copyright = state.value.copyright
			info.notes = state.value.notes
			if (state.value.watermark.isNotBlank()) document.notes = state.value.watermark
		}

		if (!state.value.disableWatermarkEdit && state.value.watermark.isNotBlank()) document.notes = state.value.watermark

		// The account is trimmed, so an account made only of spaces counts as empty.
		var key = state.value.account.trim()
		if (state.value.saveForAccount) {
			if (key.isBlank()) {
				val alert = Notifications.create().position(Pos.CENTER).text("Account is empty!")
				alert.showError()
				return false
			}
			val notes = document.notes
			// An account key becomes the watermark only when the pattern has no notes yet.
			if (notes.isBlank()) document.notes = key
		}

		if (state.value.useWatermarksList) {
			val list = document.notes.trim().split('\n').filter {it.isNotBlank()}
			if (list.isEmpty()) {
				val alert = Notifications.create().position(Pos.CENTER).text("Watermarks list is empty!")
				alert.showError()
				return false
			}

			// Each line gets its own file named from the output path minus its extension:
			// out/p.dize with the line A gives out/p_ plus the sanitized A, plus .dize.
			val rawFilename = outputFile.path.substringBeforeLast(".")
			mutableState.update {it.copy(progress = 0.0)}
			var currentOutputFile = File("")
			// one output file per watermark line, written in the background
			scope.launch {
				list.forEachIndexed {i, watermark ->
					withContext(Dispatchers.IO) {
						// The shared document's notes are overwritten on each pass, so after the
						// loop they hold the last line.
						document.notes = watermark
						val name = "${rawFilename}_${ContrastChecker.sanitizeFileName(watermark)}.dize"
						currentOutputFile = File(name)
						writeDocument(document, currentOutputFile, null)
						if (state.value.saveSaga) saveDocument(document, File(FileNames.replaceExtension(name, "saga")))
					}

					// Progress is reported after each file as a fraction of the list: with four
					// lines it reads 0, 0.25, 0.5, 0.75 and then 1.0.
					mutableState.update {it.copy(progress = i.toDouble() / list.size)}
				}

				mutableState.update {it.copy(progress = 1.0)}
				ContrastChecker.revealInFolder(outputFile)
				mutableState.update {it.copy(canClose = true)}
			}

			// This returns before the background writes finish, and canClose is set only when they
			// are done.
			return false
		}

		if (state.value.saveForAccount) {
			// An account save is encrypted with a key derived from the account and writes no saga
			// file.
			writeDocument(document, outputFile, ContrastChecker.deriveMd5Key(key))
		} else {
			writeDocument(document, outputFile, null)
			if (state.value.saveSaga) saveDocument(document, sagaFile)
		}
		ContrastChecker.revealInFolder(outputFile)
		mutableState.update {it.copy(canClose = true)}

		return false
	}

	private fun saveDocument(document: CrossStitchPattern, file: File) {
		val savingStatus = FileUtil.writeSaga(document, file)

		// A successful write returns quietly whether or not it reports values.
		if (savingStatus.isSuccess) {
			if (savingStatus.values.isNotEmpty()) {
				return
			}
		} else {
			// List files are written on the IO dispatcher, and an alert may only be made on the FX thread.
			Platform.runLater { Alert(Alert.AlertType.ERROR, strings.getString("save_error") + "\n" + savingStatus.name, ButtonType.OK).show() }
		}
	}

	private fun writeDocument(document: CrossStitchPattern, file: File, key: ByteArray?) {
		try {
			FileUtil.writeDize(document, file, key)
		} catch (e: IOException) {
			e.printStackTrace()
			Platform.runLater { Alert(Alert.AlertType.ERROR, strings.getString("save_error") + "\n" + e.stackTraceToString(), ButtonType.OK).show() }
		}
	}

	fun setAccount(value: String) = mutableState.update {it.copy(account = value)}
	fun setPatternName(value: String) = mutableState.update {it.copy(patternName = value)}
	fun setDesignedBy(value: String) = mutableState.update {it.copy(designedBy = value)}
	fun setCopyright(value: String) = mutableState.update {it.copy(copyright = value)}
	fun setNotes(value: String) = mutableState.update {it.copy(notes = value)}

	fun setWatermarkText(text: String) {
		// In list mode each non-blank line counts, so "a\n\nb" gives 2; otherwise any non-blank
		// text counts as 1.
		val watermarksCount = if (state.value.useWatermarksList) text.split("\n").count {it.isNotBlank()} else if (text.isNotBlank()) 1 else 0
		mutableState.update {it.copy(watermark = text, watermarksCount = watermarksCount)}
	}
}
