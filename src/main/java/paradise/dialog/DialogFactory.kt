/*
 * Builds the program's modal JavaFX dialogs from FXML layouts. Each create method loads a layout
 * with the given resource bundle and casts the loader's controller to the expected type. It then
 * hands that controller the owner window, the new Dialog and the object to edit, installs a
 * DialogPane, and routes the main button's ActionEvent through a filter into the controller. All
 * dialogs are application-modal, owned by the caller's window and resizable; they hide on a window
 * close request and, once showing, hand focus to the controller on a later FX pulse. Only the
 * material editor also restores and records its window position through the controller's
 * preference methods.
 */
package paradise.dialog

import java.io.File
import java.io.IOException
import java.util.ResourceBundle

import javafx.application.Platform
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.event.ActionEvent
import javafx.event.Event
import javafx.event.EventHandler
import javafx.fxml.FXMLLoader
import javafx.scene.Parent
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.Dialog
import javafx.scene.control.DialogEvent
import javafx.scene.control.DialogPane
import javafx.stage.Modality
import javafx.stage.Window
import javafx.stage.WindowEvent

import paradise.controller.ColorEditorController
import paradise.controller.FlossDialogController
import paradise.controller.PaletteEditor
import paradise.controller.ReplaceOptionsDialog
import paradise.controller.ScanTab
import paradise.controller.SymbolPicker
import paradise.export.ExportController
import paradise.model.Floss
import paradise.model.Material
import paradise.model.ThreadBrand
import paradise.pattern2.CrossStitchPattern

object DialogFactory {
    /**
     * Unlike the other create methods, the FXML root here is itself the DialogPane, so its button
     * types come from the layout rather than from code.
     */
    fun createEditMaterialDialog(
        owner: Window,
        resources: ResourceBundle,
        pattern: CrossStitchPattern,
        material: Material
    ): Dialog<*> {
        try {
            val loader = FXMLLoader()
            loader.location = DialogFactory::class.java.getResource("/fxml/edit_material_dialog.fxml")
            loader.resources = resources
            // load() builds the node tree and creates the controller, so getController is only
            // meaningful after this call.
            val root: Parent = loader.load()


            val editDialog = Dialog<Any>()

            // The cast fails with ClassCastException if the layout names a different controller
            // class.
            val controller: ColorEditorController = loader.getController<Any>() as ColorEditorController

            // The controller receives the Dialog before a pane is installed, so it holds a
            // reference to the dialog it belongs to but should not expect that dialog to be fully
            // configured yet.
            controller.setData(owner, editDialog, pattern, material)


            // The cast requires the layout's root element to be a DialogPane. lookupButton then
            // returns null unless that layout declares ButtonType.APPLY, and the filter call would
            // fail.
            editDialog.dialogPane = root as DialogPane
            val apply = editDialog.dialogPane.lookupButton(ButtonType.APPLY)
            // An event filter runs before the button's own action handling, so the controller sees
            // the click first and can consume it to stop the dialog's default response.
            apply.addEventFilter<ActionEvent>(
                ActionEvent.ANY
            ) { event -> controller.onBtnSaveClick(event) }

            // The window is taken from the pane installed just above, and the handler turns a
            // window close request into a plain hide of the dialog.
            editDialog.dialogPane.scene.window.onCloseRequest =
                EventHandler<WindowEvent> { event -> closeEditMaterialDialog(editDialog, event) }
            editDialog.initOwner(owner)
            editDialog.initModality(Modality.APPLICATION_MODAL)
            editDialog.isResizable = true
            editDialog.title = "Edit material"
            // onShowing fires before the dialog is on screen, which is why the focus request is
            // deferred (see onEditMaterialShowing).
            editDialog.onShowing =
                EventHandler { event: DialogEvent? -> onEditMaterialShowing(controller, event) }


            val window = editDialog.dialogPane.scene.window

            // Window position is stored per controller class
            val simpleName = controller.javaClass.name
            // A stored value is applied only when it is greater than zero; the -1 default means no
            // value was found. For example, a stored 250 sets window.x to 250.0, while a stored 0
            // or a negative value leaves the position the platform chooses.
            if (controller.readPref("PREF_DIALOG_WINDOW_POS_X$simpleName", -1) > 0) {
                window.x = controller.readPref("PREF_DIALOG_WINDOW_POS_X$simpleName", 0)
                    .toDouble()
            }
            // Same rule as for x: only a positive stored y is applied.
            if (controller.readPref(
                    "PREF_DIALOG_WINDOW_POS_Y$simpleName",
                    -1
                ) > 0
            ) {
                window.y = controller.readPref("PREF_DIALOG_WINDOW_POS_Y$simpleName", 0)
                    .toDouble()
            }

            // Every x change is written straight back under the same key, truncated toward zero by
            // toInt. For example, 312.7 is stored as 312. Dragging the window therefore saves many
            // times, and the last value wins.
            window.xProperty().addListener(ChangeListener<Number> { observable: ObservableValue<out Number?>?, oldValue: Number?, newValue: Number? ->
                controller.savePref(
                    "PREF_DIALOG_WINDOW_POS_X$simpleName",
                    newValue!!.toInt()
                )
            })

            // Mirrors the x listener for the vertical position.
            window.yProperty().addListener(ChangeListener<Number> { observable: ObservableValue<out Number?>?, oldValue: Number?, newValue: Number? ->
                controller.savePref(
                    "PREF_DIALOG_WINDOW_POS_Y$simpleName",
                    newValue!!.toInt()
                )
            })

            return editDialog
        } catch (e1: IOException) {
            // Any IOException from loading the layout is rethrown unchecked, so callers get a
            // RuntimeException rather than a checked failure.
            throw RuntimeException(e1)
        }
    }

