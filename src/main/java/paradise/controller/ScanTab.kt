/*
 * Turns a scanned chart image into a cross-stitch pattern by sorting grid cells into materials.
 * loadScan reads the image, and rebuildSamples cuts it into chartWidth × chartHeight ScanSample
 * cells, each reduced to an averaged PixelGrid. Clicking a cell makes it a reference of the
 * selected ScanMaterial. runScan then gives every unassigned cell the material of its nearest
 * reference within that reference's tolerance, paints matched cells into scanImage on a worker
 * thread and redraws on the FX thread. The grid, the material lists and the pixel buffers are read
 * and changed under the tab's lock during scans, and buildPattern turns the assigned cells into
 * full stitches.
 */
package paradise.controller

import java.io.File
import java.io.IOException
import java.net.URL
import java.util.ResourceBundle
import javax.imageio.ImageIO

import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.scene.Cursor
import javafx.scene.ImageCursor
import javafx.scene.SnapshotParameters
import javafx.scene.canvas.Canvas
import javafx.scene.control.Alert
import javafx.scene.control.ButtonType
import javafx.scene.control.ContextMenu
import javafx.scene.control.MenuItem
import javafx.scene.image.Image
import javafx.scene.image.WritableImage
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.scene.input.ScrollEvent
import javafx.scene.paint.Color
import javafx.scene.shape.Rectangle
import javafx.scene.text.TextAlignment
import javafx.stage.FileChooser

import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import paradise.dither.PixelBuffer
import paradise.R.ScanCanvas
import paradise.security.ContrastChecker
import paradise.security.DebugLog
import paradise.pattern4.ScanFileWriter
import paradise.model.Material
import paradise.model.StrandCounts
import paradise.model.Symbols
import paradise.pattern2.CrossStitchPattern
import paradise.shapes.Piece
import paradise.shapes.StitchType
import paradise.dialog.DialogFactory
import paradise.io2.PatternLoader
import paradise.preview.PreviewRenderer
import paradise.resource.FontLoader

/** Контроллер вкладки сканирования схем. */
class ScanTab : BaseController() {

    /**
     * Mutable, so scrollPos can be updated in place; handleMousePressed stores a copy() so the
     * drag anchor does not follow later scrolling.
     */
    data class Pos2D(var x: Double, var y: Double)

    // ── Данные сканирования ───────────────────────────────────────────────────
    private var sourceImage = PixelBuffer(1, 1)
    /**
     * Working image: each runScan refills it from sourceImage and paints matched cells over it,
     * and redraw shows a crop of it. At 1×1 it makes runScan return at once until a scan is
     * loaded.
     */
    private var scanImage = PixelBuffer(1, 1)
    /**
     * One pixel per chart cell, recreated by rebuildSamples at chartWidth × chartHeight; drawCell
     * marks each painted cell in it, and drawPreview scales it into the preview canvas.
     */
    private var previewImage = PixelBuffer(1, 1)

    /**
     * Grid columns and rows. Every loop over grid uses these two fields, so they must match the
     * grid's dimensions; rebuildSamples and initialize set both together.
     */
    private var chartWidth     = 80
    private var chartHeight    = 111
    /**
     * Side of each cell's PixelGrid, so distanceTo compares sampleSize² averaged colours; 11 gives
     * 121.
     */
    private var sampleSize     = 11
    private var scanFileName   = ""

    /**
     * Indexed as grid[column][row]. A slot stays null until rebuildSamples fills it, and every
     * reader skips nulls.
     */
    private var grid: Array<Array<ScanSample?>> = Array(chartWidth) { arrayOfNulls(chartHeight) }
    /**
     * Materials in list order. Each one's samples are its reference cells, and runScan tries
     * references in this order.
     */
    private var materials = mutableListOf<ScanMaterial>()

    /**
     * Material that left clicks add references to and that highlight mode shows. The list
     * selection listener keeps it equal to the selected list item.
     */
    private var selectedMaterial: ScanMaterial = ScanMaterial()

    /**
     * Cell under the last right click. The context-menu actions consume it and then reset it to
     * null.
     */
    private var pendingSample: ScanSample? = null

    private var drawCircles  = false
    /**
     * Alpha factor for painted cells, 0..1; updateTransparency sets it from the slider divided by
     * 100.
     */
    private var transparency = 0.5
    private var panMode      = false

    /**
     * Top-left of the view in source-image pixels, clamped by the handlers to 0..scroll bar max.
     */
    private val scrollPos = Pos2D(0.0, 0.0)
    private var dragStartScroll = Pos2D(0.0, 0.0)
    private var dragStartMouse  = Pos2D(0.0, 0.0)
    /**
     * Set while the view is moved by the handlers; it stops the scroll bar listeners from
     * redrawing again, and it stops the release at the end of a drag from counting as a click.
     */
    private var dragging        = false
    /**
     * Zoom: one image pixel covers scale canvas pixels. previewScale is cycled separately by
     * preview clicks.
     */
    private var scale           = 1.0
    private var previewScale    = 1.0

    // Пункты контекстного меню
    private val contextMenu = ContextMenu().apply {
        // Makes a new material; addMaterial turns the right-clicked cell into its first reference
        // if that cell is still unassigned.
        items.add(MenuItem("Добавить такой материал").also {
            it.setOnAction { e -> onAddNewScanMaterialClick(e) }
        })
        // Gives the right-clicked cell the selected material without making it a reference.
        items.add(MenuItem("Заменить материал у этого сэмпла").also {
            it.setOnAction { e -> onReplaceSelectedSampleMaterial(e) }
        })
    }

    // ── FXML-поля ─────────────────────────────────────────────────────────────
    lateinit var fxCanvasPreview:         javafx.scene.canvas.Canvas
    lateinit var fxCheckDrawGrid:         javafx.scene.control.CheckBox
    lateinit var fxScrollScanScale:       javafx.scene.control.Slider
    lateinit var fxScrollV:               javafx.scene.control.ScrollBar
    lateinit var fxScrollH:               javafx.scene.control.ScrollBar
    lateinit var fxBorderPane:            javafx.scene.layout.BorderPane
    lateinit var fxSlideTolerance:        javafx.scene.control.Slider
    lateinit var fxImageScan:             ScanCanvas
    lateinit var fxEditScanChartWidth:    javafx.scene.control.TextField
    lateinit var fxEditScanChartHeight:   javafx.scene.control.TextField
    lateinit var fxEditScanSampleSize:    javafx.scene.control.TextField
    lateinit var fxListScanMaterials:     javafx.scene.control.ListView<ScanMaterial>
    lateinit var fxListScanMaterialSamples: javafx.scene.control.ListView<ScanSample>
    lateinit var fxScanFileNameText:      javafx.scene.control.Label
    lateinit var fxScanDrawCircles:       javafx.scene.control.CheckBox
    lateinit var fxScanTransparencySlider: javafx.scene.control.Slider
    lateinit var fxFreeMemoryText:        javafx.scene.control.Label
    lateinit var fxScanHighLightSelected: javafx.scene.control.CheckBox
    lateinit var fxMenuAutoClearSamples:  javafx.scene.control.CheckMenuItem

