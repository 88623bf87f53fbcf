/*
 * Turns a loaded picture into a stitch pattern in the threads of one brand. Choosing a brand fills
 * itemsByColor through PaletteLoader, and auto-select or the list then fills selectedByColor.
 * Converting scales the source to the stitch width, applies the colour sliders, and maps or
 * dithers the pixels onto the selected colours, storing them in result. While a replace or paint
 * mode is on, clicks on the enlarged result recolour cells. Creating the pattern hands result to
 * the main window's viewer. The result view that setup places in the result pane is where all of
 * this is shown.
 */
package paradise.controller

import java.io.File
import java.io.IOException
import javax.imageio.ImageIO

import javafx.application.Application
import javafx.event.ActionEvent
import javafx.scene.Cursor
import javafx.scene.Node
import javafx.scene.control.Alert
import javafx.scene.control.ButtonType
import javafx.scene.control.CheckBox
import javafx.scene.control.ChoiceBox
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.ScrollPane
import javafx.scene.control.Slider
import javafx.scene.control.TextField
import javafx.scene.control.ToggleButton
import javafx.scene.image.ImageView
import javafx.scene.input.MouseEvent
import javafx.scene.shape.Rectangle
import javafx.stage.Stage
import javafx.util.StringConverter

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

import paradise.dither.ColorConverter
import paradise.dither.DistanceMethod
import paradise.dither.DistanceSettings
import paradise.dither.Ditherer
import paradise.dither.DitheringMethods
import paradise.dither.ImageResizer
import paradise.dither.PaletteItem
import paradise.dither.PaletteMapper
import paradise.dither.PatternFactory
import paradise.dither.PixelBuffer
import paradise.model.PaletteRegistry
import paradise.model.ThreadBrand
import paradise.preview.PreviewRenderer

/** Image tab: an image becomes a pattern in the colours of one thread brand. */
class ImageProcessorController : BaseController() {

    /**
     * NONE makes clicks on the result do nothing; REPLACE and PAINT decide how onResultMouseClick
     * recolours cells.
     */
    enum class EditMode { NONE, REPLACE, PAINT }

    lateinit var fxBtnColorReplace: ToggleButton
    lateinit var fxBtnPaint: ToggleButton
    lateinit var fxPaneResult: ScrollPane
    lateinit var fxImageSource: ImageView
    lateinit var fxComboPalette: ChoiceBox<ThreadBrand>
    lateinit var fxComboDithering: ChoiceBox<DitheringMethods.DitheringMethod>
    lateinit var fxCheckDither: CheckBox
    lateinit var fxComboDistance: ChoiceBox<DistanceMethod>
    lateinit var fxSliderBrightness: Slider
    lateinit var fxSliderSaturation: Slider
    lateinit var fxSliderHighlight: Slider
    lateinit var fxSliderLowlight: Slider
    lateinit var fxSliderRed: Slider
    lateinit var fxSliderGreen: Slider
    lateinit var fxSliderBlue: Slider
    lateinit var fxEditWidth: TextField
    lateinit var fxEditColors: TextField
    lateinit var fxListSelected: ListView<PaletteItem>

    /** Every thread and blend of the chosen brand, in the order PaletteLoader adds them. */
    val itemsByColor: MutableMap<Int, PaletteItem> = LinkedHashMap()

    /** The threads the image is converted to. */
    val selectedByColor: MutableMap<Int, PaletteItem> = LinkedHashMap()

    /**
     * Current edit mode; the two toggle handlers set it and setup collects it with ModeCollector.
     */
    val editMode = MutableStateFlow(EditMode.NONE)

    /**
     * The image as loaded; result is the converted copy that is shown and edited, and it is
     * cleared whenever a new image arrives.
     */
    private var source: PixelBuffer? = null
    private var result: PixelBuffer? = null
    /**
     * Path of the loaded image, passed to PatternFactory as the pattern's name; it stays empty
     * until loadImage succeeds.
     */
    private var patternName = ""
    /**
     * Shows result without smoothing, so each stitch stays a sharp block CELL_SIZE pixels wide.
     */
    private val resultView = ImageView()

