/*
 * Lets the user pick a symbol code from 33 to 255 in a chosen font for a material, and draws every
 * candidate in a grid on a preview canvas. setData must run before anything else uses pattern or
 * material. It fills the font list, selects the material's font and attaches the list listener;
 * after that, a font change or a resize of the anchor pane calls buildSymbolCache to redraw. When
 * reference glyphs are supplied, each code is rendered to an image once per font into a cache
 * shared by all instances, scored by its closest distance to those glyphs, and shown sorted by
 * that score. A click on the grid maps back to a code through the same cell walk, writes the code
 * and font into the material, and redraws.
 */
package paradise.controller

import java.net.URL
import java.util.Collections
import java.util.HashMap
import java.util.Locale
import java.util.ResourceBundle

import javafx.event.ActionEvent
import javafx.scene.canvas.Canvas
import javafx.scene.canvas.GraphicsContext
import javafx.scene.control.Dialog
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.image.ImageView
import javafx.scene.image.WritableImage
import javafx.scene.input.MouseEvent
import javafx.scene.layout.AnchorPane
import javafx.scene.paint.Color
import javafx.scene.text.Font
import javafx.scene.text.TextAlignment
import javafx.stage.Stage
import javafx.stage.Window

import paradise.security.DebugLog
import paradise.dither.PixelBuffer
import paradise.model.Material
import paradise.pattern2.CrossStitchPattern
import paradise.pattern2.SymbolFonts
import paradise.resource.FontLoader
import paradise.controller.ScanTab.ScanMaterial as GlyphSet
import paradise.controller.ScanTab.ScanSample as Glyph

class SymbolPicker : BaseController() {

    companion object{
        /**
         * Shared by every SymbolPicker for the life of the process and keyed by the font name
         * passed to buildSymbolCache. Each list holds one entry per code from 33 to 255, in code
         * order when built, and is reordered in place by distance each time that font's grid is
         * drawn with reference glyphs.
         */
        private val symbolCache: MutableMap<String, ArrayList<SymbolEntry>> = HashMap()
    }

    lateinit var fxSymbolCanvas: Canvas
    lateinit var fxFontInfoText: Label;
    lateinit var fxListFontNames: ListView<String>

    lateinit var fxSymbolsPreviewCanvas: Canvas
    lateinit var fxCanvasAnchor: AnchorPane
    lateinit var fxSampleImage: ImageView


    private lateinit var pattern: CrossStitchPattern
    private lateinit var material: Material
    /**
     * Reference glyphs to compare against; null switches the grid to plain code order, with no
     * rendering or scoring.
     */
    private var symbolData: GlyphSet? = null
    private lateinit var dialog: Dialog<*>

    /**
     * Size in pixels of one preview cell; the drawing loops and the click hit test both use these
     * values, so they must stay in step.
     */
    private var cellWidth = 35
    private var cellHeight = 45


    override fun initialize(location: URL, resources: ResourceBundle) {
        super.initialize(location, resources)

        // Keeps the preview canvas half a cell narrower than its anchor and redraws the grid for
        // the new width, so the number of cells per row follows the window; the !! throws if no
        // font is selected.
        fxCanvasAnchor.widthProperty()
            .addListener { _, _, newWidth ->
                fxSymbolsPreviewCanvas.width = (newWidth.toInt() - cellWidth / 2).toDouble()
                buildSymbolCache(fxListFontNames.selectionModel.selectedItem!!)
            }

        // The scores in the shared cache belong to whatever reference glyphs were used last, so
        // zeroing them makes buildSymbolCache rescore against this picker's glyphs.
        resetDistances()
    }

    private fun resetDistances() {
        for(key in symbolCache.keys) {
            for(symbol in symbolCache.get(key)!!) {
                symbol.distance = 0
            }
        }
    }

    fun setData(owner: Window, dialog: Dialog<*>, pattern: CrossStitchPattern, material: Material, symbolData: GlyphSet?) {
        stage = owner as Stage
        this.dialog = dialog
        this.pattern = pattern
        this.material = material
        this.symbolData = symbolData
        refreshFontList()
    }