    companion object {
        const val PREF_LAST_SCAN_FILE = "PREF_LAST_SCAN_FILE"
        const val PREF_LAST_SCAN_WIDTH = "PREF_LAST_SCAN_WIDTH"
        const val PREF_LAST_SCAN_HEIGHT = "PREF_LAST_SCAN_HEIGHT"
        const val PREF_LAST_SCAN_TOLERANCE = "PREF_LAST_SCAN_TOLERANCE"
        const val PREF_LAST_SCAN_SAMPLE_SIZE = "PREF_LAST_SCAN_SAMPLE_SIZE"
        const val PREF_SCAN_DRAW_CIRCLES = "PREF_SCAN_DRAW_CIRCLES"
        const val PREF_SCAN_DRAW_TRANSPARENCY = "PREF_SCAN_DRAW_TRANSPARENCY"
        const val PREF_AUTO_REMOVE_UNUSED_SAMPLES = "PREF_AUTO_REMOVE_UNUSED_SAMPLES"
        const val TAG = "TabScanProcessor"
        /**
         * Shared by every ScanMaterial built with the default argument. Only that argument
         * advances it, so ids keep growing across clearAll.
         */
        var materialCounter = 0
        /**
         * Colour the next default ScanMaterial takes; each ScanMaterial's init replaces it,
         * including one built from a given Material.
         */
        var nextMaterialColor = RandomColor.generateRandomArgb()
    }

    // ── Вложенные классы ──────────────────────────────────────────────────────

    class PixelGrid(val size: Int) {
        /**
         * Averaged colours in packed ARGB, stored at index size*x + y with x the column.
         */
        val cells = Array(size * size) { 0 }

        /**
         * Splits the buffer into size × size blocks, averages each block's RGB and blends the
         * result toward white by the cell's distance from the centre. For example, size 11 over a
         * 33×33 crop gives 3×3 pixel blocks.
         */
        fun averageFrom(t: PixelBuffer) {
            // Block width and height as fractions; they set where each block starts.
            val vBlocks = t.width  / size.toDouble()
            val hBlocks = t.height / size.toDouble()
            // Truncated block sizes, at least 1, so a crop smaller than size still samples one
            // pixel per cell.
            val vBlockSize = max(vBlocks.toInt(), 1)
            val hBlockSize = max(hBlocks.toInt(), 1)

            // Вес убывает от центра к краю, края клетки тянутся к белому
            fun edgeWeight(k: Int): Float = 1f - Math.abs((size / 2f - k) / (size / 2f))

            for (i in 0 until size) {
                for (j in 0 until size) {
                    var sumR = 0; var sumG = 0; var sumB = 0
                    // Blend weight. With size 11, edgeWeight(5) is 1 - 0.5/5.5 ≈ 0.909, so the
                    // centre gets 0.909² × 2 ≈ 1.65, capped to 1, which is the pure average;
                    // edgeWeight(0) is 0, so edge cells become pure white.
                    val add = Math.min(1f, edgeWeight(i) * edgeWeight(j) * 2f)
                    for (k in 0 until vBlockSize) {
                        for (l in 0 until hBlockSize) {
                            // Block origin rounded plus the offset. Pixels past the buffer are
                            // skipped, but the divisor stays vBlockSize × hBlockSize.
                            val xCoord = (vBlocks * i + k).roundToInt()
                            val yCoord = (hBlocks * j + l).roundToInt()
                            if (xCoord < t.width && yCoord < t.height) {
                                val pixel = t.getPixel(xCoord, yCoord)
                                sumR += (pixel shr 16) and 0xFF
                                sumG += (pixel shr  8) and 0xFF
                                sumB +=  pixel         and 0xFF
                            }
                        }
                    }
                    // The division runs in Int before the blend. With sumR 2000 over 3×3 the
                    // average is 222; with add 0.5 that gives 127.5 + 111 = 238.5, stored as 238.
                    val r = (255f * (1 - add) + sumR / vBlockSize / hBlockSize * add).toInt()
                    val g = (255f * (1 - add) + sumG / vBlockSize / hBlockSize * add).toInt()
                    val b = (255f * (1 - add) + sumB / vBlockSize / hBlockSize * add).toInt()
                    // Opaque ARGB; r, g and b stay within 0..255 since each is a blend of 255 and
                    // a channel average.
                    cells[size * i + j] = 0xFF000000.toInt() or (r shl 16) or (g shl 8) or b
                }
            }
        }
    }

    /**
     * One chart cell, or a reference cell. It holds the crop, its averaged grid, a cache of
     * distances and, for a reference, the cells it matched.
     */
    class ScanSample(val column: Int, @JvmField var row: Int, val sampleSize: Int, private var tolerance: Int, private val image: PixelBuffer) {
        private var material: Material? = null
        private val pixelGrid  = PixelGrid(sampleSize)
        /**
         * Distance cache keyed by the other sample. It holds because the grid is computed once in
         * init and never changes.
         */
        private val distances  = mutableMapOf<ScanSample, Float>()
        private var thumbnail: WritableImage? = null
        /**
         * For a reference, the cells runScan matched to it; rebuild scans clear it, and
         * removeSample clears it on cells whose material was dropped.
         */
        private val samples    = mutableListOf<ScanSample>()

        /**
         * The averaging runs once when the sample is built, so building a grid costs one
         * averageFrom per cell.
         */
        init { pixelGrid.averageFrom(image) }

        fun getTolerance() = tolerance
        fun setTolerance(d: Int) { this.tolerance = d }
        fun getImage()     = image
        fun getMaterial()  = material
        fun setMaterial(f: Material?) { this.material = f }
        fun getSamples()   = samples

        /**
         * Mean squared RGB difference per grid cell, from 0 up to 3 × 255² = 195075. If the two
         * grids differ only by 10 in red everywhere, each cell adds 100 and the result is 100;
         * runScan compares this against a reference's tolerance.
         */
        fun distanceTo(other: ScanSample): Float {
            // Grids of different sizes get Float.MAX_VALUE, which is above any Int tolerance, so
            // they never match.
            if (other.pixelGrid.size != pixelGrid.size) return Float.MAX_VALUE
            // Only this sample's cache is filled; the other sample's map is left alone.
            distances[other]?.let { return it }
            var distance = 0f
            val size = pixelGrid.size
            for (i in 0 until size) {
                for (j in 0 until size) {
                    val c  = pixelGrid.cells[i * size + j]
                    val o  = other.pixelGrid.cells[i * size + j]
                    val sr = ((c shr 16) and 0xFF) - ((o shr 16) and 0xFF)
                    val sg = ((c shr  8) and 0xFF) - ((o shr  8) and 0xFF)
                    val sb = ( c         and 0xFF) - ( o         and 0xFF)
                    distance += (sr * sr + sg * sg + sb * sb).toFloat()
                }
            }
            return (distance / (size * size)).also { distances[other] = it }
        }

        /**
         * Enlarges each averaged cell to a scale × scale square. With sampleSize 11,
         * ScanSampleCell passes (30/11).toInt() = 2, which makes a 22×22 image that is then drawn
         * at 30×30.
         */
        fun renderThumbnail(scale: Int): Image {
            val img = WritableImage(pixelGrid.size * scale, pixelGrid.size * scale)
            val pw  = img.pixelWriter
            val s   = pixelGrid.size
            for (i in 0 until s)
                for (j in 0 until s)
                    for (dx in 0 until scale)
                        for (dy in 0 until scale)
                            pw.setArgb(i * scale + dx, j * scale + dy, pixelGrid.cells[i * s + j])
            return img
        }