    override fun setup(stage: Stage, mainController: MainWindowController, application: Application) {
        super.setup(stage, mainController, application)
        fxComboPalette.converter = PaletteNameConverter()
        fxComboPalette.items.setAll(PaletteRegistry.colors)
        // The listener is added before selectFirst, so selecting the first brand already runs
        // loadPalette for it.
        fxComboPalette.selectionModel.selectedItemProperty().addListener { _, _, palette -> loadPalette(palette) }
        fxComboPalette.selectionModel.selectFirst()
        // Names in the choice box map back to methods by name; a text that matches no method gives
        // null.
        fxComboDithering.converter = object : StringConverter<DitheringMethods.DitheringMethod>() {
            override fun toString(method: DitheringMethods.DitheringMethod?) = method?.name ?: ""
            override fun fromString(text: String?) = DitheringMethods.methods.firstOrNull { it.name == text }
        }
        fxComboDithering.items.setAll(DitheringMethods.methods)
        fxComboDithering.selectionModel.select(DitheringMethods.floydSteinberg)
        fxComboDistance.items.setAll(*DistanceMethod.values())
        fxComboDistance.selectionModel.select(DistanceMethod.CIE2000)
        // Each row shows the thread code, plus " + " and the second code for a blend, beside a
        // 16-pixel swatch of its colour; empty rows get neither.
        fxListSelected.setCellFactory {
            object : ListCell<PaletteItem>() {
                override fun updateItem(item: PaletteItem?, empty: Boolean) {
                    super.updateItem(item, empty)
                    text = item?.let { it.floss1.colorCode + (it.floss2?.let { blend -> " + " + blend.colorCode } ?: "") }
                    graphic = item?.let { Rectangle(16.0, 16.0, PreviewRenderer.colorFromArgb(it.color)) }
                }
            }
        }
        resultView.isSmooth = false
        resultView.isPreserveRatio = true
        resultView.onMouseClicked = ResultMouseClickHandler(this)
        fxPaneResult.content = resultView
        // Mode changes are handled by ModeCollector in the controller's scope rather than by the
        // toggle handlers themselves.
        scope.launch { editMode.collect(ModeCollector(this@ImageProcessorController)) }
    }

    /**
     * Loading clears the previous result and selection, so onConvertClick auto-selects colours
     * again for the new picture; on IOException the old source stays and an error alert is shown.
     */
    fun loadImage(path: String) {
        try {
            val image = PixelBuffer(ImageIO.read(File(path)))
            source = image
            patternName = path
            fxImageSource.image = image.toWritableImage()
            result = null
            selectedByColor.clear()
            onConvertClick(null)
        } catch (e: IOException) {
            e.printStackTrace()
            Alert(Alert.AlertType.ERROR, "Load image error\n${e.message}", ButtonType.OK).show()
        }
    }

    /**
     * Empties the colour maps and list before the loader coroutine starts filling them; a null
     * brand leaves them empty.
     */
    private fun loadPalette(palette: ThreadBrand?) {
        itemsByColor.clear()
        selectedByColor.clear()
        fxListSelected.items.clear()
        if (palette != null) scope.launch { PaletteLoader(palette, this@ImageProcessorController).run() }
    }

    /**
     * The target count is the number of selected colours but never below 1, so 0 selected still
     * gives 1.
     */
    fun distanceSettings(): DistanceSettings =
        DistanceSettings(method = fxComboDistance.value, targetCount = selectedByColor.size.coerceAtLeast(1))

    /** The source scaled to the pattern width in stitches, keeping its proportions. */
    private fun resized(): PixelBuffer? {
        val image = source ?: return null
        // A missing or non-numeric width means full size, and the width is clamped to 1..source
        // width, so the requested width never exceeds the source.
        val width = (fxEditWidth.text.toIntOrNull() ?: image.width).coerceIn(1, image.width)
        // Height keeps the proportions with integer division and a floor of 1: a 300×200 source at
        // width 150 gives 200*150/300 = 100.
        val height = (image.height * width / image.width).coerceAtLeast(1)
        return ImageResizer.resize(image, width, height, false, 0)
    }

    /**
     * Refills selectedByColor with colours TileSelector picks from the brand's colours, asking for
     * the number in the colours field (10 when it is not a number); does nothing before an image
     * and a brand are loaded.
     */
    fun onAutoSelectClick(actionEvent: ActionEvent?) {
        val image = resized() ?: return
        val items = itemsByColor.values.toTypedArray()
        if (items.isEmpty()) return
        selectedByColor.clear()
        // The quantizer rewrites the pixels it is given, so it gets a copy.
        TileSelector(image.copy(), fxEditColors.text.toIntOrNull() ?: 10, this, items.map { it.color }.toIntArray(), items).run()
        // The list is rebuilt from the map in its insertion order.
        fxListSelected.items.setAll(selectedByColor.values)
    }

