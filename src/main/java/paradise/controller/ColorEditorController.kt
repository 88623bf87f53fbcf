/*
 * Edits one material's color, strand counts and symbol inside a dialog. setData must run first to
 * hand over the owner stage, dialog, pattern and material; requestFocus then loads the material
 * into the controls and draws the preview and the symbol. Text typed into the two color combos is
 * looked up in the selected palette, which shades the small swatch panes and redraws the preview
 * as a solid fill or a two-color blend. onBtnSaveClick writes the sliders and the chosen codes
 * back into the material and consumes the event when a code is missing from a non-custom palette.
 * The last selected palette index lives in the companion object, so every editor opened later in
 * the process starts on it.
 */
package paradise.controller

import java.net.URL
import java.util.ResourceBundle
import javafx.event.ActionEvent
import javafx.geometry.Insets
import javafx.scene.canvas.Canvas
import javafx.scene.control.Alert
import javafx.scene.control.Alert.AlertType
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.CheckBox
import javafx.scene.control.ChoiceBox
import javafx.scene.control.ColorPicker
import javafx.scene.control.ComboBox
import javafx.scene.control.Dialog
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.Slider
import javafx.scene.input.MouseEvent
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.CornerRadii
import javafx.scene.layout.Pane
import javafx.scene.paint.Color
import javafx.scene.paint.CycleMethod
import javafx.scene.paint.LinearGradient
import javafx.scene.paint.Stop
import javafx.scene.shape.Rectangle
import javafx.scene.text.TextAlignment
import javafx.stage.Stage
import javafx.stage.Window
import javafx.util.Callback
import kotlin.math.roundToInt
import paradise.dialog.DialogFactory
import paradise.model.Floss
import paradise.model.Material
import paradise.model.PaletteRegistry
import paradise.model.ThreadBrand
import paradise.pattern2.CrossStitchPattern
import paradise.resource.FontLoader
import paradise.shapes.StitchType

class ColorEditorController: BaseController() {

    lateinit var fxCheckAutoPaletteSwitch: CheckBox
    lateinit var fxComboColor2: ComboBox<Floss>
    lateinit var fxComboPalette: ChoiceBox<ThreadBrand>
    lateinit var fxComboColor1: ComboBox<Floss>
    lateinit var fxCbBlend: CheckBox
    lateinit var fxPaneColor: Pane
    lateinit var fxColorPicker: ColorPicker
    lateinit var fxSymbolCanvas: Canvas
    lateinit var fxFontInfoText: Label
    lateinit var fxColor1Pane: Pane
    lateinit var fxColor2Pane: Pane
    lateinit var fxBackStitchStrandSlider: Slider
    lateinit var fxHalfStitchStrandSlider: Slider
    lateinit var fxFullStitchStrandSlider: Slider

    /**
     * pattern, material and dialog are assigned only in setData, so requestFocus and the click
     * handlers must not run before it.
     */
    private lateinit var pattern: CrossStitchPattern
    private lateinit var material: Material
    private lateinit var dialog: Dialog<*>
    private val converter = ColorStringConverter()

    override fun initialize(location: URL, resources: ResourceBundle) {
        super.initialize(location, resources)

        fxCheckAutoPaletteSwitch.isSelected = readPref(PREF_AUTO_PALETTE_SWITCH, true)

        // This listener is registered before the items are filled, so the palette assignment below
        // also fills the color lists.
        fxComboPalette.valueProperty().addListener { _/*value*/, _/*oldValue*/, newValue ->
            if (newValue != null) {
                // Colors are ordered by code length and then by code, so "310" sorts before "3865"
                // and "5" sorts before "10".
                val colors = newValue.colors.sortedWith(compareBy(CodeLengthKey, CodeKey))
                fxComboColor1.items.clear()
                fxComboColor1.items.addAll(colors)
                // Both combos share one items list, so clearing it for a new palette empties both
                // of them.
                fxComboColor2.items = fxComboColor1.items
                // The index is recorded only for palettes other than 251, so the automatic switch
                // below can return to the last such palette.
                if (newValue.code != 251)  // not custom
                    paletteIndex = fxComboPalette.items.indexOf(newValue)
            }
        }

        fxComboPalette.items.clear()
        fxComboPalette.items.addAll(PaletteRegistry.colors)
        // paletteIndex is shared through the companion object, so a new dialog opens on the
        // palette that was last chosen.
        fxComboPalette.value = fxComboPalette.items[paletteIndex]

        // Codes shorter than two characters are not looked up: typing "3", "31", "310" resolves
        // only "31" and "310".
        fxComboColor1.editor.textProperty().addListener { _/*value*/, oldValue, newValue ->
            val palette = fxComboPalette.value
            // When the palette is 251, the auto-switch box is ticked and the text was not blank
            // before, the palette at paletteIndex is selected again.
            if (palette.code == 251/*custom*/) {
                if (oldValue.isNotBlank() && fxCheckAutoPaletteSwitch.isSelected)
                    fxComboPalette.selectionModel.select(paletteIndex)
            }
            if (newValue.length > 1) fxComboColor1.value = resolveColor(newValue, fxColor1Pane)
        }

        fxComboColor2.editor.textProperty().addListener { _/*value*/, _/*oldValue*/, newValue ->
            if (newValue.length > 1) fxComboColor2.value = resolveColor(newValue, fxColor2Pane)
            // Any non-blank second code ticks the blend box, and that box's listener then
            // refreshes the preview.
            if (newValue.isNotBlank()) fxCbBlend.isSelected = true
        }
        fxCbBlend.selectedProperty().addListener { _/*value*/, _/*oldValue*/, _/*newValue*/ -> updatePreview() }

        fxComboColor1.converter = converter
        fxComboColor1.cellFactory = Callback { createColorCell(it) }
        fxComboColor2.converter = converter
        fxComboColor2.cellFactory = Callback { createCodeCell(it) }
    }