        /**
         * Cursor image: a triangle filled with the material colour, with the crop placed 15 pixels
         * in. The first result is cached, so a later change to the sample's material does not
         * change the image.
         */
        fun makeThumbnail(): Image? {
            thumbnail?.let { return it }
            val canvas = Canvas(image.width + 15.0, image.height + 15.0)
            val g = canvas.graphicsContext2D
            g.clearRect(0.0, 0.0, canvas.width, canvas.height)
            g.globalAlpha = 0.8
            g.fill   = PreviewRenderer.colorFromArgb(material?.color ?: 0)
            g.stroke = Color(0.0, 0.0, 0.0, 1.0)
            g.lineWidth = 3.0
            g.beginPath()
            // The triangle points at the top-left corner, where ImageCursor puts the hotspot by
            // default.
            g.moveTo(3.0, 3.0); g.lineTo(16.0, 8.0); g.lineTo(8.0, 16.0); g.closePath()
            g.fill(); g.stroke()
            g.drawImage(image.toWritableImage(), 15.0, 15.0)

            // A transparent snapshot fill keeps the undrawn area clear around the cursor.
            val params = SnapshotParameters().also { it.fill = Color.TRANSPARENT }
            val img = WritableImage(image.width + 15, image.height + 15)
            canvas.snapshot(params, img)
            thumbnail = img
            return img
        }
    }

    /**
     * Inner class, so updateItem can take the tab's lock while a scan adds to the match lists.
     */
    inner class ScanSampleCell : javafx.scene.control.ListCell<ScanSample>() {
        override fun updateItem(item: ScanSample?, empty: Boolean) {
            super.updateItem(item, empty)
            if (item != null) synchronized(this@ScanTab) {
                // A reference sample shows the crops of every cell it matched, wrapped at 50 per
                // row. A cell without matches shows its raw crop beside its averaged grid. The
                // match lists are read under the scan lock, as a running scan fills them.
                if (item.getSamples().isNotEmpty()) {
                    // With 120 matches there are 50 columns and 120/50 + 1 = 3 rows, so the canvas
                    // is 1500×90.
                    val cols   = min(item.getSamples().size, 50)
                    val rows   = item.getSamples().size / 50 + 1
                    val canvas = Canvas(30.0 * cols, 30.0 * rows)
                    val g      = canvas.graphicsContext2D
                    var row = 0; var col = 0
                    for (i in 0 until item.getSamples().size) {
                        g.drawImage(item.getSamples()[i].getImage().toWritableImage(), 30.0 * col, 30.0 * row, 30.0, 30.0)
                        // Wraps to the next row after cols images.
                        if (++col == cols) { col = 0; row++ }
                    }
                    graphic = canvas
                } else {
                    val canvas = Canvas(60.0, 30.0)
                    val g      = canvas.graphicsContext2D
                    g.drawImage(item.renderThumbnail((30.0 / item.sampleSize).toInt()), 30.0, 0.0, 30.0, 30.0)
                    g.drawImage(item.getImage().toWritableImage(), 0.0, 0.0, 30.0, 30.0)
                    graphic = canvas
                }
                // Shows the reference's own tolerance and its match count.
                text = "${item.getTolerance()} (${item.getSamples().size} шт)"
            } else {
                graphic = null
                text    = null
            }
        }
    }

    /**
     * The default argument reads materialCounter and nextMaterialColor, then post-increments the
     * counter inside Symbol. The id and the index use the value from before the increment, and the
     * symbol code is that value plus 33. The colour and its code text share one value, which moves
     * on for the next material.
     */
    class ScanMaterial(val material: Material = Material(
        materialCounter, materialCounter, nextMaterialColor,
        Symbols(materialCounter++ + 33), 251, "CrossStitch3", "Generic",
        abs(nextMaterialColor.toLong()).toString(16), StrandCounts(2, 1))) {
        val samples = mutableListOf<ScanSample>()

        init { nextMaterialColor = RandomColor.generateRandomArgb() }
    }

    /**
     * Draws an 80×40 rounded swatch: the material colour, the first reference's crop on the left
     * half, and the symbol in a circle on the right.
     */
    class ScanMaterialCell : javafx.scene.control.ListCell<ScanMaterial>() {
        /**
         * Has no effect in Kotlin beside the override modifier.
         */
        @Override
        override fun updateItem(item: ScanMaterial?, empty: Boolean) {
            super.updateItem(item, empty)
            graphic = null
            val canvas = Canvas(80.0, 40.0)
            val clip   = Rectangle(80.0, 40.0)
            clip.arcWidth = 10.0; clip.arcHeight = 10.0; clip.stroke = Color.GRAY
            canvas.clip = clip
            if (item != null) {
                val g = canvas.graphicsContext2D
                g.fill = PreviewRenderer.colorFromArgb(item.material.color)
                g.fillRect(0.0, 0.0, 80.0, 40.0)
                // A material without references shows only its colour on the left half.
                if (item.samples.size > 0)
                    g.drawImage(item.samples.first().getImage().toWritableImage(), 0.0, 0.0, 40.0, 40.0)
                g.stroke = Color.LIGHTGRAY
                g.fill   = PreviewRenderer.colorFromArgb(item.material.symbols.backgroundColor)
                g.fillOval(47.0, 7.0, 26.0, 26.0)
                g.strokeOval(47.0, 7.0, 26.0, 26.0)
                g.fill = PreviewRenderer.colorFromArgb(item.material.symbols.symbolColor)
                g.font = FontLoader.getFont(item.material.fontName, 20)
                val symbol = item.material.symbols.preferredValue()
                g.textAlign = TextAlignment.CENTER
                // Character.toChars also handles symbol code points above the basic plane.
                g.fillText(String(Character.toChars(symbol)), 60.0, 26.0)
                graphic = canvas
                // A material with at least two blends shows the first two brand codes; otherwise
                // it shows its code, name and full/back stitch strand counts.
                text = if (item.material.hasBlends() && item.material.blends.size > 1)
                    "${item.material.blends[0].brandCode} + ${item.material.blends[1].brandCode}"
                else
                    "${item.material.colorCode} (${item.material.colorName}) ${item.material.strands.fullStitch}/${item.material.strands.backStitch}"
            } else {
                graphic = null
                text    = null
            }
        }
    }

    // ── Инициализация ─────────────────────────────────────────────────────────

