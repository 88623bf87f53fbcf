/*
 * Shows the active pattern's materials in a multi-select table and runs palette edits on them:
 * counting stitches per material, previewing one material, filling and trimming empty cells,
 * deleting, merging, reordering, copying and pasting. Every edit reads and changes
 * mainController.activePattern in place. Edits that touch stitches or blocks then call
 * rebuildIndex and ask patternViewerController to redraw the pattern or reload its palette. The
 * count columns fill two per-material caches lazily, and only reloadPalette clears them, so counts
 * are recomputed only after a reload. The nested cell classes draw the colour swatch, the symbol
 * and the symbol code for each row.
 */
package paradise.controller

import java.io.IOException
import java.net.URL
import java.util.ResourceBundle
import javafx.beans.property.SimpleIntegerProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.property.SimpleStringProperty
import javafx.event.ActionEvent
import javafx.scene.canvas.Canvas
import javafx.scene.canvas.GraphicsContext
import javafx.scene.control.Alert
import javafx.scene.control.ButtonType
import javafx.scene.control.Dialog
import javafx.scene.control.ScrollPane
import javafx.scene.control.SelectionMode
import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.scene.control.TextInputDialog
import javafx.scene.input.Clipboard
import javafx.scene.input.ClipboardContent
import javafx.scene.input.DataFormat
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.scene.paint.Color
import javafx.scene.shape.Rectangle
import javafx.scene.text.TextAlignment
import javafx.stage.FileChooser
import javafx.util.Callback
import kotlin.math.max
import kotlin.math.min
import paradise.model.Material
import paradise.model.Symbols as Symbol
import paradise.model.PaletteRegistry
import paradise.model.StrandCounts
import paradise.shapes.Piece
import paradise.shapes.StitchType
import paradise.preview.PreviewRenderer
import paradise.resource.FontLoader
import paradise.security.ContrastChecker
import paradise.dialog.DialogFactory
import paradise.pattern.XsdPattern
import com.google.gson.Gson
import paradise.dither.PixelBuffer
import paradise.pattern2.StitchGridAccess.stitchesAt

class PaletteEditorController : BaseController() {
    lateinit var fxTablePaletteEditor: TableView<Material>

    lateinit var fxPanePalettePreview: ScrollPane

    lateinit var tblColCode: TableColumn<Material, String>

    lateinit var tblColName: TableColumn<Material, String>

    lateinit var tblColFont: TableColumn<Material, String>

    lateinit var tblColSymbol: TableColumn<Material, Material>

    lateinit var tblColHalfStitchSymbol: TableColumn<Material, Material>

    lateinit var tblColColor: TableColumn<Material, Material>

    lateinit var tblColIndex: TableColumn<Material, Int>

    lateinit var tblColChar: TableColumn<Material, Symbol>

    lateinit var tblColBrand: TableColumn<Material, String>

    lateinit var tblColCount: TableColumn<Material, Int>

    lateinit var tblColBackStitchCount: TableColumn<Material, Int>

    lateinit var tblColNotes: TableColumn<Material, String>