    /**
     * Returns the palette's floss and paints the swatch in its color. When the code is not found,
     * it returns a new floss that holds only the code and clears the swatch. It always refreshes
     * the preview.
     */
    private fun resolveColor(code: String, pane: Pane): Floss {
        val colorSet = fxComboPalette.value
        var color = colorSet.findColor(code)
        if (color != null) pane.background = Background(
            BackgroundFill(
                intToColor(color.color),
                CornerRadii(5.0),
                Insets.EMPTY
            )
        )
        else {
            color = Floss()
            color.colorCode = code
            pane.background = Background.EMPTY
        }
        updatePreview()
        return color
    }

    /**
     * The preview is rebuilt from the editor texts rather than the combo values, so it follows the
     * typing as it happens.
     */
    private fun updatePreview() {
        val colorSet = fxComboPalette.value
        fxPaneColor.background = null
        val color1: Floss?
        val color2: Floss?
        color1 = colorSet.findColor(fxComboColor1.editor.text)
        color2 = colorSet.findColor(fxComboColor2.editor.text)
        // If the first code has no match, the preview is left empty whatever the second code is.
        if (color1 == null) fxPaneColor.background = Background.EMPTY
        else {
            val fxColor1 = intToColor(color1.color)
            // Whenever the first code resolves, the picker is reset to that palette color.
            fxColorPicker.value = fxColor1
            if (fxCbBlend.isSelected && color2 != null) {
                val fxColor2 = intToColor(color2.color)
                val stops: Array<Stop> = arrayOf(
                        Stop(0.0, fxColor1),
                        Stop(1.0, fxColor2)
                )
                // Proportional coordinates scale back to 0.9 px: a 90 px wide pane gives 0.01 ×
                // 90. With REFLECT, this draws diagonal stripes about a pixel wide that alternate
                // between the two colors.
                val fill = LinearGradient(
                        0.9/fxPaneColor.width, 0.0, 0.0, 0.9/fxPaneColor.height, true, CycleMethod.REFLECT,
                        *stops
                )

                fxPaneColor.background = Background(BackgroundFill(fill, CornerRadii(5.0), Insets.EMPTY))
            }
            else
                fxPaneColor.background = Background(BackgroundFill(fxColor1, CornerRadii(5.0), Insets.EMPTY))
        }
    }

    /**
     * The owner is cast to Stage, so any other kind of Window throws ClassCastException.
     */
    fun setData(owner: Window, dialog: Dialog<*>, pattern: CrossStitchPattern, material: Material) {
        stage = owner as Stage
        this.dialog = dialog
        this.pattern = pattern
        this.material = material
    }

    private fun loadMaterial() {

        val hasBlends = material.hasBlends()
        fxCbBlend.isSelected = hasBlends

        // A blended material takes its brand from its first blend entry and relies on having at
        // least two entries, since the code reads blends[0] and blends[1].
        val brandCode = if (hasBlends) material.blends[0].brandCode else material.brandCode
        var selectedBrand = fxComboPalette.items.firstOrNull { it.code == brandCode}
        if (selectedBrand != null)
            fxComboPalette.value = selectedBrand
        else {
            // A brand that is missing from the list is added to it, so the combo can show the
            // material's own palette; a brand the registry does not know either (such as 252, a
            // blend of free codes) keeps the palette already shown.
            selectedBrand = PaletteRegistry.findByCode(brandCode)
            if (selectedBrand != null) {
                fxComboPalette.items.add(selectedBrand)
                fxComboPalette.value = selectedBrand
            }
        }

        if (hasBlends) {
            // Setting the editor text fires the text listeners above, which resolve each code,
            // paint the swatches and update the preview.
            fxComboColor1.editor.text = material.blends[0].colorCode
            fxComboColor2.editor.text = material.blends[1].colorCode
        } else {
            fxComboColor1.editor.text = material.colorCode
        }

        // The picker is set after the texts because those listeners reset it to the palette color,
        // and the stored material color should be what it shows.
        fxColorPicker.value = intToColor(material.color)
        fxFullStitchStrandSlider.value = material.strands.fullStitch.toDouble()
        fxHalfStitchStrandSlider.value = material.strands.halfStitch.toDouble()
        fxBackStitchStrandSlider.value = material.strands.backStitch.toDouble()
    }