    @Override
    override fun initialize(location: URL, resources: ResourceBundle) {
        // Sets up the lists, restores saved settings, installs the scan canvas and hooks every
        // listener; loadScan can then run.
        super.initialize(location, resources)

        // The starting material is in the list before it is first filled, so the list never starts
        // empty.
        materials.add(selectedMaterial)
        reloadMaterials()

        // Selecting a material makes clicks add references to it and updates its sample list and
        // cursor; in highlight mode the scan reruns so only that material is painted.
        fxListScanMaterials.selectionModel.selectedItemProperty().addListener { _, _, sel ->
            if (sel != null) {
                selectedMaterial = sel
                reloadSamples()
                updateCursor()
                if (fxScanHighLightSelected.isSelected) runScan(false, false, null)
            }
        }

        fxListScanMaterialSamples.cellFactory = javafx.util.Callback { ScanSampleCell() }
        // A negative fixed cell size turns fixed sizing off, so each row takes the height of its
        // canvas.
        fxListScanMaterialSamples.setFixedCellSize(-1.0)
        fxListScanMaterials.cellFactory = javafx.util.Callback { ScanMaterialCell() }

        fxSlideTolerance.valueProperty().addListener { _, _, v -> onToleranceChanged(v.toInt()) }

        // Restores the last session. Tolerance goes through setTolerance, which also moves the
        // slider and writes the value back.
        scanFileName = readPref("PREF_LAST_SCAN_FILE", "")
        chartWidth    = readPref("PREF_LAST_SCAN_WIDTH",        80)
        chartHeight   = readPref("PREF_LAST_SCAN_HEIGHT",      111)
        sampleSize    = readPref("PREF_LAST_SCAN_SAMPLE_SIZE",  11)
        setTolerance(readPref("PREF_LAST_SCAN_TOLERANCE", 1000))
        drawCircles   = readPref("PREF_SCAN_DRAW_CIRCLES", false)

        fxEditScanChartWidth.text  = chartWidth.toString()
        fxEditScanChartHeight.text = chartHeight.toString()
        fxEditScanSampleSize.text  = sampleSize.toString()
        fxScanDrawCircles.isSelected = drawCircles
        // Until a scan is loaded the grid has no cells, but it takes the saved chart size that the
        // loops over it use.
        grid = Array(chartWidth) { arrayOfNulls(chartHeight) }

        fxMenuAutoClearSamples.isSelected = readPref("PREF_AUTO_REMOVE_UNUSED_SAMPLES", true)
        // Read by runScan on the FX thread after a rebuild.
        fxMenuAutoClearSamples.selectedProperty().addListener { _, _, v ->
            savePref("PREF_AUTO_REMOVE_UNUSED_SAMPLES", v!!)
        }

        if (scanFileName.isNotEmpty() && System.getProperty("debug").toBoolean()) {
        }

        // Each handler gets the tab passed in explicitly and reads and writes its state through
        // that reference.
        val canvas = ScanCanvas()
        canvas.setOnMouseClicked  { handleMouseClicked(this, it) }
        canvas.setOnMouseDragged  { handleMouseDragged(this, it) }
        canvas.setOnMousePressed  { handleMousePressed(this, it) }
        canvas.setOnMouseReleased { handleMouseReleased(this, it) }
        canvas.setOnScroll        { handleScroll(this, it) }
        fxImageScan = canvas
        fxBorderPane.centerProperty().set(fxImageScan)

        // The drag and scroll handlers set the bars themselves and redraw, so the bar listeners
        // skip updates while dragging is set.
        fxScrollH.valueProperty().addListener { _, _, v -> if (!dragging) { scrollPos.x = v.toDouble(); redraw() } }
        fxScrollV.valueProperty().addListener { _, _, v -> if (!dragging) { scrollPos.y = v.toDouble(); redraw() } }
        // A new zoom changes how many image pixels fit in the view, so the scroll range is
        // recomputed before the redraw.
        fxScrollScanScale.valueProperty().addListener { _, _, v -> scale = v.toDouble(); updateScrollRange(); redraw() }
        fxImageScan.widthProperty().addListener  { _, _, _ -> updateScrollRange(); redraw() }
        fxImageScan.heightProperty().addListener { _, _, _ -> updateScrollRange(); redraw() }

        // Smoothing is off on both canvases so scaled pixels stay as hard squares.
        fxCanvasPreview.graphicsContext2D.isImageSmoothing = false
        fxImageScan.canvas.graphicsContext2D.isImageSmoothing = false
        fxCanvasPreview.setOnMouseClicked { handlePreviewClick(this) }

        // Sets the first cursor through updateCursor.
        setPanMode(false)
        updateMemoryLabel()
    }

    // ── Обработчики событий мыши ──────────────────────────────────────────────

    private fun handleMouseClicked(t: ScanTab, e: MouseEvent) {
        // A release that ends a drag or a wheel scroll is not treated as a click; dragging is
        // reset below in every case.
        if (!t.dragging) {
            if (e.button == MouseButton.SECONDARY) {
                // Canvas pixels are turned into source-image pixels by adding the scroll offset to
                // the position divided by the zoom. Dividing by the cell size in pixels then gives
                // the grid column and row. A point off the chart, or any point before a scan is
                // loaded, has no cell and the click is ignored.
                val x = t.scrollPos.x + e.x / t.scale
                val y = t.scrollPos.y + e.y / t.scale
                // Cell size in image pixels. With an 880-pixel-wide image and 80 columns, w is 11,
                // so image x 100 falls in column 9.
                val w = t.sourceImage.width.toDouble()  / t.chartWidth
                val h = t.sourceImage.height.toDouble() / t.chartHeight
                t.pendingSample = t.grid.getOrNull((x / w).toInt())?.getOrNull((y / h).toInt()) ?: return
                // pendingSample stays set until a menu action uses it.
                t.contextMenu.show(t.fxImageScan, e.getScreenX(), e.getScreenY())
            } else {
                val x = t.scrollPos.x + e.x / t.scale
                val y = t.scrollPos.y + e.y / t.scale
                // In pan mode a left click only ends the gesture.
                if (!t.panMode) {
                    val w = t.sourceImage.width.toDouble()  / t.chartWidth
                    val h = t.sourceImage.height.toDouble() / t.chartHeight
                    val s = t.grid.getOrNull((x / w).toInt())?.getOrNull((y / h).toInt()) ?: return
                    // A cell that already has a material selects that material in the list instead
                    // of becoming a reference.
                    if (s.getMaterial() != null) {
                        t.fxListScanMaterials.selectionModel.select(t.materials.firstOrNull { it.material == s.getMaterial() })
                        // Scrolling waits for runLater so the list has handled the new selection
                        // first.
                        Platform.runLater { scrollToSelected(t) }
                    } else {
                        // An unassigned cell becomes a reference with the slider's tolerance. It
                        // goes in at the front, so undoSample removes the newest one and the
                        // cursor shows it.
                        s.setTolerance(t.fxSlideTolerance.value.toInt())
                        t.selectedMaterial.samples.add(0, s)
                        // A non-rebuild scan re-matches only unassigned cells, so earlier
                        // assignments stay.
                        t.runScan(false, false) { t.reloadSamples() }
                        // The first reference changes the material's swatch, so the list is
                        // rebuilt.
                        if (t.selectedMaterial.samples.size == 1) t.reloadMaterials()
                    }
                    t.updateCursor()
                }
            }
        }
        t.dragging = false
    }

    private fun handleMouseDragged(t: ScanTab, e: MouseEvent) {
        // Offsets from the press point. Moving the mouse right gives a negative dx, which lowers
        // the scroll, so the image follows the mouse.
        val dx = t.dragStartMouse.x - e.x
        val dy = t.dragStartMouse.y - e.y
        // Moves of up to 5 pixels still scroll but do not count as a drag, so the release can
        // still act as a click.
        if (Math.abs(dx) > 5 || Math.abs(dy) > 5) {
            t.dragging = true
            t.fxImageScan.cursor = Cursor.CLOSED_HAND
        }
        // Example: anchor scroll 100, mouse moved 30 to the right, so dx is -30 and the scroll
        // becomes 70, kept within 0..fxScrollH.max.
        t.scrollPos.x = min(max(t.dragStartScroll.x + dx, 0.0), t.fxScrollH.max)
        t.scrollPos.y = min(max(t.dragStartScroll.y + dy, 0.0), t.fxScrollV.max)
        t.fxScrollH.value = t.scrollPos.x
        t.fxScrollV.value = t.scrollPos.y
        t.redraw()
    }

    /**
     * Records where a drag starts; copy() keeps the anchor fixed while scrollPos changes.
     */
    private fun handleMousePressed(t: ScanTab, e: MouseEvent) {
        t.dragStartMouse  = Pos2D(e.x, e.y)
        t.dragStartScroll = t.scrollPos.copy()
        t.contextMenu.hide()
    }

    /**
     * Restores the reference or default cursor after the closed hand of a drag.
     */
    private fun handleMouseReleased(t: ScanTab, e: MouseEvent) { t.updateCursor() }

    /**
     * Wheel deltas move the view by that many image pixels whatever the zoom. dragging is held
     * true around the bar updates, so their listeners do not redraw as well.
     */
    private fun handleScroll(t: ScanTab, e: ScrollEvent) {
        t.dragging = true
        t.scrollPos.x = min(max(t.scrollPos.x - e.deltaX, 0.0), t.fxScrollH.max)
        t.scrollPos.y = min(max(t.scrollPos.y - e.deltaY, 0.0), t.fxScrollV.max)
        t.fxScrollH.value = t.scrollPos.x
        t.fxScrollV.value = t.scrollPos.y
        t.redraw()
        t.dragging = false
    }