    lateinit var usageGeneratorController: UsageController
    /**
     * Full stitch plus French knot count per material, filled the first time tblColCount renders
     * that row and cleared only by reloadPalette.
     */
    private var stitchCountCache: MutableMap<Material, Int> = LinkedHashMap<Material, Int>()
    /**
     * Back stitch count per material, filled lazily by tblColBackStitchCount and cleared together
     * with stitchCountCache in reloadPalette.
     */
    private var backStitchCountCache: MutableMap<Material, Int> = LinkedHashMap<Material, Int>()
    /**
     * Scale passed to PreviewRenderer.displayPreview; it starts at 2, and the zoom handlers change
     * it in steps of 1 without letting it drop below 1.
     */
    private var zoom = 2.0
    /**
     * Copies of the rows from the last copy action, cleared at the start of each copy and then
     * serialised to the clipboard as a JSON array.
     */
    private val copiedMaterials: MutableList<Material> = ArrayList<Material>()
    /**
     * Runs the base initialisation first, then gives each column a value factory and, where a
     * plain value is not enough, a cell factory that draws it.
     */
    override fun initialize(location: URL, resources: ResourceBundle) {
        super.initialize(location, resources)

        tblColCode.cellValueFactory = Callback { features ->
            val material = features.getValue()
            // For example, blends with codes 310 and 321 at strands 2 and 1 read "310 + 321 (2 +
            // 1)".
            if (material.hasBlends()) {
                // Blended threads show their codes joined, followed by their strand counts
                SimpleStringProperty(
                    material.blends.joinToString(" + ") { it.colorCode } + " (" +
                            material.blends.joinToString(" + ") { it.strand.toString() } + ")"
                )
            } else {
                SimpleStringProperty(material.colorCode)
            }
        }

        tblColIndex.cellValueFactory = Callback { features ->
            val index = features.getValue().index
            // Indexes are stored 0-based but shown 1-based, so index 0 displays as 1.
            SimpleIntegerProperty(index + 1).asObject()
        }

        tblColName.cellValueFactory = Callback { features ->
            val material = features.getValue()
            SimpleStringProperty(material.colorName)
        }

        tblColFont.cellValueFactory = Callback { features ->
            val material = features.getValue()
            SimpleStringProperty(material.fontName)
        }

        tblColCount.cellValueFactory = Callback { features ->
            val material = features.getValue()
            val count: Int
            // Unblended beads take their count from material.total.beads; every other material,
            // blended beads included, counts its full stitches and French knots.
            if (material.isBead && !material.hasBlends()) {
                count = material.total.beads
            } else {
                val activePattern = mainController.activePattern
                // Matching uses identity (===), so only stitches that point to this exact Material
                // instance are counted, not equal copies.
                if (!stitchCountCache.containsKey(material)) {
                    var stitchCount = 0

                    for (stitch in activePattern.fullStitches) {
                        if (stitch.part === material) {
                            stitchCount++
                        }
                    }

                    for (knot in activePattern.frenchKnots) {
                        if (knot.part === material) {
                            stitchCount++
                        }
                    }

                    stitchCountCache[material] = stitchCount
                }

                // The key is present here, either from an earlier render or from the put just
                // above, so the !! cannot fail.
                count = stitchCountCache[material]!!
            }

            SimpleIntegerProperty(count).asObject()
        }

        tblColBackStitchCount.cellValueFactory = Callback { features ->
            val material = features.getValue()
            val activePattern = mainController.activePattern
            // Counted once per material until the next reloadPalette, matching parts by identity
            // as in the stitch count column.
            if (!backStitchCountCache.containsKey(material)) {
                var count = 0

                for (backStitch in activePattern.backStitches) {
                    if (backStitch.part === material) {
                        count++
                    }
                }

                backStitchCountCache[material] = count
            }

            SimpleIntegerProperty(backStitchCountCache[material]!!).asObject()
        }

        tblColBrand.cellValueFactory = Callback { features ->
            val material = features.getValue()
            if (material.hasBlends()) {
                // Each blend's brand code is looked up separately; a code the registry does not
                // know shows as its number, so a known and an unknown brand give "Name + 7".
                return@Callback SimpleStringProperty(
                    material.blends.joinToString(" + ") {
                        PaletteRegistry.findByCode(it.brandCode)?.name ?: it.brandCode.toString()
                    }
                )
            } else {
                val brand = material.brandCode.let { PaletteRegistry.findByCode(it) }
                return@Callback SimpleStringProperty(brand?.name ?: material.brandCode.toString())
            }
        }

        tblColChar.cellValueFactory =
            Callback { features ->
                val material = features.getValue()
                // The whole Symbols value is passed on so CharCell can read its code.
                SimpleObjectProperty(material.symbols)
            }
        tblColChar.cellFactory = Callback {
            return@Callback CharCell()
        }

        tblColColor.cellValueFactory =
            Callback { features ->
                val material = features.getValue()
                // The cell value is the Material itself, because PreviewCell needs its colour and
                // blends, not a single field.
                SimpleObjectProperty<Material>(material)
            }
        tblColColor.cellFactory = Callback { return@Callback PreviewCell() }

        tblColSymbol.cellValueFactory =
            Callback { features ->
                val material = features.getValue()
                SimpleObjectProperty(material)
            }
        tblColSymbol.cellFactory = Callback { return@Callback SymbolCell() }

        tblColHalfStitchSymbol.cellValueFactory =
            Callback { features ->
                val material = features.getValue()
                SimpleObjectProperty(material)
            }
        // The same Material value drawn a second time, but with the half-stitch symbol variant.
        tblColHalfStitchSymbol.cellFactory = Callback { return@Callback SymbolCell(true) }

        tblColNotes.cellValueFactory = Callback { features ->
            val material = features.getValue()
            SimpleStringProperty(material.notes.describe())
        }

        // Multiple selection is needed by merging the selected colours, copying and pasting, which
        // all read selectedItems.
        fxTablePaletteEditor.selectionModel.selectionMode = SelectionMode.MULTIPLE
    }