    private fun refreshFontList() {
        if(symbolData != null) {
            fxListFontNames.items.addAll(SymbolFonts.fontNames)
            // The first reference glyph is shown as the sample to match; reading samples[0] means
            // a non-null glyph set must hold at least one sample.
            fxSampleImage.image = symbolData!!.samples[0].getImage().toWritableImage()
        }else{
            fxListFontNames.items.addAll(SymbolFonts.fontNames)
            fxSampleImage.fitWidth = 0.0
        }


        // Selects the material's font by case-insensitive match; index 0 is selected for each
        // non-matching name before the match and stays selected if none matches.
        for(i in SymbolFonts.fontNames.indices) {
            if(material.fontName.equals(SymbolFonts.fontNames[i], ignoreCase = true)) {
                fxListFontNames.selectionModel.select(i)
                break
            }else{
                fxListFontNames.selectionModel.select(0)
            }
        }

        // Added after the selection above, so the initial selection does not trigger it; only
        // later font changes redraw the grid through this listener.
        fxListFontNames.selectionModel.selectedItemProperty().addListener{_, _, name -> buildSymbolCache(name!!)}
        drawSelectedSymbol()

    }

    /**
     * One candidate code of one font: its rendered glyph image and its smallest distance to the
     * reference glyphs, where a distance of 0 means not yet scored.
     */
    inner class SymbolEntry(fontName: String?, code: Int, glyph: Glyph){
        private var fontName: String? = null
        var code: Int = 0
        var glyph: Glyph = glyph
        var distance: Int = 0

        init {
            this.fontName = fontName
            this.code = code
        }
    }