    private fun handlePreviewClick(t: ScanTab) {
        // Cycles the preview zoom 1 → 2 → 0.5 → 1; any other value goes back to 1.
        when (t.previewScale) {
            1.0 -> { t.previewScale = 2.0; t.drawPreview() }
            2.0 -> { t.previewScale = 0.5; t.drawPreview() }
            else     -> { t.previewScale = 1.0; t.drawPreview() }
        }
    }

    // ── Логика ────────────────────────────────────────────────────────────────

    private fun updateMemoryLabel() {
        // Free memory of the current heap in MB, below 50 shown in red.
        val mb = Runtime.getRuntime().freeMemory() / 1024 / 1024
        fxFreeMemoryText.text = "${mb}Mb"
        fxFreeMemoryText.textFill = if (mb < 50) Color.RED else Color.BLACK
    }

    /**
     * The cursor shows the newest reference of the selected material, or the default cursor if
     * there is none.
     */
    private fun updateCursor() {
        if (selectedMaterial.samples.isNotEmpty())
            fxImageScan.cursor = ImageCursor(selectedMaterial.samples.first().makeThumbnail())
        else
            fxImageScan.cursor = Cursor.DEFAULT
    }

    private fun reloadSamples() {
        // The list holds its own items, so changes to the model lists show only after a reload.
        fxListScanMaterialSamples.items.clear()
        fxListScanMaterialSamples.items.addAll(selectedMaterial.samples)
    }

    private fun reloadMaterials() {
        fxListScanMaterials.items.clear()
        fxListScanMaterials.items.addAll(materials)
    }

    /**
     * Saves the path before reading, so a failed load is still offered by loadRecentScanFile.
     */
    fun loadScan(fileName: String) {
        scanFileName = fileName
        savePref("PREF_LAST_SCAN_FILE", fileName)
        DebugLog.logValues("TabScanProcessor", "load", fileName)
        try {
            Runtime.getRuntime().gc()
            fxScanFileNameText.text = scanFileName
            // The new source replaces the old one; scanImage is recreated at the same size because
            // runScan copies one into the other.
            sourceImage = PixelBuffer(ImageIO.read(File(fileName)))
            scanImage   = PixelBuffer(sourceImage.width, sourceImage.height)
            updateScrollRange()
            // Rebuilds the grid from the text fields and starts a full scan.
            rebuildSamples()
        } catch (e: IOException) {
            e.printStackTrace()
            Alert(Alert.AlertType.ERROR, "Load image error\n${e.message}", ButtonType.OK).show()
        }
        updateMemoryLabel()
    }

    /**
     * Largest scroll in image pixels: image size times scale, less the view, divided by scale. An
     * 880-pixel-wide image at scale 2 in a 600-pixel view gives (1760 - 600)/2 = 580; an image
     * that fits gives a negative max.
     */
    private fun updateScrollRange() {
        fxScrollH.max = (scanImage.width  * scale - fxImageScan.width)  / max(scale, 0.0)
        fxScrollV.max = (scanImage.height * scale - fxImageScan.height) / max(scale, 0.0)
    }

    /**
     * rebuild re-matches every cell and clears the match lists first; redraw forces grid lines;
     * onFinished runs on the FX thread after the redraw.
     */
    private fun runScan(rebuild: Boolean = false, redraw: Boolean = false, onFinished: (() -> Unit)? = null) {
        // Under 5 pixels, including the 1×1 start, nothing is scanned.
        if (scanImage.width < 5 || scanImage.height < 5) return
        val highlight = fxScanHighLightSelected.isSelected
        // One scan at a time: the images are reset, matched and painted under the tab's lock, and
        // the result is shown under it, so a scan started meanwhile waits for the running one.
        synchronized(this) { scanImage.copyFrom(sourceImage); previewImage.clear() }
        // Cell size in image pixels, computed on the calling thread from the current chart size.
        val w = scanImage.width.toDouble()  / chartWidth
        val h = scanImage.height.toDouble() / chartHeight
        val start = System.currentTimeMillis()

        thread { synchronized(this) {
            // Pairs of material and reference taken when the scan starts; later edits to the
            // material lists do not change this scan.
            val references = materials.flatMap { material -> material.samples.map { material to it } }
            if (rebuild) {
                // Match lists are emptied before a full re-match, so no cell is listed twice.
                for ((_, reference) in references) reference.getSamples().clear()
            }
            // Each reference takes its own material, so it is painted and is never matched against
            // others.
            for ((material, reference) in references) reference.setMaterial(material.material)

            for (i in 0 until chartWidth) {
                for (j in 0 until chartHeight) {
                    // Null slots, which exist before a scan is loaded, are skipped.
                    val cell = grid[i][j] ?: continue
                    // Reference cells keep their material. Without rebuild, cells that already
                    // have a material also keep it.
                    if ((rebuild || cell.getMaterial() == null) && references.none { it.second === cell }) {
                        // Клетка получает материал ближайшего сэмпла, попавшего в его допуск
                        var nearest: Pair<ScanMaterial, ScanSample>? = null
                        var minDistance = Float.MAX_VALUE
                        for (pair in references) {
                            val distance = cell.distanceTo(pair.second)
                            // Each reference uses its own tolerance. The strict < keeps the
                            // earlier reference on a tie, in material order and then sample order.
                            if (distance <= pair.second.getTolerance() && distance < minDistance) {
                                minDistance = distance
                                nearest = pair
                            }
                        }
                        // A cell with no reference in tolerance gets null, stays unpainted and is
                        // tried again by the next scan.
                        cell.setMaterial(nearest?.first?.material)
                        nearest?.second?.getSamples()?.add(cell)
                    }
                    val material = cell.getMaterial() ?: continue
                    // In highlight mode only the selected material's cells are painted; the rest
                    // show the source image.
                    if (highlight && material != selectedMaterial.material) continue
                    drawCell(scanImage, w, h, i, j, material.color)
                }
            }
            if (redraw || fxCheckDrawGrid.isSelected) drawGridLines(scanImage)

            // The result is shown under the same lock, so a scan that starts meanwhile cannot
            // reset the images mid-redraw.
            Platform.runLater { synchronized(this) {
                // After a rebuild, references of this scan that matched nothing may be dropped from
                // their material. This happens on the FX thread because it reloads the list.
                if (rebuild && fxMenuAutoClearSamples.isSelected) {
                    // Only references from this scan's snapshot that matched nothing are dropped;
                    // references added since are kept.
                    for (material in materials) material.samples.removeAll { it.getSamples().isEmpty() && references.any { r -> r.second === it } }
                    reloadMaterials()
                }
                redraw()
                fxListScanMaterials.refresh()
                fxListScanMaterialSamples.refresh()
                DebugLog.logValues("TabScanProcessor", "Scan complete", "in ${System.currentTimeMillis() - start} ms")
                updateMemoryLabel()
                // onFinished runs after the lists refresh, so reloadSamples shows the new match
                // counts.
                onFinished?.invoke()
            } }
        } }
    }