    /**
     * A double click with the primary button also delivers a click with count 1 first, so the
     * preview is redrawn before the edit dialog opens.
     */
    fun onMaterialsClicked(mouseEvent: MouseEvent) {
        if (mouseEvent.button == MouseButton.PRIMARY) {
            if (mouseEvent.clickCount == 2) {
                editSelectedMaterial()
            } else if (mouseEvent.clickCount == 1) {
                onMaterialSelected()
            }
        }
    }

    fun onTrimEmptiesClick(actionEvent: ActionEvent?) {
        trimEmptyStitches()
    }

    fun onFillEmptyClick(actionEvent: ActionEvent?) {
        fillEmptyStitches()
    }

    /**
     * Draws the pattern preview for the selected material; a selection passes 0xFF000000 as the
     * colour argument and no selection passes 0 with a null material.
     */
    fun onMaterialSelected() {
        val selectedItem = fxTablePaletteEditor.selectionModel.selectedItem
        PreviewRenderer.displayPreview(
            mainController.activePattern,
            fxPanePalettePreview,
            zoom,
            if (selectedItem != null) 0xFF000000.toInt() else 0,
            selectedItem
        )
    }

    /**
     * Creates one new material with a free symbol code and a random colour, then puts a full
     * stitch of it on every cell that has no stitches. The current block count, one past the last
     * existing position, is used for the first two constructor arguments. The material joins the
     * palette only if at least one cell was filled, so a full grid leaves the pattern unchanged.
     */
    private fun fillEmptyStitches() {
        val activePattern = mainController.activePattern
        val length = activePattern.blocks.size
        val materials = activePattern.blocks
        val freeCode = findUnusedCode(materials)
        val symbol = Symbol(freeCode)
        // Integer.toHexString writes the ARGB value without a prefix or leading zeros, for example
        // 0xFF12AB34 gives "ff12ab34".
        val colorCode = Integer.toHexString(RandomColor.generateRandomArgb())
        val material = Material(
            length,
            length,
            -0xff01,
            symbol,
            0xFB,
            "CrossStitch3",
            "Unknown color",
            colorCode,
            StrandCounts(2, 1)
        )

        var added = 0
        for (x in 0..<activePattern.width) {
            for (y in 0 until activePattern.height) {
                if (activePattern.stitchesAt(x, y).isEmpty()) {
                    activePattern.addFullStitch(Piece(StitchType.Full, x, y, material))
                    added++
                }
            }
        }

        if (added > 0) {
            activePattern.addBlock(material)
            // The index is rebuilt only after the block is added, so the new stitches and their
            // material become visible together.
            activePattern.rebuildIndex()
            mainController.patternViewerController.showPattern(activePattern)
        }
    }

    // First symbol code from 33 upwards that no material uses yet
    private fun findUnusedCode(materials: Array<Material>): Int {
        // Each candidate is checked against every material, so an empty palette returns 33. If all
        // codes from 33 to 255 are taken, the loop ends and 255 is returned even though a material
        // already uses it.
        for (candidate in 33..255) {
            val unused = materials.all { it.symbols.code != candidate }
            if (unused) {
                return candidate
            }
        }
        return 255
    }

