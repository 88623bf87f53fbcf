/*
 * Controller for a dialog that gathers replace settings into a GenericOptions value. setData must
 * run before saving, because it supplies the stage and the dialog. Saving installs a result
 * converter that reads the form controls and then closes the dialog. Each group of radio choices
 * maps to an enum mode, with a fallback when none of the checked buttons is selected.
 */
package paradise.controller

import javafx.event.ActionEvent
import javafx.scene.control.ButtonType
import javafx.scene.control.CheckBox
import javafx.scene.control.Dialog
import javafx.scene.control.RadioButton
import javafx.scene.control.TextField
import javafx.scene.control.TextInputControl
import javafx.scene.control.ToggleButton
import javafx.stage.Stage
import javafx.stage.Window
import paradise.pattern2.CrossStitchPattern

class ReplaceOptionsDialog : BaseController() {

    /**
     * These controls must be assigned before use, because reading a lateinit field that is still
     * unset throws.
     */
    lateinit var fxCbUseSameCodes: CheckBox
    lateinit var fxCbUseSolidCodeForBlends: CheckBox
    lateinit var fxCbGenericCode: RadioButton
    lateinit var fxEditColorName: TextField
    lateinit var fxCbBlendToSolid: RadioButton
    lateinit var fxCbSingleColor: RadioButton
    lateinit var fxCbRandomColors: RadioButton
    lateinit var fxCbReplaceNumbers: RadioButton
    lateinit var fxCbReplaceZeros: RadioButton
    lateinit var fxEditPrefix: TextField

    private lateinit var dialog: Dialog<Any>
    private lateinit var pattern: CrossStitchPattern

    fun setData(owner: Window, dialog: Dialog<Any>, pattern: CrossStitchPattern) {
        // The cast throws if the owner window is not a Stage.
        stage = owner as Stage
        this.dialog = dialog
        this.pattern = pattern
    }

    fun onBtnSaveClick(event: ActionEvent) {
        // The lambda reads the controls only when the dialog calls it, not at click time. The
        // brand code is 251 for the generic option and 253 otherwise. Numbers fall back to
        // NO_NUMBERS, and colors to NO_REPLACE, when neither of their radio buttons is selected.
        dialog.setResultConverter {
            GenericOptions(
                fxEditPrefix.text,
                fxEditColorName.text,
                if(fxCbGenericCode.isSelected)
                    251
                else
                    253,
                if(fxCbReplaceZeros.isSelected)
                    NumberReplaceMode.REPLACE_LEADING_ZEROS
                else if(fxCbReplaceNumbers.isSelected)
                    NumberReplaceMode.REPLACE_NUMBER
                else
                    NumberReplaceMode.NO_NUMBERS,
                if(fxCbRandomColors.isSelected)
                    ColorReplaceMode.RANDOM_COLORS
                else if(fxCbSingleColor.isSelected)
                    ColorReplaceMode.SINGLE_COLOR
                else
                    ColorReplaceMode.NO_REPLACE,
                if(fxCbBlendToSolid.isSelected)
                    BlendReplaceMode.SOLID_COLOR
                else
                    BlendReplaceMode.NO_REPLACE,
                fxCbUseSameCodes.isSelected,
                fxCbUseSolidCodeForBlends.isSelected
            )
        }
        // The converter is set before closing, so it is already in place when the dialog resolves
        // its result.
        dialog.close()
    }

    /**
     * Focuses the prefix field, whose text becomes the options' prefix.
     */
    fun requestFocus() {
        fxEditPrefix.requestFocus()
    }
}