    private fun redraw() {
        // A canvas that is not laid out yet has nothing to draw into.
        if (fxImageScan.width.toInt() == 0 || fxImageScan.height.toInt() == 0) return
        // The crop covers up to viewport/scale image pixels and is drawn at its own size times
        // scale, which is how zoom is applied, so clicks map back by the same scale. Smoothing is
        // off, so pixels stay sharp.
        val view = scanImage.crop(scrollPos.x.roundToInt(), scrollPos.y.roundToInt(),
            (fxImageScan.width / scale).toInt(), (fxImageScan.height / scale).toInt())
        // A scroll position beyond the image gives an empty crop, and nothing is drawn.
        if (view.width == 0 || view.height == 0) return
        val g = fxImageScan.canvas.graphicsContext2D
        g.clearRect(0.0, 0.0, fxImageScan.width, fxImageScan.height)
        g.drawImage(view.toWritableImage(), 0.0, 0.0, view.width * scale, view.height * scale)
        drawPreview()
    }

    /**
     * Sizes the preview to one pixel per cell times previewScale, draws previewImage and outlines
     * the main view in red. With 80 columns at previewScale 2 the canvas is 160 wide; an 880-pixel
     * image gives a ratio of 160/880 ≈ 0.18, so scroll x 110 maps to 20.
     */
    private fun drawPreview() {
        fxCanvasPreview.width  = chartWidth  * previewScale
        fxCanvasPreview.height = chartHeight * previewScale
        val g = fxCanvasPreview.graphicsContext2D
        g.fill = Color.WHITE
        g.fillRect(0.0, 0.0, fxCanvasPreview.width, fxCanvasPreview.height)
        g.drawImage(previewImage.toWritableImage(), 0.0, 0.0, previewImage.width * previewScale, previewImage.height * previewScale)
        g.stroke = Color.RED
        val ratio = fxCanvasPreview.width / scanImage.width
        g.strokeRect(scrollPos.x * ratio, scrollPos.y * ratio,
            fxImageScan.width * ratio / scale, fxImageScan.height * ratio / scale)
    }

    /**
     * Fills the cell with the material colour at an alpha from transparency. Circle mode uses 80%
     * of that alpha and draws an X inset by a sixth of the cell width, which also sets the
     * vertical inset.
     */
    private fun drawCell(p: PixelBuffer, cellW: Double, cellH: Double, col: Int, row: Int, color: Int) {
        if (drawCircles) {
            // With transparency 0.5 the plain alpha is 127; circle mode gives (0.5 × 255 ×
            // 0.8).toInt() = 102.
            val alpha = (transparency * 255.0 * 0.8).toInt() shl 24
            PreviewRenderer.fillRectF(p, col * cellW, row * cellH, cellW, cellH, alpha or (color and 0xFFFFFF))
            // The X is light on a dark fill and dark on a light fill, both with the same partial
            // alpha.
            val lineCol = if (!ContrastChecker.isDarkColor(color)) 0xBBFFFFFF.toInt() else 0xBB000000.toInt()
            PreviewRenderer.drawLine(p, col * cellW + cellW / 6, row * cellH + cellW / 6, (col + 1) * cellW - cellW / 6, (row + 1) * cellH - cellW / 6, lineCol)
            PreviewRenderer.drawLine(p, (col + 1) * cellW - cellW / 6, row * cellH + cellW / 6, col * cellW + cellW / 6, (row + 1) * cellH - cellW / 6, lineCol)
        } else {
            val alpha = (transparency * 255.0).toInt() shl 24
            PreviewRenderer.fillRectF(p, col * cellW, row * cellH, cellW, cellH, alpha or (color and 0xFFFFFF))
        }
        // Each painted cell is set to opaque black in the preview.
        previewImage.setPixel(col, row, 0xFF000000.toInt())
    }

    /**
     * Draws chartWidth + 1 vertical and chartHeight + 1 horizontal lines, so both edges are
     * covered, and every tenth line has a different colour to help count stitches.
     */
    private fun drawGridLines(p: PixelBuffer?) {
        if (p == null) return
        val w = p.width.toDouble()  / chartWidth
        val h = p.height.toDouble() / chartHeight
        for (i in 0..chartWidth) {
            PreviewRenderer.drawLineThin(p, (i * w).toInt(), 0, (i * w).toInt(), p.height, if (i % 10 == 0) 0xFF0000FF.toInt() else 0xFFFF0000.toInt())
        }
        for (i in 0..chartHeight) {
            PreviewRenderer.drawLineThin(p, 0, (i * h).toInt(), p.width, (i * h).toInt(), if (i % 10 == 0) 0xFF0000FF.toInt() else 0xFFFF0000.toInt())
        }
    }

    private fun rebuildSamples() {
        // Text that is not a number throws NumberFormatException out of this method, before
        // anything is saved or rebuilt.
        chartWidth  = fxEditScanChartWidth.text.toInt()
        chartHeight = fxEditScanChartHeight.text.toInt()
        sampleSize  = fxEditScanSampleSize.text.toInt()
        savePref("PREF_LAST_SCAN_WIDTH",           chartWidth)
        savePref("PREF_LAST_SCAN_HEIGHT",          chartHeight)
        savePref("PREF_LAST_SCAN_SAMPLE_SIZE",     sampleSize)
        // The slider tolerance is saved, and every new cell below starts with it.
        savePref("PREF_LAST_SCAN_TOLERANCE",       fxSlideTolerance.value.toInt())

        val srcImage = sourceImage
        // The old cells are dropped. References stay in their materials and keep matching, but
        // they are no longer grid cells, so runScan compares every new cell against them.
        grid = Array(chartWidth) { arrayOfNulls(chartHeight) }
        for (i in 0 until chartWidth) {
            for (j in 0 until chartHeight) {
                // Example: an 880-pixel-wide image with 80 columns gives cells 11 wide. Origins
                // are rounded and sizes are truncated, so neighbouring crops can overlap or leave
                // a gap by one pixel.
                val sampleW = srcImage.width.toFloat()  / chartWidth
                val sampleH = srcImage.height.toFloat() / chartHeight
                val sampleImg = srcImage.crop(
                    (i * sampleW).roundToInt(), (j * sampleH).roundToInt(),
                    sampleW.toInt(), sampleH.toInt())
                // Building each cell averages it at once, so this loop does chartWidth ×
                // chartHeight averagings on the calling thread.
                grid[i][j] = ScanSample(i, j, sampleSize, fxSlideTolerance.value.toInt(), sampleImg)
            }
        }
        // The preview is recreated at the new chart size before the first scan paints into it.
        previewImage = PixelBuffer(chartWidth, chartHeight)
        // A full scan with grid lines drawn.
        runScan(true, true, null)
    }

    private fun buildPattern(): CrossStitchPattern {
        // The palette holds every material, even ones with no cells; each assigned cell becomes
        // one full stitch at its column and row.
        val pattern = CrossStitchPattern(scanFileName).apply {
            width  = chartWidth
            height = chartHeight
            blocks = materials.map { it.material }.toTypedArray()

            val tempFullStitches = mutableListOf<Piece>()
            for (i in grid.indices) {
                for (j in 0 until grid[i].size) {
                    // Unassigned cells make no stitch.
                    val mat = grid[i][j]?.getMaterial()
                    if (mat != null) tempFullStitches.add(Piece(StitchType.Full, i, j, mat))
                }
            }
            // Id, index and order are reset to palette positions so the pattern's palette is
            // contiguous whatever ids the materials had.
            for (i in blocks.indices) { blocks[i].id = i; blocks[i].index = i; blocks[i].organizerIndex = i }
            fullStitches = tempFullStitches.toTypedArray()
        }
        PatternLoader.finishPattern(pattern)
        return pattern
    }

    // ── FXML-обработчики ──────────────────────────────────────────────────────

    fun onScanSamplesRebuildClick(actionEvent: ActionEvent?) { rebuildSamples() }

