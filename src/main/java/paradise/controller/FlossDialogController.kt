/*
 * Edits one Floss inside a Dialog. setData copies the floss into the controls, with brand name and
 * code shown only as labels and the color as a filled swatch. onBtnSaveClick writes the edited
 * fields back onto that same object and closes the dialog, so the caller sees the changes through
 * its own reference.
 */
package paradise.controller

import java.net.URL
import java.util.ResourceBundle
import javafx.event.ActionEvent
import javafx.geometry.Insets
import javafx.scene.control.CheckBox
import javafx.scene.control.Dialog
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.CornerRadii
import javafx.scene.layout.Pane
import javafx.stage.Stage
import javafx.stage.Window
import paradise.model.Floss

class FlossDialogController : BaseController() {
    lateinit var fxEditBrandName: Label
    lateinit var fxEditBrandCode: Label
    lateinit var fxCheckUseInConverter: CheckBox
    lateinit var fxCheckIsMultiColor: CheckBox
    lateinit var fxCheckIsMetallic: CheckBox
    lateinit var fxEditDescription: TextField
    lateinit var fxPaneColor: Pane
    lateinit var fxEditColorCodes: TextField
    private lateinit var dialog: Dialog<*>
    private lateinit var floss: Floss

    override fun initialize(location: URL, resources: ResourceBundle) {
        super.initialize(location, resources)
    }

    /**
     * Call this after the FXML controls are filled, since populateFields reads them. setup is
     * never called, so mainController and application stay unassigned and reading them throws. An
     * owner that is not a Stage makes the cast throw.
     */
    fun setData(owner: Window, dialog: Dialog<*>, floss: Floss) {
        super.stage = owner as Stage
        this.dialog = dialog
        this.floss = floss

        populateFields()
    }

    private fun populateFields() {
        fxEditBrandCode.text = floss.brandCode.toString()
        fxEditBrandName.text = floss.brandName
        fxEditDescription.text = floss.colorName
        fxEditColorCodes.text = floss.colorCode
        fxPaneColor.background =
            Background(BackgroundFill(ColorEditorController.intToColor(floss.color), CornerRadii(5.0), Insets.EMPTY))
        fxCheckIsMetallic.isSelected = floss.isMetallic
        fxCheckIsMultiColor.isSelected = floss.isMultiColor
        fxCheckUseInConverter.isSelected = floss.useInConverter
    }

    fun requestFocus() {

    }

    fun onBtnSaveClick(event: ActionEvent) {
        // Only the description, color codes and flags change; text is trimmed, so "  Red " is
        // saved as "Red".
        floss.colorName = fxEditDescription.text.trim()
        floss.colorCode = fxEditColorCodes.text.trim()
        floss.isMetallic = fxCheckIsMetallic.isSelected
        floss.isMultiColor = fxCheckIsMultiColor.isSelected
        floss.useInConverter = fxCheckUseInConverter.isSelected
        dialog.close()
    }
}