    /**
     * Shares its layout and controller type with createSymbolsSelectionDialog. The only difference
     * in setup is the last setData argument and the title set here.
     */
    fun createSymbolsDialog(
        owner: Window,
        resources: ResourceBundle,
        pattern: CrossStitchPattern,
        material: Material
    ): Dialog<*> {
        try {
            val loader = FXMLLoader()
            loader.location = DialogFactory::class.java.getResource("/fxml/symbols_dialog.fxml")
            loader.resources = resources
            val root: Parent = loader.load()
            val symbolsDialog = Dialog<Any>()

            val controller: SymbolPicker = loader.getController<Any>() as SymbolPicker
            // The fifth argument is null here. createSymbolsSelectionDialog passes its
            // ScanMaterial in this position instead.
            controller.setData(owner, symbolsDialog, pattern, material, null)

            symbolsDialog.title = "Select symbol"
            // The loaded root becomes the content of a fresh DialogPane, and the buttons are added
            // in code rather than taken from the layout.
            val dialogPane = DialogPane()
            dialogPane.content = root
            // OK_DONE makes the button close the dialog after the filter runs, unless the
            // controller consumes the event.
            val button = ButtonType("Close", ButtonBar.ButtonData.OK_DONE)
            dialogPane.buttonTypes.add(button)
            dialogPane.lookupButton(button).addEventFilter<ActionEvent>(
                ActionEvent.ANY
            ) { event -> controller.onBtnSaveClick(event) }

            val window = symbolsDialog.dialogPane.scene.window
            window.onCloseRequest =
                EventHandler<WindowEvent> { event -> closeSymbolsDialog(symbolsDialog, event) }
            symbolsDialog.initOwner(owner)
            symbolsDialog.initModality(Modality.APPLICATION_MODAL)
            symbolsDialog.isResizable = true
            // The prepared pane, with its content and button, is installed only after owner and
            // modality are set.
            symbolsDialog.dialogPane = dialogPane
            symbolsDialog.onShowing =
                EventHandler { event: DialogEvent? -> onSymbolsShowing(controller, event) }
            // No title is set, unlike createSymbolsDialog.
            return symbolsDialog
        } catch (e1: IOException) {
            throw RuntimeException(e1)
        }
    }