    /**
     * When the preferred and alternate symbols differ, the canvas is widened to twice its height
     * and both glyphs are drawn side by side.
     */
    private fun drawSymbol() {
        val isDoubleFont = material.symbols.preferredValue() != material.symbols.alternateValue()
        if (isDoubleFont) fxSymbolCanvas.width = fxSymbolCanvas.height * 2
        val gc = fxSymbolCanvas.graphicsContext2D
        gc.clearRect(0.0, 0.0, fxSymbolCanvas.width, fxSymbolCanvas.height)
        gc.fill = Color(0.0, 0.0, 0.0, 1.0)
        val height = fxSymbolCanvas.height.toInt()
        gc.font = FontLoader.getFont(material.fontName, height)
        val symbolIndex = material.symbols.preferredValue()
        gc.textAlign = TextAlignment.CENTER
        // With a 30 px canvas, the glyph is centered at x = 15 on baseline 15 + 10 = 25.
        // Character.toChars also handles code points outside the Basic Multilingual Plane.
        gc.fillText(String(Character.toChars(symbolIndex)), (height/2).toDouble(), (height/2 + height/3).toDouble())

        if (isDoubleFont)
            // The second glyph uses the same baseline and is centered one height to the right, at
            // x = 45 for a 30 px canvas.
            gc.fillText(String(Character.toChars(material.symbols.alternateValue())), (height + height/2).toDouble(), (height/2 + height/3).toDouble())

        fxFontInfoText.text = material.fontName + " #" + material.symbols.preferredValue() + if (isDoubleFont) " #" + material.symbols.alternateValue() else ""
    }

    fun onPaletteSelected(@Suppress("UNUSED_PARAMETER") event: MouseEvent?) {
    }

    fun onCbBlendClick(@Suppress("UNUSED_PARAMETER") event: ActionEvent?) {
    }


    fun onSetFullStitchClick(@Suppress("UNUSED_PARAMETER") event: ActionEvent?) {
        // Only stitches whose part id equals this material's id are changed, and only the half
        // kinds become Full.
        for (stitch in pattern.fullStitches) {
            if (stitch.part.id == material.id) {
                if (stitch.kind == StitchType.HalfBottom || stitch.kind == StitchType.HalfTop) {
                    stitch.kind = StitchType.Full
                }
            }
        }
        // Pressing APPLY saves through onBtnSaveClick and closes with a result, so the caller
        // refreshes its views.
        (dialog.dialogPane.lookupButton(ButtonType.APPLY) as Button).fire()
    }

    fun onSetHalfStitchClick(@Suppress("UNUSED_PARAMETER") event: ActionEvent?) {
        // Full stitches of this material all become HalfBottom, and this handler never produces
        // HalfTop.
        for (stitch in pattern.fullStitches) {
            if (stitch.part.id == material.id) {
                if (stitch.kind == StitchType.Full) {
                    stitch.kind = StitchType.HalfBottom
                }
            }
        }
        // Pressing APPLY saves through onBtnSaveClick and closes with a result, so the caller
        // refreshes its views.
        (dialog.dialogPane.lookupButton(ButtonType.APPLY) as Button).fire()
    }

    /**
     * When saveMaterial reports failure, the event is consumed so the button action goes no
     * further. A null event is accepted.
     */
    fun onBtnSaveClick(event: ActionEvent?) {
        if (!saveMaterial())
            event?.consume()
    }