    /**
     * Shrinks the pattern to the bounding box of the cells that hold stitches, then moves
     * everything so that box starts at column 0 and row 0. For example, on a 10 by 10 grid with
     * stitches only at (3,4) and (6,2), minX is 3, minY is 2, maxX is 6 and maxY is 4. The pattern
     * becomes 4 wide and 3 high.
     */
    private fun trimEmptyStitches() {
        val activePattern = mainController.activePattern
        var minX = activePattern.width
        var minY = activePattern.height
        var maxX = 0
        var maxY = 0
        // Stays -1 when no cell holds a stitch, which the early return below relies on.
        var lastX = -1
        for (x in 0..<activePattern.width) {
            // Reset for each column, so after the column it holds that column's lowest used row,
            // and maxY ends as the largest of these over all columns.
            var lastY = -1
            for (y in 0..<activePattern.height) {
                val stitches = activePattern.stitchesAt(x, y)
                // minX is tracked over columns and minY over rows, so the shift below moves the
                // used area to column 0 and row 0.
                if (stitches.isNotEmpty()) {
                    minX = min(minX, x)
                    minY = min(minY, y)
                    lastY = y
                    lastX = x
                }
                // maxX follows the column of the latest used cell seen so far, so it ends at the
                // rightmost used column.
                if (lastX > 0) {
                    maxX = max(maxX, lastX)
                }
            }
            if (lastY > 0) {
                maxY = max(maxY, lastY)
            }
        }
        // No cell holds a stitch, so there is no used area to trim to and the pattern stays as it is
        if (lastX < 0) return
        // Shift all stitches so the used area starts at the top-left corner
        if (minX > 0 || minY > 0) {
            for (stitch in activePattern.fullStitches) {
                // Column and row are cells for every kind, quarters and petites included.
                stitch.column -= minX
                stitch.row -= minY
            }
            // Back stitches, knots and beads lie on half-cells.
            activePattern.backStitches.forEach { it.x1 -= minX * 2; it.x2 -= minX * 2; it.y1 -= minY * 2; it.y2 -= minY * 2 }
            (activePattern.frenchKnots + activePattern.beads).forEach { it.column -= minX * 2; it.row -= minY * 2 }
        }
        // With the example above, width is 6 - 3 + 1 = 4 and height is 4 - 2 + 1 = 3. Back
        // stitches, knots and beads moved by twice minX and minY, here 6 and 4 half-cells.
        activePattern.width = maxX - minX + 1
        activePattern.height = maxY - minY + 1
        // Stitch coordinates changed, so the cell index must be rebuilt before the viewer asks for
        // stitches by position.
        activePattern.rebuildIndex()
        mainController.patternViewerController.showPattern(activePattern)
    }

    /**
     * Clears both count caches so the count columns recount against the current pattern, then
     * refills the table from the pattern's blocks. With reorder, which is the default, rows are
     * sorted by ascending index; without it they keep the block array order.
     */
    fun reloadPalette(reorder: Boolean = true) {
        fxTablePaletteEditor.items.clear()
        stitchCountCache.clear()
        backStitchCountCache.clear()
        val items = fxTablePaletteEditor.items
        items.addAll(mainController.activePattern.blocks)
        if (reorder) {
            items.sortWith(Comparator { first: Material, second: Material -> first.index.compareTo(second.index) })
        }
    }

    /**
     * Opens the edit dialog for the selected row. Both the table and the viewer's palette list are
     * refreshed only when the dialog returns a result.
     */
    private fun editSelectedMaterial() {
        val selectedItem = fxTablePaletteEditor.selectionModel.selectedItem
        if (selectedItem != null) {
            val main = mainController
            val dialog: Dialog<*> = DialogFactory.createEditMaterialDialog(
                main.stage,
                resources,
                main.activePattern,
                selectedItem
            )
            dialog.showAndWait().ifPresent { result ->
                refreshViews(
                    this,
                    main,
                    result
                )
            }
        }
    }