    fun onConvertClick(actionEvent: ActionEvent?) {
        val image = resized() ?: return
        // With no colours chosen yet, an auto-select runs first; if that still finds none, for
        // example with no brand loaded, there is nothing to map onto.
        if (selectedByColor.isEmpty()) onAutoSelectClick(null)
        if (selectedByColor.isEmpty()) return
        // The map's keys are the colour values the result is limited to.
        val colors = selectedByColor.keys.toIntArray()
        val method = fxComboDithering.value
        // Dithering needs both the box ticked and a method chosen; otherwise PaletteMapper remaps
        // the pixels without dithering.
        val dither = fxCheckDither.isSelected && method != null
        scope.launch {
            // Brightness, saturation, highlight and lowlight are passed as doubles; the red, green
            // and blue shifts are truncated to whole numbers.
            val adjusted = ColorConverter.renderAsync(image.copy(), fxSliderBrightness.value, fxSliderSaturation.value,
                fxSliderHighlight.value, fxSliderLowlight.value, fxSliderRed.value.toInt(), fxSliderGreen.value.toInt(), fxSliderBlue.value.toInt())
            result = if (dither) Ditherer(colors, method, distanceSettings()).dither(adjusted) { _, _ -> }
            else PaletteMapper(colors, distanceSettings()) { }.remap(adjusted)
            showResult()
        }
    }

    private fun showResult() {
        val image = result ?: return
        resultView.image = image.toWritableImage()
        // fitWidth makes each stitch CELL_SIZE pixels wide, and the preserved ratio sets the
        // height.
        resultView.fitWidth = image.width * CELL_SIZE
    }

    /**
     * A selected toggle sets its mode; an unselected one drops back to NONE.
     */
    fun onColorReplaceClick(actionEvent: ActionEvent?) {
        editMode.value = if (fxBtnColorReplace.isSelected) EditMode.REPLACE else EditMode.NONE
    }

    fun onPaintClick(actionEvent: ActionEvent?) {
        editMode.value = if (fxBtnPaint.isSelected) EditMode.PAINT else EditMode.NONE
    }

    /**
     * The crosshair shows that clicks edit the result; a null node is ignored.
     */
    fun setModeCursor(node: Node?) {
        node?.cursor = if (editMode.value == EditMode.NONE) Cursor.DEFAULT else Cursor.CROSSHAIR
    }

    /**
     * Setting isSelected does not fire the toggle's click handler, so only the toggle and the
     * cursor change here.
     */
    fun enterReplaceMode() {
        fxBtnColorReplace.isSelected = true
        setModeCursor(fxPaneResult.content)
    }

    fun enterPaintMode() {
        fxBtnPaint.isSelected = true
        setModeCursor(fxPaneResult.content)
    }

    /** Replace mode recolours every cell of the clicked colour, paint mode only the clicked cell. */
    fun onResultMouseClick(event: MouseEvent) {
        val image = result ?: return
        val item = fxListSelected.selectionModel.selectedItem ?: return
        // Screen coordinates map to stitch cells by dividing by CELL_SIZE, so a click at x=20
        // lands in column 2; clicks outside the image are ignored.
        val x = (event.x / CELL_SIZE).toInt()
        val y = (event.y / CELL_SIZE).toInt()
        if (x !in 0 until image.width || y !in 0 until image.height) return
        when (editMode.value) {
            EditMode.REPLACE -> {
                // Replace swaps every pixel that shares the clicked colour for the colour of the
                // list's selected thread.
                val old = image.getPixel(x, y)
                for (i in image.pixels.indices) if (image.pixels[i] == old) image.pixels[i] = item.color
            }
            EditMode.PAINT -> image.setPixel(x, y, item.color)
            else -> return
        }
        // The view is rebuilt from the edited buffer so the change shows at once.
        showResult()
    }

    fun onCreatePatternClick(actionEvent: ActionEvent?) {
        val image = result ?: return
        val main = mainController
        // The selected threads are keyed by their colour value as text, e.g. 16711680 becomes
        // "16711680".
        main.activePattern = PatternFactory.build(image, patternName, selectedByColor.mapKeys { it.key.toString() })
        main.patternViewerController.showPattern(main.activePattern)
        main.showTab(main.fxTabEncryption)
    }

    companion object {
        /** Size in screen pixels of one stitch in the result view. */
        const val CELL_SIZE = 8.0
    }
}
