/*
 * Drives a batch-conversion screen that turns xsd and xsp pattern files into .dize files.
 * addFilesList walks the given files and folders into fileEntries and mirrors that list into the
 * table. startConversion hands a snapshot of the list to a worker thread, which loads each
 * pattern, optionally overrides its info, writes the output and sets the entry's status. The
 * status column reads that status through statusValue each time the table refreshes.
 * destinationPath is shared by the chooser, the worker and the stored preference.
 */
package paradise.controller

import java.io.File
import java.io.IOException
import java.net.URL
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.beans.property.SimpleStringProperty
import javafx.event.ActionEvent
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.control.ProgressBar
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.stage.DirectoryChooser
import paradise.security.ContrastChecker
import paradise.io2.FileUtil
import paradise.io2.PatternLoader

class ConvertController : BaseController() {
    lateinit var fxEditWatermark: TextField

    lateinit var fxLabelDestinationPath: Label

    lateinit var fxProgressConversion: ProgressBar

    lateinit var fxTableFiles: TableView<FileEntry>

    lateinit var fxTblColFile: TableColumn<FileEntry, String>

    lateinit var fxTblColResult: TableColumn<FileEntry, String>

    lateinit var fxBtnSelectDestinationPath: Button

    lateinit var fxCbSaveWithPattern: CheckBox

    lateinit var fxCbOverrideInfo: CheckBox

    lateinit var fxEtOverrideDesignedBy: TextField

    lateinit var fxEtOverrideCopyright: TextField

    lateinit var fxEtOverrideNotes: TextArea

    lateinit var fxCbOverrideExists: CheckBox

    /**
     * Accumulates entries across successive addFilesList calls until clearList empties it; the
     * table's items are rebuilt from it.
     */
    private val fileEntries = ArrayList<FileEntry>()
    /**
     * Empty means no folder chosen, in which case the worker converts nothing unless "save with
     * pattern" is selected.
     */
    private var destinationPath = ""

    fun onBtnSelectDestinationPathClick(event: ActionEvent?) {
        chooseDestination()
    }

    fun onBtnClearListClick(event: ActionEvent?) {
        clearList()
    }

    fun onBtnStartConversionClick(event: ActionEvent?) {
        startConversion()
    }

    fun cbSaveWithPatternClick(event: ActionEvent?) {
        // With "save with pattern" on, output goes beside each source file, so the destination
        // chooser is disabled and its label hidden.
        fxBtnSelectDestinationPath.isDisable = fxCbSaveWithPattern!!.isSelected
        fxLabelDestinationPath!!.isVisible = !fxCbSaveWithPattern!!.isSelected
    }

    fun cbSelectOverrideInfo(event: ActionEvent?) {
        toggleOverrideFields()
    }

    override fun initialize(location: URL, resources: ResourceBundle) {
        super.initialize(location, resources)

        // read recent destination path
        destinationPath = readPref(PREF_RECENT_DESTINATION, "")
        // The stored folder is shown without checking that it still exists; chooseDestination
        // checks that before using it as the dialog's start folder.
        if (destinationPath.length > 0) {
            fxLabelDestinationPath!!.text = destinationPath
        }

        // setup table
        fxTblColFile!!.setCellValueFactory { features: TableColumn.CellDataFeatures<*, *> ->
            fileNameValue(
                features as TableColumn.CellDataFeatures<FileEntry, String>
            )
        }
        fxTblColResult!!.setCellValueFactory { features: TableColumn.CellDataFeatures<*, *> ->
            statusValue(features as TableColumn.CellDataFeatures<FileEntry, String>)
        }
    }

    fun addFilesList(files: List<File>) {
        collectFiles(files)

        // update table contents
        fxTableFiles!!.items.clear()
        fxTableFiles!!.items.addAll(fileEntries)
    }

    /**
     * Folders are descended recursively, and a folder whose listing returns null counts as empty.
     * Only xsd or xsp extensions are taken, compared case-insensitively, so "rose.XSD" is
     * accepted. A file is skipped if the table already shows an entry for it.
     */
    private fun collectFiles(files: List<File>) {
        var i = 0
        while (i < files.size) {
            if (files[i].isDirectory) {
                collectFiles(listOf(*files[i].listFiles() ?: arrayOf()))
            } else {
                val extension = ContrastChecker.getExtension(files[i].name)
                if (extension.equals("xsd", true) || extension.equals("xsp", true)) {
                    // don't add already existing files
                    if (fxTableFiles!!.items.none { it.file == files[i] }) {
                        fileEntries.add(FileEntry(files[i]))
                    }
                }
            }
            i++
        }
    }

    private fun chooseDestination() {
        val chooser = DirectoryChooser()
        chooser.title = resources.getString("export_title")
        // The previous folder is offered only if it still exists on disk.
        if (destinationPath.length > 0 && File(destinationPath).exists()) {
            chooser.initialDirectory = File(destinationPath)
        }
        val selectedDirectory = chooser.showDialog(stage)
        if (selectedDirectory != null) {
            destinationPath = selectedDirectory.path
            // Stored as a preference so initialize can restore it the next time this screen opens.
            savePref(PREF_RECENT_DESTINATION, destinationPath)
            fxLabelDestinationPath!!.text = destinationPath
        }
    }

    private fun clearList() {
        fileEntries.clear()
        fxTableFiles!!.items.clear()
    }