    /**
     * Exports the active pattern through XsdPattern to a file the user picks; cancelling the
     * chooser does nothing. An IOException is printed and shown in an error alert that joins the
     * localised save_error text with the exception message.
     */
    fun saveXsd() {
        val chooser = FileChooser()
        chooser.title = resources.getString("export_title")
        chooser.initialFileName = "pattern.xsd"
        chooser.extensionFilters.add(FileChooser.ExtensionFilter("Pattern Maker files (*.xsd)", "*.xsd"))
        val file = chooser.showSaveDialog(stage)
        if (file != null) {
            try {
                val xsdPattern = XsdPattern(mainController.activePattern, XsdPattern.LoadOptions())
                xsdPattern.save(file, false)
            } catch (ioException: IOException) {
                ioException.printStackTrace()
                Alert(Alert.AlertType.ERROR, "${resources.getString("save_error")}\n${ioException.message}", ButtonType.OK).show()
            }
        }
    }

    fun onZoomIn(actionEvent: ActionEvent) {
        // Raises the zoom by exactly 1 with no upper limit and redraws the preview at the new
        // scale.
        zoom = ++zoom
        onMaterialSelected()
    }

    fun onZoomOut(actionEvent: ActionEvent) {
        // Lowers the zoom by 1 but clamps it at 1.0, so at 1.0 it stays at 1.0.
        zoom = max(1.0, --zoom)
        onMaterialSelected()
    }

    /**
     * Deletes the table's selectedItem and every back stitch, full stitch, bead and French knot
     * whose part has its id. Matching is by id, not identity, so any Material object sharing that
     * id is removed too.
     */
    fun onPaletteMenuDeleteClick(actionEvent: ActionEvent) {
        val selectedItem = fxTablePaletteEditor.selectionModel.selectedItem
        if (selectedItem != null) {
            val activePattern = mainController.activePattern
            val material = selectedItem
            activePattern.backStitches =
                activePattern.backStitches.filter { backStitch -> backStitch.part.id != material.id }
                    .toTypedArray()
            activePattern.fullStitches = activePattern.fullStitches.filter { stitch -> stitch.part.id != material.id }
                .toTypedArray()
            activePattern.beads = activePattern.beads.filter { bead -> bead.part.id != material.id }.toTypedArray()
            activePattern.frenchKnots =
                activePattern.frenchKnots.filter { knot -> knot.part.id != material.id }.toTypedArray()
            activePattern.blocks = activePattern.blocks.filter { other -> other.id != material.id }.toTypedArray()
            // Close the gap left by the removed material
            for (other in activePattern.blocks) {
                val removed = material
                // Ids and indexes above the removed one drop by one to stay contiguous, so
                // removing id 2 from ids 0 to 4 turns 3 and 4 into 2 and 3.
                other.id = if (other.id > removed.id) other.id - 1 else other.id
                other.index = if (other.index > removed.index) other.index - 1 else other.index
            }
            // Only the pattern view is redrawn; the palette table keeps its rows until
            // reloadPalette runs.
            activePattern.rebuildIndex()
            mainController.patternViewerController.showPattern(mainController.activePattern)
        }
    }

    /**
     * For each material not already marked as a duplicate, every later block with the same
     * colorCode and strands is marked and merged into it. For example, colours A, B, A, A at
     * positions 0 to 3 merge positions 2 and 3 into 0, and positions 2 and 3 are then skipped as
     * sources. The identity set tells apart Material objects that are equal but distinct.
     */
    fun onPaletteUnionAllSameColors(actionEvent: ActionEvent) {
        val set: MutableSet<Material> = java.util.Collections.newSetFromMap(java.util.IdentityHashMap())
        val activePattern = mainController.activePattern
        val materials = activePattern.blocks
        var index = 0
        for (material in materials) {
            if (!set.contains(material)) {
                // mergeInto never reassigns blocks, so materials and activePattern.blocks stay the
                // same array and otherIndex still points at the right element during the whole
                // scan.
                for (otherIndex in index + 1..<activePattern.blocks.size) {
                    // Strands are compared with ==, so two materials must match in both colour
                    // code and strand counts to merge.
                    if (material.colorCode == activePattern.blocks[otherIndex].colorCode && material.strands == activePattern.blocks[otherIndex].strands) {
                        val duplicate = activePattern.blocks[otherIndex]
                        set.add(duplicate)
                        mergeInto(material, duplicate)
                    }
                }
            }
            index++
        }
        removeMerged(set)
    }