    /**
     * Builds the pattern, shows it in the viewer and switches to the main controller's
     * fxTabEncryption tab.
     */
    fun onScanCreatePatternClick(actionEvent: ActionEvent?) {
        val main = mainController
        main.activePattern = buildPattern()
        main.patternViewerController.showPattern(main.activePattern)
        main.showTab(main.fxTabEncryption)
    }

    fun onScanMaterialsListClicked(mouseEvent: MouseEvent) {
        // A double click opens the material editor.
        if (mouseEvent.clickCount == 2) editMaterial(); else onSingleClick()
    }

    fun onAddNewScanMaterialClick(actionEvent: ActionEvent?) { addMaterial() }
    fun onDeleteScanMaterialClick(actionEvent: ActionEvent?) { deleteMaterial() }

    fun onDeleteScanMaterialSampleClick(actionEvent: ActionEvent?) {
        // With nothing selected the index is -1, which removeSample ignores.
        removeSample(fxListScanMaterialSamples.selectionModel.selectedIndex)
    }

    fun onRemoveAllSamplesFromMaterialClick(actionEvent: ActionEvent?) { removeAllSamples() }
    fun onScansClearAllClick(actionEvent: ActionEvent?) { clearAll() }
    fun onClearScanMaterialSamples(actionEvent: ActionEvent?) { clearMaterialSamples() }

    /**
     * Replaces the scan materials with the active pattern's palette.
     */
    fun onGetScanMaterialsFromPatternClick(actionEvent: ActionEvent?) {
        val main = mainController
        loadMaterialsFrom(main.activePattern)
    }

    fun onScanLookupSymbolInFontsClick(actionEvent: ActionEvent?) { lookupSymbol() }
    fun onReplaceSelectedSampleMaterial(actionEvent: ActionEvent?) { replaceSample() }
    fun onDrawCirclesSwitch(actionEvent: ActionEvent?) { toggleCircles() }

    fun onScanAreaKeyPressed(keyEvent: KeyEvent) {
        // X toggles circle drawing, C redraws with grid lines, a held Shift pans, digits pick
        // tolerance presets for new references, Ctrl+Z removes the newest reference and Ctrl+S
        // saves.
        if (keyEvent.code == KeyCode.X) { fxScanDrawCircles.isSelected = !fxScanDrawCircles.isSelected; toggleCircles() }
        if (keyEvent.code == KeyCode.C) redrawFromTop()
        if (keyEvent.code == KeyCode.SHIFT) setPanMode(true)
        // Presets only move the slider; existing references keep their own tolerance.
        if (keyEvent.code == KeyCode.DIGIT1) setTolerance(100)
        if (keyEvent.code == KeyCode.DIGIT2) setTolerance(200)
        if (keyEvent.code == KeyCode.DIGIT3) setTolerance(300)
        if (keyEvent.code == KeyCode.DIGIT4) setTolerance(400)
        if (keyEvent.code == KeyCode.DIGIT5) setTolerance(500)
        if (keyEvent.code == KeyCode.DIGIT6) setTolerance(600)
        if (keyEvent.code == KeyCode.DIGIT7) setTolerance(700)
        if (keyEvent.code == KeyCode.DIGIT8) setTolerance(1000)
        if (keyEvent.code == KeyCode.DIGIT9) setTolerance(1300)
        if (keyEvent.code == KeyCode.DIGIT0) setTolerance(1600)
        if (keyEvent.code == KeyCode.Z && keyEvent.isControlDown) undoSample()
        if (keyEvent.code == KeyCode.S && keyEvent.isControlDown) saveScan()
    }

    fun onScanAreaKeyReleased(keyEvent: KeyEvent) {
        // Releasing Shift ends pan mode and restores the reference cursor.
        if (keyEvent.code == KeyCode.SHIFT) setPanMode(false)
    }

    fun onScanTransparencyDropped(mouseEvent: MouseEvent?) { updateTransparency() }
    fun onScanMaterialsSaveClick(actionEvent: ActionEvent?) { saveScan() }
    fun onScanMaterialsLoadClick(actionEvent: ActionEvent?) { openScan() }
    /**
     * Rescans so highlight mode takes effect or is lifted.
     */
    fun onHighLightSelectedSwitch(actionEvent: ActionEvent?) { runScan(false, false, null) }
    fun onScanToleranceUpdateAllClick(actionEvent: ActionEvent) {
        // Every reference takes the slider tolerance, then a full rebuild re-matches all cells
        // with it.
        for (material in materials) for (sample in material.samples) sample.setTolerance(fxSlideTolerance.value.toInt())
        runScan(true, false) { reloadSamples() }
    }

    /**
     * Empty handlers: tolerance changes and single list clicks do nothing.
     */
    private fun onToleranceChanged(i: Int) {}
    private fun onSingleClick()            {}

    /**
     * The new material takes the next counter value and colour. The right-clicked cell becomes its
     * first reference only if it has no material yet.
     */
    private fun addMaterial() {
        selectedMaterial = ScanMaterial()
        materials.add(selectedMaterial)
        val sample = pendingSample
        if (sample != null && sample.getMaterial() == null) {
            sample.setTolerance(fxSlideTolerance.value.toInt())
            selectedMaterial.samples.add(sample)
            pendingSample = null
            runScan(false, false, null)
        }
        reloadMaterials()
        fxListScanMaterials.selectionModel.select(selectedMaterial)
        // Scrolling waits until the list has handled the new selection.
        Platform.runLater { scrollToSelected(this) }
    }

    private fun deleteMaterial() {
        // The index comes from the list, while the cells cleared below are those of
        // selectedMaterial; the selection listener keeps the two the same.
        val index = fxListScanMaterials.selectionModel.selectedIndex
        // With nothing selected in the list there is nothing to delete.
        if (index < 0) return
        // Cells of the deleted material are cleared so the next scan re-matches them with the
        // remaining references. Before a scan is loaded the grid has no cells.
        materials.removeAt(index)
        // Cleared cells keep their match lists until the next rebuild.
        for (i in 0 until chartWidth)
            for (j in 0 until chartHeight)
                if (grid[i][j]?.getMaterial() == selectedMaterial.material)
                    grid[i][j]!!.setMaterial(null)
        // The list is never left empty; a fresh material takes the place of the last one.
        selectedMaterial = if (materials.isEmpty()) {
            materials.add(ScanMaterial())
            materials.last()
        } else {
            // The previous neighbour is selected: deleting index 3 selects index 2, and deleting
            // index 0 selects the new first entry.
            materials[max(index - 1, 0)]
        }
        reloadMaterials()
        runScan(false, false, null)
        reloadSamples()
    }

    private fun removeSample(sampleIndex: Int) {
        // Out-of-range indices, including -1, do nothing.
        if (sampleIndex < 0 || selectedMaterial.samples.size <= sampleIndex) return
        selectedMaterial.samples.removeAt(sampleIndex)
        for (i in 0 until chartWidth)
            for (j in 0 until chartHeight)
                // All cells of this material lose their material and their match list, so the
                // remaining references re-match them. Before a scan is loaded the grid has no cells.
                if (grid[i][j]?.getMaterial() == selectedMaterial.material) {
                    grid[i][j]!!.setMaterial(null)
                    grid[i][j]!!.getSamples().clear()
                }
        // The sample list is reloaded only after the rescan has updated the match counts.
        runScan(false, false) { reloadSamples() }
    }

    /**
     * Keeps the materials but drops every reference and assignment; the following full scan has
     * nothing to match against.
     */
    private fun removeAllSamples() {
        for (m in materials) m.samples.clear()
        for (column in grid)
            for (cell in column)
                cell?.setMaterial(null)
        reloadMaterials(); reloadSamples(); updateCursor(); runScan(true, false, null)
    }