    /**
     * Renders and scores the font's codes when reference glyphs exist, then repaints the whole
     * preview canvas, in code order without reference glyphs or in ascending distance with them.
     */
    private fun buildSymbolCache(fontName: String){
        if(symbolData != null) {
            if(!symbolCache.containsKey(fontName)) {
                symbolCache.put(fontName, ArrayList<SymbolEntry>())
                val symbolEntries: ArrayList<SymbolEntry> = symbolCache[fontName]!!
                for (i in 33..255) {

                    // Passed through unchanged from the first reference sample into each rendered
                    // glyph.
                    val advance = symbolData!!.samples[0].sampleSize
                    val width = 50
                    val height = 50
                    val code: Int = i


                    val canvas = Canvas()
                    canvas.width = width.toDouble()
                    canvas.height = height.toDouble()

                    val g = canvas.graphicsContext2D
                    g.fill = Color(0.0, 0.0, 0.0, 1.0)

                    // Font size equals the 50 pixel canvas height, so the glyph is centred at x =
                    // 25 with its baseline at 25 + 16 = 41.
                    var fontSize = canvas.height.toInt()

                    g.font = FontLoader.getFont(fontName, fontSize)
                    g.textAlign = TextAlignment.CENTER

                    val chars = Character.toChars(code)
                    g.fillText(String(chars), (fontSize / 2).toDouble(), (fontSize / 2 + fontSize / 3).toDouble())

                    val wrImage = WritableImage(width, height)
                    // The snapshot copies the drawn glyph into the image that becomes the glyph's
                    // pixel data; this local canvas is never added to a scene.
                    canvas.snapshot(null, wrImage)

                    val entry = SymbolEntry(fontName, code, Glyph(0, 0, advance, 1500, PixelBuffer(wrImage)))
                    symbolEntries.add(entry)
                }
            }

            // Only entries still at distance 0 are scored, so a font's scores are computed once and
            // kept until resetDistances clears them.
            for(entry in symbolCache[fontName]!!) {
                if (entry.distance == 0) {
                    // Starting ceiling for the minimum; if the glyph set is empty every entry ends
                    // up with distance 50000.
                    var otherSymbolSimilarity = 50000f
                    for (g in symbolData!!.samples) {
                        val newDiff = g.distanceTo(entry.glyph)
                        otherSymbolSimilarity = Math.min(newDiff, otherSymbolSimilarity)
                    }
                    entry.distance = otherSymbolSimilarity.toInt()
                }
            }
        }
        val g: GraphicsContext = fxSymbolsPreviewCanvas.graphicsContext2D



        // Example: a canvas 383 pixels wide gives 10 cells per line, so 223 / 10 + 1 = 23 rows and
        // a height of 23 * 45 = 1035 pixels.
        val cellsInLine = (fxSymbolsPreviewCanvas.width / cellWidth).toInt()
        // 223 codes from 33 to 255
        val neededRows = (223 / cellsInLine) + 1
        fxSymbolsPreviewCanvas.height = neededRows * cellHeight.toDouble()


        g.clearRect(0.0, 0.0, fxSymbolsPreviewCanvas.width, fxSymbolsPreviewCanvas.height)
        g.fill = Color(0.0, 0.0, 0.0, 1.0)
        // The last symbol of the previous drawing may have left the alpha dimmed
        g.globalAlpha = 1.0

        var drawX = 0
        var drawY = 0
        val maxWidth = fxSymbolsPreviewCanvas.width.toInt()

        if (symbolData == null) {
            // First pass draws each code number in 7 pixel type (35 * 0.2) at the top of its cell,
            // plus the cell border.
            val fontSize = cellWidth * 0.2
            g.font = Font.font(fontSize)
            for (i in 33..255) {
                g.fillText("" + i, (drawX * cellWidth + cellWidth / 2).toDouble(), (drawY * cellHeight + fontSize).toDouble())
                g.strokeRect(
                    (drawX * cellWidth).toDouble(),
                    (drawY * cellHeight).toDouble(),
                    cellWidth.toDouble(),
                    cellHeight.toDouble()
                )
                // Wraps when the next cell would pass the right edge: at maxWidth 383, drawX
                // reaching 10 gives 11 * 35 = 385 > 383, so the eleventh cell starts a new row.
                drawX++
                if ((drawX + 1) * cellWidth > maxWidth) {
                    drawX = 0
                    drawY++
                }
            }
            // Second pass walks the same cells again to draw the glyphs at font size (35 *
            // 0.8).toInt() = 28, with the baseline at the row top plus 22 + 11.
            drawX = 0
            drawY = 0
            g.font = FontLoader.getFont(fontName, (cellWidth * 0.8f).toInt())
            g.textAlign = TextAlignment.CENTER
            for (i in 33..255) {
                // Blue marks a code that some pattern block already uses with this font.
                if (containsSymbol(fontName, i)) {
                    g.fill = Color(0.0, 0.0, 1.0, 1.0)
                } else {
                    g.fill = Color(0.0, 0.0, 0.0, 1.0)
                }

                if (isUnusedCode(i)) {
                    g.globalAlpha = 0.3
                } else {
                    g.globalAlpha = 1.0
                }

                val chars = Character.toChars(i)
                g.fillText(
                    String(chars),
                    (drawX * cellWidth + cellWidth / 2).toDouble(),
                    (drawY * cellHeight + cellHeight / 2 + cellWidth / 3).toDouble()
                )
                drawX++
                if ((drawX + 1) * cellWidth > maxWidth) {
                    drawX = 0
                    drawY++
                }
            }
            return
        }

        val list = symbolCache.get(fontName)

        // Sorts the cached list itself, so the cache order afterwards is the display order that
        // onSymbolsCanvasClicked indexes into; the sort is stable, so equal distances keep their
        // previous relative order.
        Collections.sort(list!!, { e1, e2 -> Integer.compare(e1.distance, e2.distance) })

        var fontSize = cellWidth * 0.2

        g.font = Font.font(fontSize)
        g.textAlign = TextAlignment.CENTER

        for (i in list.indices) {
            g.fillText((list.get(i).code).toString() + "", (drawX * cellWidth + cellWidth / 2).toDouble(), (drawY * cellHeight + fontSize).toDouble())

            // Distances of 10000 or more get no label; the code label sits near the cell top (y
            // offset 7) and the distance near the bottom (45 - 7/3, about 42.7).
            if(list.get(i).distance < 10000) {
                g.fillText((list.get(i).distance).toString() + "", (drawX * cellWidth + cellWidth / 2).toDouble(), (drawY * cellHeight + cellHeight - fontSize/3.0).toDouble())
            }

            g.strokeRect((drawX * cellWidth).toDouble(), (drawY * cellHeight).toDouble(), cellWidth.toDouble(), cellHeight.toDouble())
            drawX++
            if ((drawX + 1) * cellWidth > maxWidth) {
                drawX = 0
                drawY++
            }
        }


        drawX = 0
        drawY = 0
        g.font = FontLoader.getFont(fontName, (cellWidth * 0.8f).toInt())

        for (i in list.indices) {

            // Red takes precedence over blue: a code closer than 4000 to some reference glyph is
            // shown red even if the pattern already uses it.
            if( list.get(i).distance < 4000 ){
                    g.fill = Color(1.0, 0.0, 0.0, 1.0)
            } else if (containsSymbol(fontName, list.get(i).code)) {
                g.fill = Color(0.0, 0.0, 1.0, 1.0)
            } else {
                g.fill = Color(0.0, 0.0, 0.0, 1.0)
            }

            if (isUnusedCode(list.get(i).code)) {
                g.globalAlpha = 0.5
            } else {
                g.globalAlpha = 1.0
            }

            val chars = Character.toChars(list.get(i).code)
            g.fillText(String(chars), (drawX * cellWidth + cellWidth / 2).toDouble(), (drawY * cellHeight + cellHeight/2 + cellWidth / 3).toDouble())
            drawX++
            if ((drawX + 1) * cellWidth > maxWidth) {
                drawX = 0
                drawY++
            }
        }
    }

