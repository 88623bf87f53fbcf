/*
 * Lets a dialog edit one ThreadBrand in place. setData must run before anything else: it keeps the
 * owner stage, the dialog and the palette, then copies the palette into the controls. The save
 * handler reads the controls back into that same object, parsing the code and the code lists. It
 * closes the dialog only after every write has run.
 */
package paradise.controller

import java.net.URL
import java.util.ResourceBundle

import javafx.event.ActionEvent
import javafx.scene.control.CheckBox
import javafx.scene.control.Dialog
import javafx.scene.control.TextField
import javafx.stage.Stage
import javafx.stage.Window

import paradise.model.ThreadBrand

/**
 * Controller for editing one ThreadBrand. Saving writes the edits straight into the palette
 * object that was passed in.
 */
class PaletteEditor : BaseController() {
	lateinit var fxCheckIsFabric: CheckBox
	lateinit var fxCheckIsMultiColor: CheckBox
	lateinit var fxEditCode: TextField
	lateinit var fxCheckIsTrusted: CheckBox
	lateinit var fxEditPMCodes: TextField
	lateinit var fxCheckIsBead: CheckBox
	lateinit var fxCheckIsMetallic: CheckBox
	lateinit var fxEditBrand: TextField
	lateinit var fxEditInfo: TextField
	lateinit var fxEditColorsFileName: TextField
	lateinit var fxEditPMThreadName: TextField
	lateinit var fxEditName: TextField
	lateinit var fxEditShortName: TextField
	lateinit var fxEditXSPCodes: TextField

	private lateinit var dialog: Dialog<*>
	private lateinit var colorPalette: ThreadBrand

	override fun initialize(location: URL, resources: ResourceBundle) {
		super.initialize(location, resources)

	}

	fun setData(owner: Window, dialog: Dialog<*>, palette: ThreadBrand) {
		// The owner window must be a Stage, otherwise this cast throws ClassCastException.
		stage = owner as Stage
		this.dialog = dialog
		this.colorPalette = palette
		showData()
	}

	/**
	 * Заполнение полей редактора данными палитры
	 */
	private fun showData() {
		val palette = colorPalette
		fxEditCode.text = palette.code.toString()
		fxEditColorsFileName.text = palette.colorsFile
		fxEditPMThreadName.text = palette.pmThreadName
		fxEditName.text = palette.name
		fxEditShortName.text = palette.shortName
		// Codes are joined with single spaces so that the whitespace split on save restores the
		// same list, e.g. [12, 34] shows as "12 34".
		fxEditXSPCodes.text = palette.xspCodes.joinToString(" ")
		fxEditPMCodes.text = palette.pmCodes.joinToString(" ")

		fxCheckIsBead.isSelected = palette.isBead
		fxCheckIsMetallic.isSelected = palette.isMetallic
		fxCheckIsTrusted.isSelected = palette.isTrusted
		fxEditBrand.text = palette.brandName
		fxEditInfo.text = palette.info
		fxCheckIsMultiColor.isSelected = palette.isMultiColor
		fxCheckIsFabric.isSelected = palette.isFabric
	}

	fun requestFocus() {

	}

	fun onBtnSaveClick(event: ActionEvent) {
		val palette = colorPalette
		// Non-integer or blank text makes toInt throw NumberFormatException before any field
		// changes, and the dialog stays open.
		palette.code = fxEditCode.text.toInt()
		palette.colorsFile =  fxEditColorsFileName.text.trim()
		palette.pmThreadName = fxEditPMThreadName.text.trim()
		palette.name = fxEditName.text.trim()
		palette.shortName = fxEditShortName.text.trim()
		val pmCodesText = fxEditPMCodes.text.trim()
		// This splits on runs of whitespace, so several spaces between codes count as one. Blank
		// text gives an empty array.
		palette.pmCodes = if (!pmCodesText.isBlank()) pmCodesText.split(Regex("\\s+")).map({ it.toInt() }).toIntArray() else IntArray(0)
		val xspCodesText = fxEditXSPCodes.text.trim()
		// This uses the same split, so no empty string gets into the array.
		palette.xspCodes = if (!xspCodesText.isBlank()) xspCodesText.split(Regex("\\s+")).toTypedArray() else arrayOf<String>()

		palette.isBead = fxCheckIsBead.isSelected
		palette.isMetallic = fxCheckIsMetallic.isSelected
		palette.isTrusted = fxCheckIsTrusted.isSelected
		// Brand and info are stored as typed, without the trimming applied to the text fields
		// above.
		palette.brandName = fxEditBrand.text
		palette.info = fxEditInfo.text
		palette.isMultiColor = fxCheckIsMultiColor.isSelected
		palette.isFabric = fxCheckIsFabric.isSelected

		dialog.close()
	}
}