    /**
     * Clears only the selected material's references and cells; the full scan then re-matches
     * those cells against the others.
     */
    private fun clearMaterialSamples() {
        selectedMaterial.samples.clear()
        for (column in grid)
            for (cell in column)
                if (cell != null && cell.getMaterial() == selectedMaterial.material)
                    cell.setMaterial(null)
        reloadMaterials(); reloadSamples(); runScan(true, false, null)
    }

    /**
     * Each pattern block is wrapped as a material with no references, so no cell is assigned until
     * references are added. A null block or an empty palette throws.
     */
    private fun loadMaterialsFrom(pattern: CrossStitchPattern) {
        removeAllSamples()
        materials.clear()
        for (material in pattern.blocks) materials.add(ScanMaterial(material!!))
        selectedMaterial = materials[0]
        reloadMaterials(); reloadSamples(); runScan(true, false, null)
    }

    /**
     * Starts over with a single fresh material and rebuilds the grid from the text fields; the
     * shared counter and colour are not reset.
     */
    private fun clearAll() {
        materials.clear()
        selectedMaterial = ScanMaterial()
        materials.add(selectedMaterial)
        reloadMaterials(); reloadSamples(); updateCursor(); rebuildSamples()
    }

    /**
     * Opens the editor for the selected material. buildPattern renumbers the Material objects it
     * shares with the tab before the dialog sees them.
     */
    private fun editMaterial() {
        val selected  = fxListScanMaterials.selectionModel.selectedItem ?: return
        val pattern   = buildPattern()
        val dialog    = DialogFactory.createEditMaterialDialog(mainController.stage, resources, pattern, selected.material)
        dialog.showAndWait().ifPresent { refreshAfterDialog(it) }
    }

    /**
     * The dialog may have changed colour or symbol, so the swatches are redrawn and a scan
     * repaints the cells.
     */
    private fun refreshAfterDialog(o: Any?) {
        reloadMaterials()
        runScan(false, false, null)
    }

    /**
     * The right-clicked cell takes the selected material without becoming a reference; a
     * non-rebuild scan leaves that assignment alone.
     */
    private fun replaceSample() {
        val sample = pendingSample
        sample?.setMaterial(selectedMaterial.material)
        pendingSample = null
        runScan(false, false, null)
    }

    private fun lookupSymbol() {
        val pattern = buildPattern()
        // The dialog gets selectedMaterial itself; once confirmed, only the material list is
        // redrawn.
        DialogFactory.createSymbolsSelectionDialog(mainController.stage, resources, pattern, selectedMaterial).showAndWait().ifPresent { replaceSampleFrom(it) }
    }

    private fun replaceSampleFrom(o: Any?) { reloadMaterials() }

    /**
     * Repaints in the new style and stores the choice.
     */
    private fun toggleCircles() {
        drawCircles = fxScanDrawCircles.isSelected
        runScan(false, false, null)
        savePref("PREF_SCAN_DRAW_CIRCLES", drawCircles)
    }

    private fun setPanMode(enable: Boolean) {
        // While panning, the open hand replaces the reference cursor.
        panMode = enable
        if (enable) fxImageScan.cursor = Cursor.OPEN_HAND else updateCursor()
    }

    private fun updateTransparency() {
        // A slider value of 50 gives 0.5.
        transparency = fxScanTransparencySlider.value / 100.0
        runScan(false, false, null)
    }

    /**
     * Offers the scan file's name up to its first dot as the default, so "chart.v2.png" becomes
     * "chart", and starts in the last save directory when it still exists.
     */
    private fun saveScan() {
        val file    = File(scanFileName)
        val chooser = FileChooser().also {
            it.title = resources.getString("export_title")
            val dot = file.name.indexOf(".", 0, false)
            it.initialFileName = if (dot >= 0) file.name.substring(0, dot) else file.name
        }
        val filter = FileChooser.ExtensionFilter("Scan materials format (*.scan)", "*.scan")
        chooser.extensionFilters.add(filter)
        val savePath = readPref("PREF_RECENT_SAVE_LOCATION", "")
        val dirFile  = File(savePath)
        if (savePath.isNotEmpty() && dirFile.exists() && dirFile.isDirectory) chooser.initialDirectory = dirFile
        val saveFile = chooser.showSaveDialog(mainController.stage)
        if (saveFile != null) {
            val path = saveFile.getPath()
            // The file is written only when the .scan filter is the selected one.
            if (chooser.selectedExtensionFilter == filter) {
                val writer = ScanFileWriter(materials, sampleSize)
                try { writer.save(saveFile) } catch (e: Exception) {
                    e.printStackTrace()
                    Alert(Alert.AlertType.ERROR, "${resources.getString("save_error")}\n${e.message}", ButtonType.OK).show()
                }
            }
            // The directory is remembered even if writing failed.
            val newDir = saveFile.getParent()
            savePref("PREF_RECENT_SAVE_LOCATION", newDir)
        }
    }

    /**
     * Starts in the last open directory; after a successful load it redraws the list and
     * re-matches every cell with the loaded references.
     */
    private fun openScan() {
        val chooser    = FileChooser().also { it.title = resources.getString("open_title") }
        val filterMap  = mapOf("Scan materials format (*.scan)" to "*.scan")
        for ((key, value) in filterMap)
            chooser.extensionFilters.add(FileChooser.ExtensionFilter(key, value))
        val recentPath = readPref("PREF_RECENT_OPEN_LOCATION", "")
        val dirFile    = File(recentPath)
        if (recentPath.isNotEmpty() && dirFile.exists() && dirFile.isDirectory) chooser.initialDirectory = dirFile
        val openFile = chooser.showOpenDialog(mainController.stage)
        if (openFile != null) {
            if (!loadScanFile(openFile)) {
                // On failure the current materials are left unchanged.
                Alert(Alert.AlertType.ERROR, resources.getString("loading_error"), ButtonType.OK).show()
                return
            }
            reloadMaterials()
            runScan(true, false, null)
            val newDir = openFile.getParent()
            savePref("PREF_RECENT_OPEN_LOCATION", newDir)
        }
    }

    private fun loadScanFile(p: File): Boolean {
        return try {
            // The materials are replaced only once the file has been read. New references go to
            // the first loaded material, so a file without materials fails here.
            val loaded = mutableListOf<ScanMaterial>()
            // Loads into a fresh list so that a read failure cannot leave the tab's materials half
            // replaced.
            val writer = ScanFileWriter(loaded, sampleSize)
            writer.load(p, null)
            selectedMaterial = loaded[0]
            materials.clear()
            materials.addAll(loaded)
            true
        } catch (e: Exception) { e.printStackTrace(); false }
    }

    /**
     * References are added at index 0, so this removes the newest one.
     */
    private fun undoSample() {
        removeSample(0)
    }

    /**
     * A plain rescan that also draws grid lines.
     */
    private fun redrawFromTop() { runScan(false, true, null) }

    private fun scrollToSelected(t: ScanTab) {
        t.fxListScanMaterials.scrollTo(t.selectedMaterial)
    }

    /**
     * Writing the slider value also fires its listener.
     */
    private fun setTolerance(p: Int) {
        fxSlideTolerance.value = p.toDouble()
        savePref("PREF_LAST_SCAN_TOLERANCE", p)
    }

    /**
     * Reloads the image stored by the last loadScan call.
     */
    fun loadRecentScanFile() {
        loadScan(readPref("PREF_LAST_SCAN_FILE", ""))
    }
}