    /**
     * True when any pattern block uses this font, compared case-insensitively, and has this code
     * as its preferred value.
     */
    private fun containsSymbol(fontName: String, code: Int): Boolean {
        for(bl in pattern.blocks){
            if(bl.fontName.equals(fontName, ignoreCase = true) && bl.symbols.preferredValue() == code){
                return true
            }
        }
        return false
    }
    /**
     * Font size is the canvas height, so on a 100 pixel canvas the glyph is drawn centred at x =
     * 50 with its baseline at 50 + 33 = 83; the label shows the font name and the code.
     */
    private fun drawSelectedSymbol() {
        val g = fxSymbolCanvas.graphicsContext2D
        g.clearRect(0.0, 0.0, fxSymbolCanvas.width, fxSymbolCanvas.height)
        g.fill = Color(0.0, 0.0, 0.0, 1.0)
        var fontSize = fxSymbolCanvas.height.toInt()
        g.font = FontLoader.getFont(material.fontName, fontSize)
        val code = material.symbols.preferredValue()
        g.textAlign = TextAlignment.CENTER

        val chars = Character.toChars(code)
        g.fillText(String(chars), (fontSize / 2).toDouble(), (fontSize / 2 + fontSize / 3).toDouble())
        fxFontInfoText.text = material.fontName + " #" + material.symbols.preferredValue()
    }

    fun onBtnSaveClick(event: ActionEvent?) {

    }


    fun requestFocus() {}


    fun onSymbolsCanvasClicked(mouseEvent: MouseEvent) {
        var drawX = 0
        var drawY = 0
        val maxWidth = fxSymbolsPreviewCanvas.width.toInt()

        DebugLog.logValues("onSymbolsCanvasClicked", mouseEvent.x, mouseEvent.y)
        // Walks the 223 cells with the same wrap rule as the drawing loops; the strict comparisons
        // mean a click exactly on a cell border selects nothing.
        for(i in 33..255){
            if(mouseEvent.x > drawX * cellWidth && mouseEvent.x < drawX * cellWidth + cellWidth
                    && mouseEvent.y > drawY * cellHeight && mouseEvent.y < drawY * cellHeight + cellHeight){
                if(symbolData != null){
                    // The click walks cells in code order, but the preview with reference glyphs
                    // is sorted by distance, so cell index i - 33 maps into the sorted list to
                    // recover the code actually shown there.
                    material.symbols.code = if(symbolCache[selectedFontName] != null) symbolCache[selectedFontName]!![i - 33].code else i
                }else {
                    material.symbols.code = i
                }
                // The font comes from the list selection, not from the cache entry; loading it and
                // redrawing show the new choice at once.
                material.fontName = fxListFontNames.selectionModel.selectedItem as String
                FontLoader.loadFontFor(material)
                drawSelectedSymbol()
                // Redraws the grid under the lower-cased font name; with reference glyphs, only
                // entries under that key that are not yet cached or scored get built or scored.
                buildSymbolCache(material.fontName.lowercase())
            }

            drawX++
            if ((drawX + 1) * cellWidth > maxWidth) {
                drawX = 0
                drawY++
            }
        }
    }

    // Codes drawn dimmed in the preview
    private fun isUnusedCode(i: Int): Boolean {
        // Covers codes 127 to 129, 142 to 144 and 157 to 158, drawn at alpha 0.3 in the plain grid
        // and 0.5 in the sorted grid.
        if((i in 127..129) || (i in 142..144) || (i in 157..158)) {
            return true
        } else{
            return false
        }
    }

    /**
     * Throws if the font list has no selection.
     */
    private val selectedFontName: String
        get() {
            return fxListFontNames.selectionModel.selectedItem!!
        }
}
