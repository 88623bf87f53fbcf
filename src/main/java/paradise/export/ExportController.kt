/*
 * Runs an export dialog's form by passing edits to an ExportViewModel and redrawing every control
 * from the state it emits. Edits flow from control listeners into view model setters, and each new
 * ConvertFileUiState comes back through updateView. initialize creates the view model, so setData
 * must come after it. setData also stores the dialog that updateView closes once the state reports
 * canClose.
 */
package paradise.export

import java.io.File
import java.net.URL
import java.util.ResourceBundle
import javafx.beans.value.ChangeListener
import javafx.event.ActionEvent
import javafx.scene.Node
import javafx.scene.control.CheckBox
import javafx.scene.control.Dialog
import javafx.scene.control.Label
import javafx.scene.control.ProgressBar
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.image.ImageView
import javafx.stage.FileChooser
import javafx.stage.Stage
import javafx.stage.Window
import kotlinx.coroutines.launch
import paradise.controller.BaseController

class ExportController() : BaseController() {
    lateinit var fxImagePreview: ImageView
    lateinit var fxSavePath: Label

    lateinit var fxProgress: ProgressBar
    lateinit var fxCheckWatermarksList: CheckBox
    lateinit var fxEditWatermark: TextArea
    lateinit var fxSagaLabel: Label
    lateinit var fxEditNotes: TextArea
    lateinit var fxEditCopyrightInfo: TextField
    lateinit var fxEditDesignerInfo: TextField
    lateinit var fxEditPatternName: TextField
    lateinit var fxSagaFileName: Label
    lateinit var fxCheckSaveSaga: CheckBox
    lateinit var fxEditAccount: TextField
    lateinit var fxCheckSaveForAccount: CheckBox
    lateinit var fxDizeFileName: Label
    lateinit var fxSourceFileName: Label

    private lateinit var dialog: Dialog<*>
    private lateinit var viewModel: ExportViewModel

    /**
     * The view model takes BaseController's scope and resources. Listeners are bound inside the
     * launched coroutine, before the first state is collected.
     */
    override fun initialize(location: URL, resources: ResourceBundle) {
        super.initialize(location, resources)
        viewModel = ExportViewModel(scope, resources)
        scope.launch {
            bindListeners()
            // collect runs until the scope is cancelled, so every state emission refreshes
            // the whole view.
            viewModel.state.collect { updateView(it) }
        }
    }

    /**
     * Each listener forwards only the new value to the matching view model setter. When updateView
     * sets a checkbox or text to a different value, that control's listener fires too and hands
     * the value back to the view model.
     */
    private fun bindListeners() {
        fxCheckSaveForAccount.selectedProperty()
            .addListener(ChangeListener { _, _, newValue -> viewModel.setSaveForAccount(newValue) })
        fxCheckSaveSaga.selectedProperty()
            .addListener(ChangeListener { _, _, newValue -> viewModel.setSaveSaga(newValue) })
        fxCheckWatermarksList.selectedProperty().addListener(
            ChangeListener { _, _, newValue -> viewModel.setUseWatermarksList(newValue) })
        fxEditAccount.textProperty()
            .addListener(ChangeListener { _, _, newValue -> viewModel.setAccount(newValue) })
        fxEditPatternName.textProperty()
            .addListener(ChangeListener { _, _, newValue -> viewModel.setPatternName(newValue) })
        fxEditDesignerInfo.textProperty()
            .addListener(ChangeListener { _, _, newValue -> viewModel.setDesignedBy(newValue) })
        fxEditCopyrightInfo.textProperty()
            .addListener(ChangeListener { _, _, newValue -> viewModel.setCopyright(newValue) })
        fxEditNotes.textProperty()
            .addListener(ChangeListener { _, _, newValue -> viewModel.setNotes(newValue) })
        fxEditWatermark.textProperty()
            .addListener(ChangeListener { _, _, newValue -> viewModel.setWatermarkText(newValue) })
    }

    /**
     * Writes the whole state into the controls on every emission, including enable flags, preview
     * and closing.
     */
    private fun updateView(state: ConvertFileUiState) {
        fxProgress.progress = state.progress
        TextUtils.setTextIfChanged(fxSourceFileName, state.sourceFileName)
        TextUtils.setTextIfChanged(fxSavePath, state.savePath)

        TextUtils.setTextIfChanged(fxDizeFileName, state.dizeFileName)
        TextUtils.setTextIfChanged(fxSagaFileName, state.sagaFileName)
        TextUtils.setTextIfChanged(fxEditPatternName, state.patternName)
        TextUtils.setTextIfChanged(fxEditDesignerInfo, state.designedBy)
        TextUtils.setTextIfChanged(fxEditCopyrightInfo, state.copyright)
        TextUtils.setTextIfChanged(fxEditNotes, state.notes)

        fxCheckWatermarksList.isSelected = state.useWatermarksList
        TextUtils.setTextIfChanged(fxEditWatermark, state.watermark)
        // The count is appended to the localized label, so a count of 3 shows as the
        // "watermarks_list" text followed by " (3)".
        fxCheckWatermarksList.text = resources.getString("watermarks_list") +
                " (" + state.watermarksCount + ")"

        fxCheckSaveForAccount.isSelected = state.saveForAccount
        // The account field is editable only while saving for an account is selected.
        fxEditAccount.isDisable = !state.saveForAccount
        TextUtils.setTextIfChanged(fxEditAccount, state.account)

        fxCheckSaveSaga.isSelected = state.saveSaga
        // The saga label and saga file name are greyed out unless saveSaga is true.
        for (label in listOf<Node>(fxSagaLabel, fxSagaFileName))
            label.isDisable = !state.saveSaga
        for (control in listOf<Node>(
            fxEditPatternName, fxEditDesignerInfo,
            fxEditCopyrightInfo, fxEditNotes
        ))
            control.isDisable = state.disableInfoEdit
        for (control in listOf<Node>(fxEditWatermark, fxCheckWatermarksList))
            control.isDisable = state.disableWatermarkEdit
        // A null preview leaves the image already shown in place.
        state.preview?.let { fxImagePreview.image = it }
        // The dialog field is lateinit, so a state with canClose arriving before setData would
        // throw UninitializedPropertyAccessException.
        if (state.canClose)
            dialog.close()
    }

    fun requestFocus() {
    }

    /**
     * The owner is cast to Stage, so any other Window type throws ClassCastException. The stage
     * becomes the parent of the file chooser.
     */
    fun setData(owner: Window, dialog: Dialog<*>, sourceFile: File) {
        stage = owner as Stage
        this.dialog = dialog
        viewModel.setSourceFile(sourceFile)
    }

    /**
     * Only starts the save. Progress and closing reach the view through later state emissions.
     */
    fun onBtnExportClick() = viewModel.save()

    /**
     * The chooser is prefilled from a snapshot of the current state: the proposed .dize name and
     * the initial directory. Cancelling returns null and leaves the output file unchanged.
     */
    fun onSelectFileClick(actionEvent: ActionEvent) {
        val chooser = FileChooser()
        chooser.title = resources.getString("export_title")
        chooser.initialFileName = viewModel.state.value.dizeFileName
        // Restricts the save dialog to files with the .dize extension.
        val filter = FileChooser.ExtensionFilter("Cross stitch Paradise files (*.dize)", "*.dize")
        chooser.extensionFilters.add(filter)
        chooser.initialDirectory = viewModel.state.value.initialDirectory
        val file = chooser.showSaveDialog(stage)
        if (file != null) {
            viewModel.setOutputFile(file)
        }
    }

    fun onCheckWatermarksList(actionEvent: ActionEvent) {
    }
}