    /**
     * Same layout and controller as createSymbolsDialog, but the controller is given a
     * ScanTab.ScanMaterial along with the material it wraps.
     */
    fun createSymbolsSelectionDialog(
        owner: Window,
        resources: ResourceBundle,
        pattern: CrossStitchPattern,
        scanMaterial: ScanTab.ScanMaterial
    ): Dialog<*> {
        try {
            val loader = FXMLLoader()
            loader.location = DialogFactory::class.java.getResource("/fxml/symbols_dialog.fxml")
            loader.resources = resources
            val root: Parent = loader.load()

            val symbolsSelectionDialog = Dialog<Any>()

            val controller: SymbolPicker = loader.getController<Any>() as SymbolPicker
            // The material is read from scanMaterial, and scanMaterial itself is passed in the
            // slot that createSymbolsDialog fills with null.
            controller.setData(owner, symbolsSelectionDialog, pattern, scanMaterial.material, scanMaterial)

            val dialogPane = DialogPane()
            dialogPane.content = root
            val button = ButtonType("Close", ButtonBar.ButtonData.OK_DONE)
            dialogPane.buttonTypes.add(button)
            dialogPane.lookupButton(button).addEventFilter<ActionEvent>(
                ActionEvent.ANY
            ) { event -> controller.onBtnSaveClick(event) }

            val window = symbolsSelectionDialog.dialogPane.scene.window
            window.onCloseRequest =
                EventHandler<WindowEvent> { event -> closeSymbolsSelectionDialog(symbolsSelectionDialog, event) }
            symbolsSelectionDialog.initOwner(owner)
            symbolsSelectionDialog.initModality(Modality.APPLICATION_MODAL)
            symbolsSelectionDialog.isResizable = true
            symbolsSelectionDialog.dialogPane = dialogPane
            symbolsSelectionDialog.onShowing =
                EventHandler { event: DialogEvent? ->
                    onSymbolsSelectionShowing(
                        controller,
                        event
                    )
                }

            return symbolsSelectionDialog
        } catch (e1: IOException) {
            throw RuntimeException(e1)
        }
    }

    /**
     * Edits a ThreadBrand; the controller gets no pattern.
     */
    fun createPaletteEditDialog(
        owner: Window,
        resources: ResourceBundle,
        palette: ThreadBrand
    ): Dialog<*> {
        try {
            val loader = FXMLLoader()
            loader.location = DialogFactory::class.java.getResource("/fxml/palette_edit_dialog.fxml")
            loader.resources = resources
            val root: Parent = loader.load()

            val editDialog = Dialog<Any>()

            val controller: PaletteEditor = loader.getController<Any>() as PaletteEditor
            // PaletteEditor.setData takes only owner, dialog and palette.
            controller.setData(owner, editDialog, palette)

            val dialogPane = DialogPane()
            dialogPane.content = root
            val button = ButtonType("Close", ButtonBar.ButtonData.OK_DONE)
            dialogPane.buttonTypes.add(button)
            dialogPane.lookupButton(button).addEventFilter<ActionEvent>(
                ActionEvent.ANY
            ) { event -> controller.onBtnSaveClick(event) }

            val window = editDialog.dialogPane.scene.window
            window.onCloseRequest =
                EventHandler<WindowEvent> { event -> closePaletteEditDialog(editDialog, event) }
            editDialog.initOwner(owner)
            editDialog.initModality(Modality.APPLICATION_MODAL)
            editDialog.isResizable = true
            editDialog.dialogPane = dialogPane
            editDialog.onShowing =
                EventHandler { event: DialogEvent? ->
                    onPaletteEditShowing(
                        controller,
                        event
                    )
                }
            // No title is set on this dialog.
            return editDialog
        } catch (e1: IOException) {
            throw RuntimeException(e1)
        }
    }

    /**
     * Edits a single Floss through a FlossDialogController, following the same wiring as the
     * palette editor.
     */
    fun createColorEditDialog(
        owner: Window,
        resources: ResourceBundle,
        floss: Floss
    ): Dialog<*> {
        try {
            val loader = FXMLLoader()
            loader.location = DialogFactory::class.java.getResource("/fxml/color_edit_dialog.fxml")
            loader.resources = resources
            val root: Parent = loader.load()

            val editDialog = Dialog<Any>()

            val controller: FlossDialogController = loader.getController<Any>() as FlossDialogController
            controller.setData(owner, editDialog, floss)


            val dialogPane = DialogPane()
            dialogPane.content = root
            val button = ButtonType("Close", ButtonBar.ButtonData.OK_DONE)
            dialogPane.buttonTypes.add(button)
            // A click on Close goes to onBtnSaveClick before the dialog closes.
            dialogPane.lookupButton(button).addEventFilter<ActionEvent>(
                ActionEvent.ANY
            ) { event -> controller.onBtnSaveClick(event) }

            val window = editDialog.dialogPane.scene.window
            window.onCloseRequest =
                EventHandler<WindowEvent> { event -> closeColorEditDialog(editDialog, event) }
            editDialog.initOwner(owner)
            editDialog.initModality(Modality.APPLICATION_MODAL)
            editDialog.isResizable = true
            editDialog.dialogPane = dialogPane
            editDialog.onShowing =
                EventHandler { event: DialogEvent? -> onColorEditShowing(controller, event) }
            // No title is set on this dialog.
            return editDialog
        } catch (e1: IOException) {
            throw RuntimeException(e1)
        }
    }