    private fun saveMaterial(): Boolean {
        // The preference and the strand counts are written before any validation, so they stay
        // saved even when this returns false.
        savePref(PREF_AUTO_PALETTE_SWITCH, fxCheckAutoPaletteSwitch.isSelected)

        material.strands.fullStitch = fxFullStitchStrandSlider.value.toInt()
        material.strands.halfStitch = fxHalfStitchStrandSlider.value.toInt()
        material.strands.backStitch = fxBackStitchStrandSlider.value.toInt()

        val palette = fxComboPalette.value

        // Palettes 251 and 253 skip the code lookup. A blend is stored as brand 252 with the code
        // "A + B", so "310" and "White" give "310 + White".
        if (palette.code == 251/*custom*/ || palette.code == 253) {
            if (fxCbBlend.isSelected) {
                material.brandCode = 252
                material.colorCode = fxComboColor1.editor.text + " + " + fxComboColor2.editor.text
                material.colorName = "Blend"
            }
            else {
                material.brandCode = palette.code
                material.colorCode = fxComboColor1.editor.text
                material.colorName = material.colorCode
            }
        }
        else {
            // Both codes are looked up, but the second result is used only when the blend box is
            // ticked.
            val selectedColor = palette.findColor(fxComboColor1.editor.text)
            val selectedColor2 = palette.findColor(fxComboColor2.editor.text)
            if (selectedColor == null) {
                // The message fills the #code# and #brand# placeholders and is shown without
                // blocking. The material's color stays unchanged.
                Alert(
                    AlertType.ERROR,
                    resources.getString("color_code_not_found_in_list")
                    .replace("#code#", fxComboColor1.editor.text)
                    .replace("#brand#", palette.name)
                ).show()
                return false
            } else {
                if (fxCbBlend.isSelected) {
                    if (selectedColor2 == null) {
                        Alert(
                            AlertType.ERROR,
                            resources.getString("color_code_not_found_in_list")
                                .replace("#code#", fxComboColor2.editor.text)
                                .replace("#brand#", palette.name)
                        ).show()
                        return false
                    }
                    else {
                        material.blend(selectedColor, selectedColor2)
                    }
                }
                else {
                    material.applyColor(selectedColor)
                }
            }
        }

        return true
    }

    /**
     * The material is loaded before the preview and the symbol are drawn. Selecting the whole
     * first code lets typing replace it at once.
     */
    fun requestFocus() {
        loadMaterial()
        updatePreview()
        drawSymbol()
        fxComboColor1.requestFocus()
        fxComboColor1.editor.selectAll()
    }

    fun onColorPickerAction(@Suppress("UNUSED_PARAMETER") event: ActionEvent?) {
        // The alpha byte is forced to 255. Red 1.0, green 0.5 and blue 0.0 give 255, 128 (127.5
        // rounded) and 0, so the result is 0xFFFF8000.
        material.color = (255 shl 24) or this.colorToInt(
            fxColorPicker.value
        )
        // The preview is still drawn from the palette codes. If the first code resolves, the
        // picker is reset to that color, while material.color keeps the value that was picked.
        updatePreview()
    }

    private fun colorToInt(value: Color): Int {
        return ((value.red * 255).roundToInt() shl 16) or
                ((value.green * 255).roundToInt() shl 8) or
                (value.blue * 255).roundToInt()
    }

    fun onSymbolClick(@Suppress("UNUSED_PARAMETER") event: MouseEvent?) {
                // The symbol is redrawn only when the symbols dialog returns a result.
                DialogFactory.createSymbolsDialog(stage, resources, pattern, material).showAndWait().ifPresent {
            drawSymbol()
        }
    }

    /**
     * Shows "code (name)" with a 40×20 rounded, gray-outlined swatch. Empty cells clear both the
     * text and the graphic, so reused cells do not keep old content.
     */
    class ColorCell : ListCell<Floss>() {
        public override fun updateItem(item: Floss?, empty: Boolean) {
            super.updateItem(item, empty)
            if (item != null) {
                text = item.colorCode + " (" + item.colorName + ")"
                val rectangle = Rectangle(40.0, 20.0, intToColor(item.color))
                rectangle.arcWidth = 10.0
                rectangle.arcHeight = 10.0
                rectangle.stroke = Color.GRAY
                graphic = rectangle
            } else {
                text = null
                graphic = null
            }
        }
    }

    private fun createColorCell(listView: ListView<Floss>): ListCell<Floss> {
        return ColorCell()
    }

    /**
     * The list view argument is ignored, and both combos get the same cell type.
     */
    private fun createCodeCell(listView: ListView<Floss>): ListCell<Floss> {
        return ColorCell()
    }

    companion object {
        const val PREF_AUTO_PALETTE_SWITCH = "PREF_AUTO_PALETTE_SWITCH"
        private var paletteIndex = 0


        /**
         * Only the low 24 bits are read, so any alpha byte is dropped: 0xFFFF8000 gives the opaque
         * color rgb(255, 128, 0).
         */
        fun intToColor(value: Int): Color {
            return Color.rgb(
                value shr 16 and 0xFF,
                value shr 8 and 0xFF,
                value and 0xFF
            )
        }
    }
}