    /**
     * Moves every stitch, back stitch, bead and knot of the duplicate onto the kept material,
     * matching parts with == (equals), unlike the identity checks in the count columns.
     */
    private fun mergeInto(material: Material, duplicate: Material) {
        val activePattern = mainController.activePattern
        for (stitch in activePattern.fullStitches.filter { it.part == duplicate }) {
            stitch.part = material
        }
        for (backStitch in activePattern.backStitches.filter { it.part == duplicate }) {
            backStitch.part = material
        }
        for (bead in activePattern.beads.filter { it.part == duplicate }) {
            bead.part = material
        }
        for (knot in activePattern.frenchKnots.filter { it.part == duplicate }) {
            knot.part = material
        }
        // The ids and indexes of every later material, merged ones included, shift
        // down by one for each duplicate. The array itself is filtered only in
        // removeMerged, after all merging, so it still holds the duplicates while they
        // are renumbered.
        for (other in activePattern.blocks) {
            val removed = duplicate
            // For example, merging a duplicate with id 3 while ids run 0 to 4 turns id 4 into 3,
            // and the duplicate keeps its own id because it is not greater than itself.
            other.id = if (other.id > removed.id) other.id - 1 else other.id
            other.index = if (other.index > removed.index) other.index - 1 else other.index
        }
    }

    /**
     * Drops every material in the identity set from the blocks, rebuilds the index and redraws the
     * pattern; the palette table is not reloaded here.
     */
    private fun removeMerged(set: Set<Material>) {
        val activePattern = mainController.activePattern
        activePattern.blocks = activePattern.blocks.filter { material -> !set.contains(material) }.toTypedArray()
        activePattern.rebuildIndex()
        mainController.patternViewerController.showPattern(mainController.activePattern)
    }

    fun onPaletteUnionSelectedColors(actionEvent: ActionEvent) {
        // The other selected colours become the first selected one.
        val selected = fxTablePaletteEditor.selectionModel.selectedItems.toList()
        val material = selected.firstOrNull() ?: return
        val set: MutableSet<Material> = java.util.Collections.newSetFromMap(java.util.IdentityHashMap())
        set.addAll(selected.drop(1))
        for (duplicate in set) mergeInto(material, duplicate)
        removeMerged(set)
    }

    fun onPreviewClicked(mouseEvent: MouseEvent) {
        if (mouseEvent.clickCount == 2) {
        }
    }

    /**
     * Moves the selected material to a 1-based position typed by the user; the dialog is prefilled
     * with its current position. Text that is not a number makes toInt throw. A position outside 1
     * to the block count is ignored without a message.
     */
    fun onPaletteMoveToPosition(actionEvent: ActionEvent) {
        val selectedItem = fxTablePaletteEditor.selectionModel.selectedItem
        if (selectedItem != null) {
            val material = selectedItem
            val dialog = TextInputDialog((material.index + 1).toString())
            dialog.title = "Input new position"
            dialog.contentText = "Please enter position:"
            val result = dialog.showAndWait()
            result.ifPresent { text: String ->
                val position = text.toInt() - 1
                val activePattern = mainController.activePattern
                if (position >= 0 && position < activePattern.blocks.size) {
                    val items = fxTablePaletteEditor.items
                    // The list follows the table's current row order, not the index order. For
                    // example, moving the fifth row to position 2 takes it out and inserts it at
                    // list index 1, and the rows from the old second onwards shift down one place.
                    val materials = items.toMutableList()
                    materials.remove(material)
                    materials.add(position, material)
                    var newIndex = 0
                    for (m in materials) {
                        m.index = newIndex++
                    }
                    // Every row has just been renumbered, so the sorted reload shows the new
                    // order; the viewer's palette is then reloaded from the same pattern.
                    reloadPalette()
                    mainController.patternViewerController.loadPalette(activePattern)
                }
            }
        }
    }