    /**
     * Unlike the other create methods, the title and both button labels come from the resource
     * bundle. The main button also decides for itself whether the dialog closes.
     */
    fun createConvertFileDialog(owner: Window, resources: ResourceBundle, file: File): Dialog<*> {
        try {
            val loader = FXMLLoader()
            loader.location = DialogFactory::class.java.getResource("/fxml/convert_file_dialog.fxml")
            loader.resources = resources
            val root: Parent = loader.load()
            val convertDialog = Dialog<Any>()

            val controller: ExportController = loader.getController<Any>() as ExportController
            // The File is passed through to the controller unchanged; this method does not read or
            // check it.
            controller.setData(owner, convertDialog, file)


            val dialogPane = DialogPane()
            dialogPane.content = root

            // ResourceBundle.getString throws MissingResourceException when the key is absent, and
            // that exception is not caught here.
            convertDialog.title = resources.getString("convert_dialog")

            val saveButton = ButtonType(resources.getString("save_btn"), ButtonBar.ButtonData.OK_DONE)
            dialogPane.buttonTypes.add(saveButton)
            // Keep the dialog open when the export does not succeed
            dialogPane.lookupButton(saveButton).addEventFilter<ActionEvent>(
                ActionEvent.ANY
            ) { event ->
                if (!controller.onBtnExportClick()) {
                    // Consuming the ActionEvent in the filter keeps it from reaching the button's
                    // own handling, which is what would otherwise close the dialog.
                    event.consume()
                }
            }

            // The cancel button gets no filter, so it closes the dialog through CANCEL_CLOSE
            // without calling the controller.
            val cancelButton = ButtonType(resources.getString("cancel_btn"), ButtonBar.ButtonData.CANCEL_CLOSE)
            dialogPane.buttonTypes.add(cancelButton)

            val window = convertDialog.dialogPane.scene.window
            window.onCloseRequest =
                EventHandler<WindowEvent> { event -> closeConvertFileDialog(convertDialog, event) }
            convertDialog.initOwner(owner)
            convertDialog.initModality(Modality.APPLICATION_MODAL)
            convertDialog.isResizable = true
            convertDialog.dialogPane = dialogPane
            convertDialog.onShowing =
                EventHandler { event: DialogEvent? -> onConvertFileShowing(controller, event) }

            return convertDialog
        } catch (e1: IOException) {
            throw RuntimeException(e1)
        }
    }

    /**
     * Builds the dialog whose controller is a ReplaceOptionsDialog. The button is labelled Save
     * and the title is fixed text, not taken from the bundle.
     */
    fun createGenericDialog(
        owner: Window,
        resources: ResourceBundle,
        pattern: CrossStitchPattern
    ): Dialog<*> {
        try {
            val loader = FXMLLoader()
            loader.location = DialogFactory::class.java.getResource("/fxml/generic_dialog.fxml")
            loader.resources = resources
            val root: Parent = loader.load()

            val genericDialog = Dialog<Any>()
            val controller: ReplaceOptionsDialog =
                loader.getController<Any>() as ReplaceOptionsDialog
            // The controller receives only the pattern and no material.
            controller.setData(owner, genericDialog, pattern)
            val dialogPane = DialogPane()
            dialogPane.content = root
            // Only a Save button is added; a close request from the window goes through
            // closeGenericDialog instead.
            val button = ButtonType("Save", ButtonBar.ButtonData.OK_DONE)
            dialogPane.buttonTypes.add(button)
            dialogPane.lookupButton(button).addEventFilter<ActionEvent>(
                ActionEvent.ANY
            ) { event -> controller.onBtnSaveClick(event) }
            val window = genericDialog.dialogPane.scene.window
            window.onCloseRequest =
                EventHandler<WindowEvent> { event -> closeGenericDialog(genericDialog, event) }
            genericDialog.initOwner(owner)
            genericDialog.initModality(Modality.APPLICATION_MODAL)
            genericDialog.isResizable = true
            genericDialog.dialogPane = dialogPane
            genericDialog.title = "Generic colors"
            genericDialog.onShowing =
                EventHandler { event: DialogEvent? -> onGenericShowing(controller, event) }
            return genericDialog
        } catch (e1: IOException) {
            throw RuntimeException(e1)
        }
    }