    private fun toggleOverrideFields() {
        // The three info fields and the watermark field are editable only while the override
        // checkbox is selected.
        val disable = !fxCbOverrideInfo!!.isSelected
        fxEtOverrideDesignedBy!!.isDisable = disable
        fxEtOverrideCopyright!!.isDisable = disable
        fxEtOverrideNotes!!.isDisable = disable
        fxEditWatermark!!.isDisable = disable
    }

    private fun startConversion() {
        val saveWithPattern = fxCbSaveWithPattern!!.isSelected
        // The worker walks a copy of the list taken here, so clearing the list or adding files
        // while it runs does not change the entries it converts.
        val fileEntries = ArrayList(fileEntries)
        // Conversion runs off the JavaFX thread so the window stays responsive; every UI change
        // from inside it goes through Platform.runLater. The checkbox and text values it reads are
        // still read from this worker thread. A conversion started while another runs waits for
        // it, so two threads never write the same files at once.
        val conversionThread = Thread { synchronized(this) {
            // a destination is needed unless files are saved next to their sources
            if ((destinationPath.isNotEmpty() || saveWithPattern) && fileEntries.size > 0) {
                for (i in fileEntries.indices) {
                    val fileEntry = fileEntries[i]
                    // Saving with the pattern uses the source file's own folder and ignores
                    // destinationPath.
                    val targetPath = if (saveWithPattern) fileEntry.file.parent else destinationPath
                    val targetFileName = fileEntry.file.name
                    // Everything after the last dot of the source name is replaced, so
                    // "/in/rose.xsd" with destination "/out" becomes "/out/rose.dize".
                    val outputFile = File(targetPath + "/" + targetFileName.substring(0, targetFileName.lastIndexOf(".")) + ".dize")
                    // An existing output is left alone unless the overwrite checkbox is selected,
                    // and the entry is marked with the exists error.
                    if (outputFile.exists() && !fxCbOverrideExists!!.isSelected) {
                        fileEntry.status = FileEntry.STATUS_EXISTS_ERROR
                    } else {
                        // A null result marks the entry as a format error, and nothing is written
                        // for it.
                        val pattern = PatternLoader.loadPattern(fileEntry.file)
                        if (pattern != null) {
                            // override pattern info
                            if (fxCbOverrideInfo!!.isSelected) {
                                // Only non-empty fields replace pattern values, so a blank field
                                // keeps what the file already has. The watermark is written to the
                                // pattern's own notes, not to its info notes.
                                var value: String
                                value = fxEtOverrideDesignedBy!!.text
                                if (value.length > 0) {
                                    pattern.info.designedBy = value
                                }
                                value = fxEtOverrideCopyright!!.text
                                if (value.length > 0) {
                                    pattern.info.copyright = value
                                }
                                value = fxEtOverrideNotes!!.text
                                if (value.length > 0) {
                                    pattern.info.notes = value
                                }
                                value = fxEditWatermark!!.text
                                if (value.length > 0) {
                                    pattern.notes = value
                                }
                            }
                            try {
                                FileUtil.writeDize(pattern, outputFile, null)
                                // Status is set only after the write returns; an IOException is
                                // printed and recorded as a save error, and the loop goes on to
                                // the next file.
                                fileEntry.status = FileEntry.STATUS_OK
                            } catch (e: IOException) {
                                e.printStackTrace()
                                fileEntry.status = FileEntry.STATUS_SAVE_ERROR
                            }
                        } else {
                            fileEntry.status = FileEntry.STATUS_FORMAT_ERROR
                        }
                    }
                    // Runs once per entry on the JavaFX thread; for example, after the third of
                    // four files the bar shows 3/4 = 0.75.
                    Platform.runLater {
                        fxTableFiles!!.refresh()
                        // update progress
                        fxProgressConversion!!.progress = (i + 1) / fileEntries.size.toDouble()
                    }
                }
            }
        } }
        conversionThread.start()
    }

    /**
     * Turns an entry's status code into the column text, using resource strings for most codes.
     * New entries still hold -1, which shows as "Unknown" until the worker sets their status.
     */
    private fun statusValue(features: TableColumn.CellDataFeatures<FileEntry, String>): SimpleStringProperty {
        val status = features.value!!.status
        val text: String
        text = when (status) {
            FileEntry.STATUS_OK -> "OK"
            FileEntry.STATUS_PROCESSING -> resources.getString("processing")
            FileEntry.STATUS_FORMAT_ERROR -> resources.getString("format_error")
            FileEntry.STATUS_EXISTS_ERROR -> resources.getString("already_exists_error")
            FileEntry.STATUS_SAVE_ERROR -> resources.getString("save_error_status")
            else -> "Unknown"
        }
        return SimpleStringProperty(text)
    }

    class FileEntry(val file: File) {
        /**
         * -1 matches none of the STATUS constants and marks an entry that has not yet been
         * converted.
         */
        var status = -1

        companion object {
            const val STATUS_OK = 0
            const val STATUS_PROCESSING = 1
            const val STATUS_FORMAT_ERROR = 2
            const val STATUS_EXISTS_ERROR = 3
            const val STATUS_SAVE_ERROR = 4
        }
    }

    companion object {
        const val PREF_RECENT_DESTINATION = "PREF_RECENT_DESTINATION"
        /**
         * Shows the full absolute path, so files with the same name in different folders can be
         * told apart.
         */
        private fun fileNameValue(features: TableColumn.CellDataFeatures<FileEntry, String>): SimpleStringProperty {
            val value = features.value!!
            return SimpleStringProperty(value.file.absolutePath)
        }
    }
}