    /**
     * Puts copies of the selected rows on the system clipboard as a Gson JSON array in plain-text
     * form, which onPastePalette reads back.
     */
    fun onCopyPalette(actionEvent: ActionEvent) {
        copiedMaterials.clear()
        val selectedItems = fxTablePaletteEditor.selectionModel.selectedItems
        for (material in selectedItems) {
            copiedMaterials.add(material.copy())
        }
        val clipboard = Clipboard.getSystemClipboard()
        val content = ClipboardContent()
        val gson = Gson()
        val json = gson.toJson(copiedMaterials)
        content.putString(json)
        clipboard.setContent(content)
    }

    // Applies the copied materials from the clipboard to the selected rows, in order
    fun onPastePalette(actionEvent: ActionEvent) {
        // Pasted materials are applied in order to the selected rows, each row matched to its
        // block by id. Any failure is caught and printed: text that is not a Material array, an
        // empty clipboard, or more selected rows than pasted materials. Rows already updated keep
        // their new colour, and the table and pattern are not redrawn.
        try {
            val clipboard = Clipboard.getSystemClipboard()
            val text = clipboard.getContent(DataFormat.PLAIN_TEXT) as String
            val gson = Gson()
            val pasted = gson.fromJson(text, Array<Material>::class.java)
            var next = 0
            val selectedItems = fxTablePaletteEditor.selectionModel.selectedItems
            for (selected in selectedItems) {
                val activePattern = mainController.activePattern
                for (index in 0..<activePattern.blocks.size) {
                    if (selected.id == activePattern.blocks[index].id) {
                        val target = activePattern.blocks[index]
                        val current = next
                        next = current + 1
                        target.applyColor(pasted[current])
                        break
                    }
                }
                if (next != pasted.size) {
                }
            }
            fxTablePaletteEditor.refresh()
            mainController.patternViewerController.showPattern(mainController.activePattern)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Writes the table's current display order, for example after sorting by a column, back into
     * the materials' indexes, then reloads the table sorted by those indexes and reloads the
     * viewer's palette.
     */
    fun onPaletteSaveOrder(actionEvent: ActionEvent) {
        var newIndex = 0
        for (m in fxTablePaletteEditor.items) {
            m.index = newIndex++
        }
        reloadPalette(true)
        mainController.patternViewerController.loadPalette(mainController.activePattern)
    }

    /**
     * Draws a 100 by 50 colour swatch for a material. The canvas with its rounded clip is built
     * once per cell and reused, and so is swatchImage.
     */
    class PreviewCell : TableCell<Material, Material>() {
        private var graphics: GraphicsContext? = null
        private var canvas: Canvas? = null
        private val swatchImage = PixelBuffer(100, 50)

        public override fun updateItem(item: Material?, empty: Boolean) {
            super.updateItem(item, empty)
            if (canvas == null) {
                canvas = Canvas(100.0, 50.0)
                val rectangle = Rectangle(100.0, 50.0)
                rectangle.arcWidth = 10.0
                rectangle.arcHeight = 10.0
                rectangle.stroke = Color.GRAY
                canvas!!.clip = rectangle
                graphics = canvas!!.graphicsContext2D
            }

            // Cleared first so that empty rows and rows without an item show no swatch left over
            // from an earlier item.
            graphic = null
            if (item != null) {
                if (item.hasBlends()) {
                    // Left half striped with both blend colours, right half divided by the material colour
                    val blends = item.blends
                    swatchImage.fill(blends[0].color)
                    // For a height of 50 this draws thin lines at y = 0, 2, ..., 50 across the
                    // left half, alternating with the first blend's fill.
                    for (line in 0..swatchImage.height / 2) {
                        PreviewRenderer.drawLineThin(
                            swatchImage, 0, line shl 1, swatchImage.width / 2, line shl 1,
                            blends[1].color
                        )
                    }
                    // A 2-pixel line at x = 50 from top to bottom in the material's own colour
                    // marks the middle.
                    PreviewRenderer.drawThickLine(
                        swatchImage,
                        swatchImage.width / 2, 0,
                        swatchImage.width / 2, swatchImage.height,
                        2, item.color
                    )
                } else {
                    swatchImage.fill(item.color)
                }

                // The image covers the whole canvas, so each draw fully replaces the previous
                // swatch.
                graphics!!.drawImage(swatchImage.toWritableImage(), 0.0, 0.0)
                graphic = canvas
            }
        }
    }

    /**
     * Draws a material's symbol in a circle on a 50 by 50 canvas; halfStitch selects the alternate
     * symbol. The canvas is created once, stays as the cell graphic and is cleared on every
     * update.
     */
    class SymbolCell(var halfStitch: Boolean = false) : TableCell<Material, Material>() {
        var graphics: GraphicsContext? = null
        var canvas: Canvas? = null

        public override fun updateItem(item: Material?, empty: Boolean) {
            super.updateItem(item, empty)
            if (canvas == null) {
                canvas = Canvas(50.0, 50.0)
                graphics = canvas!!.graphicsContext2D
                graphic = canvas
            }

            graphics!!.clearRect(0.0, 0.0, 50.0, 50.0)
            if (item != null) {
                // In the half-stitch column, a non-null getFontStyle result is drawn scaled to the
                // whole 50 by 50 canvas instead of the circle and glyph.
                if (halfStitch && item.symbols.getFontStyle() != null) {
                    val image = item.symbols.getFontStyle()
                    graphics!!.drawImage(image!!.toWritableImage(), 0.0, 0.0, 50.0, 50.0)
                    return
                }

                // A half-stitch whose alternate value equals the main code leaves the cell blank.
                if (halfStitch && item.symbols.alternateValue() == item.symbols.code) {
                    graphics!!.clearRect(0.0, 0.0, 50.0, 50.0)
                } else {
                    graphics!!.stroke = Color.LIGHTGRAY

                    // When background and symbol colours are equal, the circle is filled white or
                    // black by ContrastChecker so the glyph still shows. Otherwise a non-zero
                    // background is used as it is, and 0 falls back to white.
                    if (item.symbols.backgroundColor == item.symbols.symbolColor) {
                        graphics!!.fill = if (ContrastChecker.isDarkColor(item.symbols.symbolColor)) Color.WHITE else Color.BLACK
                    } else if (item.symbols.backgroundColor != 0) {
                        graphics!!.fill = PreviewRenderer.paintFromArgb(item.symbols.backgroundColor)
                    } else {
                        graphics!!.fill = Color.WHITE
                    }

                    graphics!!.fillOval(5.0, 5.0, 40.0, 40.0)
                    graphics!!.strokeOval(5.0, 5.0, 40.0, 40.0)
                    graphics!!.fill = PreviewRenderer.paintFromArgb(item.symbols.symbolColor)
                    graphics!!.font = FontLoader.getFont(item.fontName, 30)
                    val code = if (halfStitch) item.symbols.alternateValue() else item.symbols.code
                    graphics!!.textAlign = TextAlignment.CENTER
                    // Character.toChars also handles code points above the 16-bit range. The glyph
                    // is centred at x 25 with its baseline at y 35, inside the 40-pixel circle
                    // that starts at 5.
                    graphics!!.fillText(String(Character.toChars(code)), 25.0, 35.0)
                }
            }
        }
    }

    /**
     * Shows a symbol's numeric code as text, for example 65 rather than a glyph, and clears the
     * text for empty rows.
     */
    class CharCell : TableCell<Material, Symbol>() {
        public override fun updateItem(item: Symbol?, empty: Boolean) {
            super.updateItem(item, empty)
            text = null
            if (item != null) {
                text = item.code.toString()
            }
        }
    }

    companion object {
        /**
         * The dialog result is not read; both the palette table and the viewer's palette list are
         * redrawn from the changed materials.
         */
        private fun refreshViews(controller: PaletteEditorController, main: MainWindowController, result: Any?) {
            controller.fxTablePaletteEditor.refresh()
            main.patternViewerController.lvPalette.refresh()
        }
    }
}