    /**
     * Each close handler below ignores the WindowEvent and calls hide() without consuming the
     * event, so the window's own close processing continues as well.
     */
    private fun closeEditMaterialDialog(dialog: Dialog<*>, event: WindowEvent?) {
        dialog.hide()
    }

    /**
     * Exists only so the runLater lambda in onEditMaterialShowing has a named target; the same
     * holds for the other requestFocus helpers.
     */
    private fun requestFocusEditMaterial(controller: ColorEditorController) {
        controller.requestFocus()
    }

    private fun onEditMaterialShowing(
        controller: ColorEditorController,
        event: Event?
    ) {
        // Platform.runLater queues the focus call to run on the FX thread after the current
        // showing event has finished, when the dialog's nodes are in a shown window. The same
        // pattern is used for every dialog below.
        Platform.runLater { requestFocusEditMaterial(controller) }
    }

    /**
     * Hides the symbol picker dialog on a window close request.
     */
    private fun closeSymbolsDialog(dialog: Dialog<*>, event: WindowEvent?) {
        dialog.hide()
    }

    private fun requestFocusSymbols(controller: SymbolPicker) {
        controller.requestFocus()
    }

    /**
     * Defers the SymbolPicker focus request in the same way as onEditMaterialShowing.
     */
    private fun onSymbolsShowing(controller: SymbolPicker, event: Event?) {
        Platform.runLater { requestFocusSymbols(controller) }
    }

    /**
     * Kept separate from closeSymbolsDialog although the body is identical, so each create method
     * has its own handler.
     */
    private fun closeSymbolsSelectionDialog(dialog: Dialog<*>, event: WindowEvent?) {
        dialog.hide()
    }

    private fun requestFocusSymbolsSelection(controller: SymbolPicker) {
        controller.requestFocus()
    }

    /**
     * The selection dialog's controller is also a SymbolPicker, so its focus call is the same as
     * for the plain symbols dialog.
     */
    private fun onSymbolsSelectionShowing(controller: SymbolPicker, event: Event?) {
        Platform.runLater { requestFocusSymbolsSelection(controller) }
    }

    /**
     * Hides the palette editor on a window close request.
     */
    private fun closePaletteEditDialog(dialog: Dialog<*>, event: WindowEvent?) {
        dialog.hide()
    }

    private fun requestFocusPaletteEdit(controller: PaletteEditor) {
        controller.requestFocus()
    }

    /**
     * Queues the PaletteEditor focus call after showing.
     */
    private fun onPaletteEditShowing(controller: PaletteEditor, event: Event?) {
        Platform.runLater { requestFocusPaletteEdit(controller) }
    }

    /**
     * Hides the floss editor on a window close request.
     */
    private fun closeColorEditDialog(dialog: Dialog<*>, event: WindowEvent?) {
        dialog.hide()
    }

    private fun requestFocusColorEdit(controller: FlossDialogController) {
        controller.requestFocus()
    }

    /**
     * Queues the FlossDialogController focus call after showing.
     */
    private fun onColorEditShowing(controller: FlossDialogController, event: Event?) {
        Platform.runLater { requestFocusColorEdit(controller) }
    }

    /**
     * A window close request only hides the convert dialog and never calls onBtnExportClick, so no
     * export is attempted on that path.
     */
    private fun closeConvertFileDialog(dialog: Dialog<*>, event: WindowEvent?) {
        dialog.hide()
    }

    private fun requestFocusConvertFile(controller: ExportController) {
        controller.requestFocus()
    }

    /**
     * Queues the ExportController focus call after showing.
     */
    private fun onConvertFileShowing(controller: ExportController, event: Event?) {
        Platform.runLater { requestFocusConvertFile(controller) }
    }

    /**
     * Hides the generic dialog on a window close request, without calling onBtnSaveClick.
     */
    private fun closeGenericDialog(dialog: Dialog<*>, event: WindowEvent?) {
        dialog.hide()
    }

    private fun requestFocusGeneric(controller: ReplaceOptionsDialog) {
        controller.requestFocus()
    }

    /**
     * Queues the ReplaceOptionsDialog focus call after showing, completing the same
     * show-then-focus sequence used by every dialog here.
     */
    private fun onGenericShowing(controller: ReplaceOptionsDialog, event: Event?) {
        Platform.runLater { requestFocusGeneric(controller) }
    }
}
