/*
 * Drives the pattern tab of a JavaFX cross-stitch editor. It opens pattern files into
 * mainController.activePattern, shows their metadata and palette, renders a preview, and writes
 * the pattern out as .dize, .saga, .xsd or .oxs. Loading runs loadPatternFile, then addRecentFile,
 * then showPattern, which fills the fields and palette list and calls showPreview. The zoom
 * slider, render-style buttons and fabric-count box re-render through applyPreviewZoom, while the
 * loadingPattern flag keeps the fabric-count listener quiet during showPattern. Recent files,
 * accounts, folders and info presets persist through the readPref, savePref and removePref helpers
 * of BaseController; palette replacement and thread conversion change the active pattern in place.
 */
package paradise.controller

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import java.util.Arrays
import java.util.Locale
import java.util.ResourceBundle
import javafx.event.ActionEvent
import javafx.geometry.Pos
import javafx.scene.canvas.Canvas
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.CheckMenuItem
import javafx.scene.control.ChoiceBox
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.ProgressIndicator
import javafx.scene.control.RadioButton
import javafx.scene.control.ScrollPane
import javafx.scene.control.Slider
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.image.ImageView
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.scene.paint.Color
import javafx.scene.shape.Rectangle
import javafx.scene.text.TextAlignment
import javafx.stage.FileChooser
import javafx.util.StringConverter
import kotlin.math.max
import kotlin.math.min
import org.controlsfx.control.Notifications
import paradise.model.Material
import paradise.model.BlendColor
import paradise.model.ThreadBrand
import paradise.model.PaletteRegistry
import paradise.pattern2.CrossStitchPattern
import paradise.fabric.WeightedLabel
import paradise.pattern.XsdPattern
import paradise.reader.PatternLoader
import paradise.io2.FileUtil
import paradise.io2.PatternLoader as PatternFileReader
import paradise.security.ContrastChecker
import paradise.security.DebugLog
import paradise.dialog.DialogFactory
import paradise.preview.PreviewRenderer
import paradise.dither.PixelBuffer
import paradise.resource.FontLoader

/**
 * The lateinit controls must be assigned before initialize runs, because initialize reads them
 * straight away and a lateinit read before assignment throws.
 */
class PatternEditorTab : BaseController() {
    companion object {
        /**
         * Used only as the tag argument of the DebugLog.logValues calls in loadPatternFile.
         */
        const val TAG = "TabEncryption"
        /**
         * Preference keys: the two RECENT lists are stored as string arrays, the OPEN and SAVE
         * locations as folder paths, the diagonal style as the chosen index, the
         * open-file-location flag as a boolean and the three info keys as plain text.
         */
        const val PREF_RECENT_PATTERN_FILES = "PREF_RECENT_PATTERN_FILES"
        const val PREF_RECENT_ACCOUNTS = "PREF_RECENT_ACCOUNTS"
        const val PREF_RECENT_OPEN_LOCATION = "PREF_RECENT_OPEN_LOCATION"
        const val PREF_RECENT_SAVE_LOCATION = "PREF_RECENT_SAVE_LOCATION"
        const val PREF_DIAGONAL_CONVERSION_STYLE = "PREF_DIAGONAL_CONVERSION_STYLE"
        const val PREF_OPEN_FILE_LOCATION = "PREF_OPEN_FILE_LOCATION"
        const val PREF_DESIGNER_INFO = "PREF_DESIGNER_INFO"
        const val PREF_COPYRIGHT_INFO = "PREF_COPYRIGHT_INFO"
        const val PREF_NOTES_INFO = "PREF_NOTES_INFO"

        /**
         * addRecentFile drops the oldest entry once recentPatterns grows past this, so at most 20
         * paths stay in that list; onBtnExportClick checks recentAccounts against the same number.
         */
        const val RECENT_ITEMS_COUNT = 20
    }

    /**
     * showPreview sends Preview and Symbols to the fitted renderer and everything else to the
     * scaled one, and showPattern selects Blocks by itself for large patterns.
     */
    lateinit var fxCheckRenderAsBlocks: RadioButton

    lateinit var fxCheckRenderAsSymbols: RadioButton

    lateinit var fxCheckRenderAsPreview: RadioButton

    /**
     * Holds pattern.notes, not info.notes: showPattern fills it and syncPatternFields writes it
     * back.
     */
    lateinit var fxEditWatermark: TextField

    lateinit var fxPanePreview: ScrollPane

    lateinit var previewImage: ImageView

    /**
     * Mirrors recentPatterns, newest first, and is rebuilt by refreshPatternCombo after each
     * change.
     */
    lateinit var cbLastFiles: ComboBox<String>

    /**
     * Shows one row per entry of pattern.blocks, sorted by Material.index and drawn by
     * PaletteCell.
     */
    lateinit var lvPalette: ListView<Material>

    lateinit var fxEtPatternName: TextField

    lateinit var fxEtDesignerSingleInfo: TextField

    lateinit var fxEtCopyrightSingleInfo: TextField

    lateinit var fxEtNotesSingle: TextArea

    /**
     * Holds two entries, and the chosen index (0 or 1) is stored in PREF_DIAGONAL_CONVERSION_STYLE
     * and becomes XsdPattern.LoadOptions.mode in convertXspToXsd.
     */
    lateinit var comboDiagonalStitchFormat: ChoiceBox<String>

    lateinit var fxBtnXsdToXsd: Button

    lateinit var fxPreviewZoomSlider: Slider

    /**
     * A null value means no listed count matched, and showPreview then falls back to the pattern's
     * own stitchesPerInch.
     */
    lateinit var fxComboFabricCount: ChoiceBox<WeightedLabel>

    lateinit var patternInfo: Label

    /**
     * Its editor text enables btnExport and, trimmed, becomes the account that onBtnExportClick
     * derives the file key from.
     */
    lateinit var cbAccount: ComboBox<String>

    lateinit var btnExport: Button

    lateinit var fxRenderingProgress: ProgressIndicator

    lateinit var fxMenuOpenFileLocation: CheckMenuItem

    /**
     * Index 0 is a placeholder with code -1; the rest come from PaletteRegistry.colors, and
     * convertXspToXsd passes the chosen code to PatternLoader.loadPattern.
     */
    lateinit var fxComboReplacePalette: ChoiceBox<ThreadBrand>

    /**
     * Newest first in both lists, restored from preferences in initialize.
     */
    private var recentPatterns: MutableList<String> = ArrayList<String>()
    private var recentAccounts: MutableList<String> = ArrayList<String>()
    /**
     * Filled once by loadFabricCounts; showPattern matches these weights against the pattern's
     * fabric.
     */
    private var fabricCounts: MutableList<WeightedLabel> = ArrayList<WeightedLabel>()

    /**
     * Target size for the shorter pattern side: showPreview divides it by min(width, height), so
     * 1000 on a 200x300 pattern gives a scale of 5. It keeps the default until the slider is first
     * read.
     */
    private var previewZoom = 1000
    /**
     * True only while showPattern runs, so the fabric-count listener does not start a second
     * render while showPattern sets the box itself.
     */
    private var loadingPattern = false

    override fun initialize(location: URL, resources: ResourceBundle) {
        super.initialize(location, resources)

        // The lists are restored before refreshPatternCombo and refreshAccountCombo run below,
        // which copy them into the combos.
        recentPatterns = readPrefArray(PREF_RECENT_PATTERN_FILES).toMutableList()
        recentAccounts = readPrefArray(PREF_RECENT_ACCOUNTS).toMutableList()

        // Export stays disabled while the account text is null or empty after trimming; the trim
        // predicate strips spaces and every character up to ' ', control characters included.
        cbAccount.editor.textProperty().addListener { _, _, t1 ->
            btnExport.isDisable = t1 == null || t1.trim { it <= ' ' }.isEmpty()
        }

        lvPalette.setCellFactory { listView -> createPaletteCell(listView) }
        comboDiagonalStitchFormat.items.add("1/2+1/4")
        comboDiagonalStitchFormat.items.add("1/4")
        // Restores the saved index and defaults to 0, the "1/2+1/4" entry added just above.
        comboDiagonalStitchFormat.selectionModel.select(readPref(PREF_DIAGONAL_CONVERSION_STYLE, 0))
        loadFabricCounts()
        refreshPatternCombo()
        refreshAccountCombo()
        // The saved flag is applied before the listener is attached, so restoring it does not
        // write it straight back to preferences.
        fxMenuOpenFileLocation.isSelected = readPref(PREF_OPEN_FILE_LOCATION, false)
        fxMenuOpenFileLocation.selectedProperty().addListener { _, _, t1 ->
            savePref(PREF_OPEN_FILE_LOCATION, t1!!)
        }

        // Selecting index 0 by default means that, until the user picks a palette, the XSP loader
        // receives code -1.
        fxComboReplacePalette.items.add(ThreadBrand().apply { name = "From XSP file"; code = -1 })
        fxComboReplacePalette.items.addAll(PaletteRegistry.colors)
        fxComboReplacePalette.selectionModel.select(0)
        // Shows palette names; fromString returns the first item with an equal name, so duplicate
        // names resolve to the earliest entry.
        fxComboReplacePalette.converter = object : StringConverter<ThreadBrand>() {
            override fun toString(palette: ThreadBrand?): String? = palette?.name

            override fun fromString(string: String?): ThreadBrand? =
                fxComboReplacePalette.items.firstOrNull { it.name == string }
        }
    }

    /**
     * Builds the fabric list in ascending order, each label paired with the stitches-per-inch
     * weight that showPattern compares with pattern.fabric.stitchesPerInch by exact double
     * equality. A pattern whose count is not listed, such as 21, leaves the box empty. Calling
     * this more than once would duplicate both the entries and the listener.
     */
    private fun loadFabricCounts() {
        fabricCounts.add(WeightedLabel("10ct", 10.0))
        fabricCounts.add(WeightedLabel("11ct", 11.0))
        fabricCounts.add(WeightedLabel("12ct", 12.0))
        fabricCounts.add(WeightedLabel("12.5ct (25/2)", 12.5))
        fabricCounts.add(WeightedLabel("13ct", 13.0))
        fabricCounts.add(WeightedLabel("13.5ct (27/2)", 13.5))
        fabricCounts.add(WeightedLabel("14ct (28/2)", 14.0))
        fabricCounts.add(WeightedLabel("15ct (30/2)", 15.0))
        fabricCounts.add(WeightedLabel("16ct (32/2)", 16.0))
        fabricCounts.add(WeightedLabel("17ct", 17.0))
        fabricCounts.add(WeightedLabel("17.5ct (35/2)", 17.5))
        fabricCounts.add(WeightedLabel("18ct (36/2)", 18.0))
        fabricCounts.add(WeightedLabel("19ct", 19.0))
        fabricCounts.add(WeightedLabel("20ct (40/2)", 20.0))
        fabricCounts.add(WeightedLabel("22ct", 22.0))
        fabricCounts.add(WeightedLabel("23ct (46/2)", 23.0))
        fabricCounts.add(WeightedLabel("24ct", 24.0))
        fabricCounts.add(WeightedLabel("25ct", 25.0))
        fabricCounts.add(WeightedLabel("27ct", 27.0))
        fabricCounts.add(WeightedLabel("28ct (56/2)", 28.0))
        fabricCounts.add(WeightedLabel("30ct", 30.0))
        fabricCounts.add(WeightedLabel("32ct", 32.0))
        fabricCounts.add(WeightedLabel("35ct", 35.0))
        fabricCounts.add(WeightedLabel("36ct", 36.0))
        fabricCounts.add(WeightedLabel("40ct", 40.0))
        fabricCounts.add(WeightedLabel("45ct", 45.0))
        fabricCounts.add(WeightedLabel("46ct", 46.0))
        fabricCounts.add(WeightedLabel("56ct", 56.0))

        fxComboFabricCount.items.addAll(fabricCounts)
        // Any selection change re-renders with the new count unless showPattern is the one setting
        // it.
        fxComboFabricCount.selectionModel.selectedItemProperty().addListener { _, _, _ ->
            if (!loadingPattern) applyPreviewZoom()
        }

    }

    /**
     * Moves a path to the front of the recent list. Removing it first prevents duplicates, so
     * adding b to [a, b] gives [b, a]. The match is the exact, case-sensitive string. A 21st entry
     * pushes the oldest one off, then the list is saved and the combo rebuilt.
     */
    fun addRecentFile(newFile: String) {
        recentPatterns.remove(newFile)
        recentPatterns.add(0, newFile)

        if (recentPatterns.size > RECENT_ITEMS_COUNT)
            recentPatterns.removeLast()

        savePref(PREF_RECENT_PATTERN_FILES, recentPatterns.toTypedArray())

        refreshPatternCombo()
    }

    /**
     * Refills the combo from recentPatterns and selects the newest entry; an empty list clears the
     * items and leaves the value untouched.
     */
    private fun refreshPatternCombo() {
        cbLastFiles.items.clear()
        cbLastFiles.items.addAll(recentPatterns)

        if (recentPatterns.size > 0) {
            cbLastFiles.value = recentPatterns[0]
        }
    }

    /**
     * Same as refreshPatternCombo, but for the account combo and recentAccounts.
     */
    private fun refreshAccountCombo() {
        cbAccount.items.clear()
        cbAccount.items.addAll(recentAccounts)

        if (recentAccounts.size > 0) {
            cbAccount.value = recentAccounts[0]
        }
    }

    /**
     * Lets the user pick any supported pattern file and loads it. A failed load shows the
     * loading_error alert, and the chosen folder is remembered only after a successful load.
     */
    fun onBtnOpenClick(actionEvent: ActionEvent?) {
        val fileChooser = FileChooser().apply {
            title = resources.getString("open_title")
            extensionFilters.add(
                FileChooser.ExtensionFilter(
                    "Pattern files (*.xsd, *.xsp, *.dize, *.saga, *.css, *.oxs)",
                    "*.xsd",
                    "*.xsp",
                    "*.dize",
                    "*.saga",
                    "*.css",
                    "*.oxs"
                )
            )
            // An empty preference or a folder that no longer exists leaves the chooser at its
            // default directory.
            val prefRecentOpenLocation = readPref(PREF_RECENT_OPEN_LOCATION, "")
            val prefDir = File(prefRecentOpenLocation)
            if (prefRecentOpenLocation.isNotEmpty() && prefDir.exists() && prefDir.isDirectory) {
                initialDirectory = prefDir
            }
        }

        val selectedFile: File? = fileChooser.showOpenDialog(stage)

        if (selectedFile != null) {
            if (!loadPatternFile(selectedFile.path)) {
                val alert =
                    Alert(Alert.AlertType.ERROR, resources.getString("loading_error"), ButtonType.OK)
                alert.show()
            } else {
                savePref(PREF_RECENT_OPEN_LOCATION, selectedFile.parent)
            }
        }
    }


    /**
     * Saves the active pattern as a .dize file, using a key derived from the account name. The
     * proposed file name is the base name of the pattern path up to its last dot, so a pattern
     * named .../rose.xsd suggests rose.
     */
    fun onBtnExportClick(actionEvent: ActionEvent?) {
        val file = File(mainController.activePattern.name)
        val dizeFilter =
            FileChooser.ExtensionFilter("Cross stitch Paradise files (*.dize)", "*.dize")
        val fileChooser = FileChooser().apply {
            title = resources.getString("export_title")
            initialFileName = file.name.substring(0, file.name.lastIndexOf("."))
            extensionFilters.add(dizeFilter)
            val prefRecentSaveLocation = readPref(PREF_RECENT_SAVE_LOCATION, "")
            val prefDir = File(prefRecentSaveLocation)
            if (prefRecentSaveLocation.isNotEmpty() && prefDir.exists() && prefDir.isDirectory) {
                initialDirectory = prefDir
            }
        }

        val selectedFile: File? = fileChooser.showSaveDialog(stage)

        if (selectedFile != null) {
            // The trimmed account moves to the front of recentAccounts, and the list is saved and
            // the combo rebuilt before the file is written.
            val accountToSave = cbAccount.editor.textProperty().get().trim()
            recentAccounts.remove(accountToSave)
            if (recentAccounts.size > RECENT_ITEMS_COUNT)
                recentAccounts.removeLast()

            recentAccounts.add(0, accountToSave)
            savePref(PREF_RECENT_ACCOUNTS, recentAccounts.toTypedArray())
            refreshAccountCombo()

            // A blank watermark takes the account name, so the exported pattern carries it in
            // pattern.notes.
            if (fxEditWatermark.text.isBlank()) {
                fxEditWatermark.text = accountToSave
            }

            syncPatternFields(mainController.activePattern, true) //watermark might be changed

            // The file is written only when the chooser reports the .dize filter, with the key
            // returned by ContrastChecker.deriveMd5Key for the trimmed account.
            if (fileChooser.selectedExtensionFilter == dizeFilter) {
                savePatternFile(mainController.activePattern, selectedFile, ContrastChecker.deriveMd5Key(accountToSave))
            }

            // The folder is remembered even if the write failed, because savePatternFile reports
            // errors only to the console.
            savePref(PREF_RECENT_SAVE_LOCATION, selectedFile.parent)
            if (fxMenuOpenFileLocation.isSelected) {
                ContrastChecker.revealInFolder(selectedFile)
            }
        }
    }

    /**
     * Re-reads the zoom slider and renders again in the newly chosen style.
     */
    fun onRenderStyleChanged(actionEvent: ActionEvent) {
        applyPreviewZoom()
    }

    /**
     * Reacts to the primary button only: a double click opens the material editor, a single click
     * goes to onSingleClickMaterial, and any higher click count does nothing.
     */
    fun onMaterialClicked(mouseEvent: MouseEvent) {
        if (mouseEvent.button === MouseButton.PRIMARY) {
            if (mouseEvent.clickCount == 2) {
                editSelectedMaterial()
            } else if (mouseEvent.clickCount == 1) {
                onSingleClickMaterial()
            }
        }
    }

    /**
     * Opens the edit dialog for the selected material, and does nothing when no row is selected.
     * ifPresent runs only when the dialog returns a button, and then every view that shows
     * material data is refreshed.
     */
    private fun editSelectedMaterial() {
        val selected = lvPalette.selectionModel.selectedItem
        if (selected != null) {
            val controller = mainController
            val dialog = DialogFactory.createEditMaterialDialog(
                controller.stage,
                resources,
                controller.activePattern,
                selected
            )
            dialog.showAndWait().ifPresent { buttonType ->
                refreshAfterEdit(controller, this, buttonType)
            }
        }
    }

    /**
     * Redraws the palette editor table, the palette list and the preview so that edits made to the
     * Material object become visible; the result argument is not read.
     */
    private fun refreshAfterEdit(
        controller: MainWindowController,
        tab: PatternEditorTab,
        result: Any?
    ) {
        controller.paletteEditorController.fxTablePaletteEditor.refresh()
        tab.lvPalette.refresh()
        tab.applyPreviewZoom()
    }

    private fun onSingleClickMaterial() {
    }

    fun onPreviewClicked(mouseEvent: MouseEvent) {
    }

    /**
     * Copies the UI fields into the pattern before a save. The info fields are copied only for a
     * dirty pattern, which is also the only case where showPattern makes them editable. The
     * watermark is copied when the pattern is dirty or forceWatermark is set.
     */
    private fun syncPatternFields(pattern: CrossStitchPattern, forceWatermark: Boolean) {
        if (pattern.dirty) {
            pattern.info.apply {
                patternName = fxEtPatternName.text
                designedBy = fxEtDesignerSingleInfo.text
                copyright = fxEtCopyrightSingleInfo.text
                notes = fxEtNotesSingle.text
            }
        }

        if (pattern.dirty || forceWatermark) {
            pattern.notes = fxEditWatermark.text
        }

        // A non-blank watermark on a pattern with fewer than 3 materials shows a warning, but the
        // save still goes ahead.
        if (pattern.notes.isNotBlank()) {
            if (pattern.blocks.size < 3) {
                Notifications.create()
                    .owner(stage)
                    .position(Pos.TOP_RIGHT)
                    .text("Watermark needs at least 3 materials!")
                    .title("Warning!")
                    .showWarning()
            }
        }
    }

    /**
     * Every call returns a new PaletteCell; the listView argument is not used.
     */
    private fun createPaletteCell(listView: ListView<Material>?): ListCell<Material> = PaletteCell()

    /**
     * Draws a 40x40 swatch clipped to a rounded rectangle, with the material's symbol on top and
     * its codes and strand counts as text. paletteImage belongs to one cell and is redrawn on each
     * updateItem.
     */
    class PaletteCell : ListCell<Material>() {
        private val paletteImage = PixelBuffer(40, 40)

        override fun updateItem(item: Material?, empty: Boolean) {
            super.updateItem(item, empty)

            // The graphic is cleared first, so a recycled cell never shows the swatch of its
            // previous item.
            graphic = null
            val canvas = Canvas(40.0, 40.0)
            val clip = Rectangle(40.0, 40.0).apply {
                arcWidth = 10.0
                arcHeight = 10.0
                stroke = Color.GRAY
            }
            canvas.clip = clip

            if (item != null) {

                val g = canvas.graphicsContext2D
                // Only materials whose first blend has a brand code other than 251 get stripes.
                // blends[1] is read, so this branch expects at least two blends; every other
                // material gets a solid fill of item.color.
                if (item.hasBlends() && item.blends[0].brandCode != 251) {
                    // striped swatch: first blend color with lines of the second one
                    paletteImage.fill(item.blends[0].color)
                    var i = 0
                    // For the 40-pixel buffer, i runs from 0 to 20, so lines go on rows 0, 2, 4
                    // ... 40 and the rows in between keep the first blend's color.
                    while (i <= paletteImage.height / 2) {
                        PreviewRenderer.drawLine(
                            paletteImage,
                            0.0,
                            (i shl 1).toDouble(),
                            paletteImage.width.toDouble(),
                            (i shl 1).toDouble(),
                            item.blends[1].color,
                        )
                        ++i
                    }
                } else {
                    paletteImage.fill(item.color)
                }

                val image = paletteImage.toWritableImage()

                g.drawImage(image, 0.0, 0.0)
                // The symbol color is chosen from item.color, even for striped swatches: white on
                // dark colors, black on light ones.
                if (ContrastChecker.isDarkColor(item.color)) {
                    g.fill = Color(1.0, 1.0, 1.0, 1.0)
                } else {
                    g.fill = Color(0.0, 0.0, 0.0, 1.0)
                }
                g.font = FontLoader.getFont(item.fontName, 25)

                val symbol = item.symbols.preferredValue()
                g.textAlign = TextAlignment.CENTER

                // preferredValue is a code point, and toChars yields a surrogate pair for values
                // beyond the Basic Multilingual Plane, so String gets the full character.
                val cs = Character.toChars(symbol)
                val s = String(cs)

                // With CENTER alignment, x = 20 is the horizontal middle. The baseline 20 + 25/3 ≈
                // 28.3 moves the size-25 glyph down so it sits near the vertical middle.
                g.fillText(s, 20.0, (20 + 25f / 3).toDouble())

                graphic = canvas

                // Materials with more than one blend list their blend codes joined by " + ", and
                // others show "code (name)". The second line gives strand counts, for example "310
                // + 321\nst:2 bs:1 fr:2".
                text = (if (item.hasBlends() && item.blends.size > 1) {
                    item.blends.asList().joinToString(" + ", transform = BlendColor::colorCode)
                } else {
                    "" + item.colorCode + " (" + item.colorName + ")"
                }) + "\nst:" + item.strands.fullStitch + " bs:" + item.strands.backStitch + " fr:" + item.strands.frenchKnot
            } else {
                // Empty cells show neither graphic nor text.
                this.graphic = null
                text = null
            }
        }
    }

    /**
     * Fired when an entry in the recent-files combo is chosen, and loads that file.
     */
    fun onLastFileSelected(actionEvent: ActionEvent?) {
        loadSelectedLastFile()
    }

    fun onLastAccountSelected(actionEvent: ActionEvent?) {

    }

    fun fxMenuReplaceColorsClick(actionEvent: ActionEvent?) {
        applyPaletteReplacement(mainController.activePattern)
    }

    fun onBtnXspToXsdClick(actionEvent: ActionEvent?) {
        convertXspToXsd()
    }

    fun onBtnSaveAsDizeClick(actionEvent: ActionEvent?) {
        saveAsDizeDialog()
    }

    fun onZoomChanged(mouseEvent: MouseEvent?) {
        applyPreviewZoom()
    }

    fun onBtnXsdToLimitedXsdClick(actionEvent: ActionEvent?) {
        exportLimitedXsd()
    }

    fun onSaveInfoPreset(actionEvent: ActionEvent?) {
        saveInfoFields()
    }

    fun onLoadInfoPreset(actionEvent: ActionEvent?) {
        loadInfoFields()
    }

    fun onConvertToCalibratedDMC(actionEvent: ActionEvent?) {
        convertToCalibratedDmc(mainController.activePattern)
    }

    fun onExportNamesClick(actionEvent: ActionEvent?) {
        exportMaterialNames(mainController.activePattern)
    }

    /**
     * Loads the path chosen in the recent-files combo. A null or empty value is ignored, a failure
     * shows loading_error, and unlike onBtnOpenClick no folder is remembered.
     */
    private fun loadSelectedLastFile() {
        val fileToLoad: String? = cbLastFiles.value
        if (fileToLoad != null && fileToLoad.isNotEmpty()) {
            if (!loadPatternFile(fileToLoad)) {
                val alert =
                    Alert(Alert.AlertType.ERROR, resources.getString("loading_error"), ButtonType.OK)
                alert.show()
            }
        }
    }

    /**
     * Clears the list in memory, its preference entry and the combo together, so a restart cannot
     * bring the old entries back.
     */
    fun clearLastPatterns() {
        recentPatterns.clear()
        removePref(PREF_RECENT_PATTERN_FILES)
        refreshPatternCombo()
    }

    fun clearLastAccounts() {
        recentAccounts.clear()
        removePref(PREF_RECENT_ACCOUNTS)
        refreshAccountCombo()
    }

    /**
     * Passes the key through unchanged, and saveAsDizeDialog passes null. An IOException is
     * printed and swallowed, so callers cannot tell whether the write succeeded.
     */
    private fun savePatternFile(pattern: CrossStitchPattern, file: File, key: ByteArray?) {
        try {
            FileUtil.saveDize(pattern, file, key)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Writes a buffer sized by the value XsdPattern.load returns for the source, filled by one
     * read from the start of the source file, to targetPath. It returns false only when an
     * IOException occurs; pCheckCode is not read.
     */
    private fun copyPatternFile(
        pattern: File,
        targetPath: String,
        pCheckCode: ByteArray?
    ): Boolean {
        val xsdPattern = XsdPattern()

        try {
            val length = xsdPattern.load(pattern.path, false, null)

            val inputStream: InputStream = BufferedInputStream(FileInputStream(pattern))
            val os: OutputStream = BufferedOutputStream(FileOutputStream(targetPath))
            val data = ByteArray(length.toInt())
            inputStream.read(data)
            os.write(data)
            os.close()
            inputStream.close()
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }

        return true
    }

    /**
     * Reopens the newest recent file at startup-style use if it still exists on disk; a failed
     * load is ignored here.
     */
    fun loadRecentFile() {
        if (recentPatterns.size > 0 && File(recentPatterns[0]).exists()) {
            loadPatternFile(recentPatterns[0])
        }
    }

    /**
     * Puts a loaded pattern on screen. The info label shows the name and then "WxH - colors: n";
     * the fields are filled, and made editable only when the pattern is dirty. The preview pane
     * shows "Loading..." until the renderer replaces it. loadingPattern stays set until the
     * palette editor has reloaded.
     */
    fun showPattern(pattern: CrossStitchPattern) {
        loadingPattern = true
        patternInfo.text = """${pattern.info.patternName}
${pattern.width}x${pattern.height} - ${resources.getString("colors")}: ${pattern.blocks.size}"""

        val info = pattern.info
        fxEtPatternName.text = info.patternName
        fxEtDesignerSingleInfo.text = info.designedBy
        fxEtCopyrightSingleInfo.text = info.copyright
        fxEtNotesSingle.text = info.notes
        fxEditWatermark.text = pattern.notes

        loadPalette(pattern)


        val fields = arrayOf(
            fxEtPatternName,
            fxEtDesignerSingleInfo,
            fxEtCopyrightSingleInfo,
            fxEtNotesSingle,
            fxEditWatermark
        )
        for (field in fields) {
            field.isEditable = pattern.dirty
        }
        fxPanePreview.content = Label("Loading...")
        // The value is cleared first, so a pattern whose fabric count is not in the list leaves
        // the box empty instead of keeping the previous pattern's count.
        fxComboFabricCount.value = null
        for (fabricCount in fabricCounts) {
            if (fabricCount.weight == pattern.fabric.stitchesPerInch.toDouble()) {
                fxComboFabricCount.value = fabricCount
                break
            }
        }

        // More than 90,000 full stitches, such as 120,000 for a fully stitched 400x300 design,
        // switches to block rendering before the first render.
        if (pattern.fullStitches.size > 300 * 300) {
            fxCheckRenderAsBlocks.setSelected(true)
        }

        showPreview()

        mainController.paletteEditorController.reloadPalette()
        mainController.paletteEditorController.onMaterialSelected()
        loadingPattern = false
    }


    /**
     * Replaces the list items with the pattern's blocks and sorts the list view's copy by
     * Material.index; pattern.blocks itself keeps its order.
     */
    fun loadPalette(pattern: CrossStitchPattern) {
        lvPalette.items.clear()
        lvPalette.items.addAll(pattern.blocks)
        lvPalette.items.sortWith(compareBy(Material::index))
    }

    /**
     * Asks for an existing .xsd, then for a target whose proposed name is the source base name
     * plus "_" (rose.xsd suggests rose_), and copies it with copyPatternFile. Cancelling either
     * chooser does nothing, and neither folder is saved to preferences.
     */
    private fun exportLimitedXsd() {
        val fileChooser = FileChooser().apply {
            title = resources.getString("open_title")
            extensionFilters.add(FileChooser.ExtensionFilter("Pattern Maker v4 file (*.xsd)", "*.xsd"))
            val prefRecentOpenLocation = readPref(PREF_RECENT_OPEN_LOCATION, "")
            val prefDir = File(prefRecentOpenLocation)
            if (prefRecentOpenLocation.isNotEmpty() && prefDir.exists() && prefDir.isDirectory) {
                initialDirectory = prefDir
            }
        }

        val selectedFile: File? = fileChooser.showOpenDialog(stage)

        if (selectedFile != null) {

            val exportChooser = FileChooser().apply {
                title = resources.getString("export_title")
                initialFileName = selectedFile.name.substring(0, selectedFile.name.lastIndexOf(".")) + "_"
                extensionFilters.add(FileChooser.ExtensionFilter("Limited XSD (*.xsd)", "*.xsd"))
                val prefRecentSaveLocation = readPref(PREF_RECENT_SAVE_LOCATION, "")
                val prefDir = File(prefRecentSaveLocation)
                if (prefRecentSaveLocation.isNotEmpty() && prefDir.exists() && prefDir.isDirectory) {
                    initialDirectory = prefDir
                }
            }

            val targetFile: File = exportChooser.showSaveDialog(stage) ?: return
            if (!copyPatternFile(selectedFile, targetFile.path, null)) {
                val alert =
                    Alert(Alert.AlertType.ERROR, resources.getString("save_error"), ButtonType.OK)
                alert.show()
            }
        }
    }


    /**
     * The slider value is truncated, so 1234.7 becomes a zoom of 1234.
     */
    private fun applyPreviewZoom() {
        previewZoom = fxPreviewZoomSlider.value.toInt()
        showPreview()
    }

    private fun saveInfoFields() {
        savePref(PREF_DESIGNER_INFO, fxEtDesignerSingleInfo.text)
        savePref(PREF_COPYRIGHT_INFO, fxEtCopyrightSingleInfo.text)
        savePref(PREF_NOTES_INFO, fxEtNotesSingle.text)
    }

    /**
     * Restores the preset, using empty text for any entry never saved.
     */
    private fun loadInfoFields() {
        fxEtDesignerSingleInfo.text = readPref(PREF_DESIGNER_INFO, "")
        fxEtCopyrightSingleInfo.text = readPref(PREF_COPYRIGHT_INFO, "")
        fxEtNotesSingle.text = readPref(PREF_NOTES_INFO, "")
    }

    /**
     * Loads an .xsp file with the chosen replacement palette and saves it as a full or limited
     * .xsd. A null pattern becomes an exception that the outer catch shows as save_error with
     * "Pattern loading error". An IOException during the save is only printed and shows no alert.
     */
    private fun convertXspToXsd() {
        val fileChooser = FileChooser().also {
            it.title = resources.getString("open_title")
            val extensionFilter =
                FileChooser.ExtensionFilter(
                    "Cross stitch professional platinum files (*.xsp)",
                    "*.xsp"
                )
            it.extensionFilters.add(extensionFilter)
            val prefRecentOpenLocation = readPref(PREF_RECENT_OPEN_LOCATION, "")
            val prefDir = File(prefRecentOpenLocation)
            if (prefRecentOpenLocation.isNotEmpty() && prefDir.exists() && prefDir.isDirectory) {
                it.initialDirectory = prefDir
            }
        }

        val file = fileChooser.showOpenDialog(stage)

        var alert: Alert
        try {
            if (file != null) {
                val pattern = PatternLoader.loadPattern(
                    file.absolutePath,
                    fxComboReplacePalette.selectionModel.selectedItem.code
                )

                if (pattern != null) {
                    // pattern.name is treated as a path; its base name without the extension
                    // becomes the proposed file name.
                    val patternXspPath = File(pattern.name)
                    val xsdExtensionFilter =
                        FileChooser.ExtensionFilter("Full Pattern Maker v4 file (*.xsd)", "*.xsd")
                    val limitedXsdExtensionFilter =
                        FileChooser.ExtensionFilter("Limited XSD (*.xsd)", "*.xsd")
                    val exportChooser = FileChooser().apply {
                        title = resources.getString("export_title")
                        initialFileName =
                            patternXspPath.name.substring(0, patternXspPath.name.lastIndexOf("."))
                        extensionFilters.add(xsdExtensionFilter)
                        extensionFilters.add(limitedXsdExtensionFilter)
                        val prefRecentSaveLocation = readPref(PREF_RECENT_SAVE_LOCATION, "")
                        val prefDir = File(prefRecentSaveLocation)
                        if (prefRecentSaveLocation.isNotEmpty() && prefDir.exists() && prefDir.isDirectory) {
                            initialDirectory = prefDir
                        }
                    }
                    val targetPath = exportChooser.showSaveDialog(stage)
                    // The diagonal style is saved even when the save chooser is cancelled. Index 0
                    // ("1/2+1/4") maps to mode 0 and index 1 ("1/4") to mode 1.
                    savePref(PREF_DIAGONAL_CONVERSION_STYLE, comboDiagonalStitchFormat.selectionModel.selectedIndex)
                    val loadOptions =
                        XsdPattern.LoadOptions().also {
                            it.mode =
                                if (comboDiagonalStitchFormat.selectionModel.selectedIndex == 0) 0 else 1
                        }

                    if (targetPath != null) {

                        try {
                            // The third argument is true only when the user chose the Limited XSD
                            // filter, which decides the kind of file written.
                            FileUtil.saveXsd(
                                pattern,
                                targetPath,
                                exportChooser.selectedExtensionFilter == limitedXsdExtensionFilter,
                                loadOptions
                            )
                            savePref(PREF_RECENT_SAVE_LOCATION, targetPath.parent)

                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                } else throw Exception("Pattern loading error")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            val text = resources.getString("save_error") + "\n" + e.message
            alert = Alert(Alert.AlertType.ERROR, text, ButtonType.OK)
            alert.show()
        }

    }

    /**
     * Saves the active pattern in the format picked in the chooser. An empty pattern name counts
     * as no open pattern and shows pattern_not_open_error. The .dize filter and the combined
     * filter write .dize with a null key. The .xsd and .oxs filters, offered only for dirty
     * patterns or in extended mode, write those formats. The .saga and combined filters write
     * .saga.
     */
    private fun saveAsDizeDialog() {
        val pattern = mainController.activePattern
        if (pattern.name.isEmpty()) {
            val alert =
                Alert(
                    Alert.AlertType.ERROR,
                    resources.getString("pattern_not_open_error"),
                    ButtonType.OK
                )
            alert.show()
            return
        }

        val file = File(pattern.name)
        val dizeFilter =
            FileChooser.ExtensionFilter("Cross stitch Paradise files (*.dize)", "*.dize")
        val sagaFilter =
            FileChooser.ExtensionFilter("Cross stitch Saga files (*.saga)", "*.saga")
        // The combined filter matches *.dize; its .saga twin is derived from the chosen .dize path
        // further down.
        val dizeSagaFilter =
            FileChooser.ExtensionFilter("Dize + Saga (*.dize + *.saga)", "*.dize")
        val fileChooser = FileChooser().also {
            it.title = resources.getString("export_title")
            it.initialFileName =
                file.name.substring(0, file.name.lastIndexOf("."))
            it.extensionFilters.add(dizeFilter)
            it.extensionFilters.add(sagaFilter)
            it.extensionFilters.add(dizeSagaFilter)
        }

        var offeredXsdFilter: FileChooser.ExtensionFilter? = null
        var offeredOxsFilter: FileChooser.ExtensionFilter? = null
        if (mainController.activePattern.dirty || ContrastChecker.isExtendedMode()) {
            val oxsFilter =
                FileChooser.ExtensionFilter("XSPlat Open Cross Stitch file (*.oxs)", "*.oxs")
            fileChooser.extensionFilters.add(oxsFilter)
            offeredOxsFilter = oxsFilter
            val xsdFilter =
                FileChooser.ExtensionFilter("Pattern Maker v4 file (*.xsd)", "*.xsd")
            fileChooser.extensionFilters.add(xsdFilter)
            offeredXsdFilter = xsdFilter
        }
        val prefRecentSaveLocation = readPref(PREF_RECENT_SAVE_LOCATION, "")
        val prefDir = File(prefRecentSaveLocation)
        if (prefRecentSaveLocation.isNotEmpty() && prefDir.exists() && prefDir.isDirectory) {
            fileChooser.initialDirectory = prefDir
        }

        // Info fields are synced only for dirty patterns here, since forceWatermark is false.
        syncPatternFields(mainController.activePattern, false)
        val selectedFile: File? = fileChooser.showSaveDialog(stage)
        if (selectedFile != null) {
            if (fileChooser.selectedExtensionFilter == dizeFilter
                ||
                fileChooser.selectedExtensionFilter == dizeSagaFilter
            ) {
                savePatternFile(mainController.activePattern, selectedFile, null)
            }

            if (fileChooser.selectedExtensionFilter == offeredXsdFilter) {
                // More than 240 materials (241 or more) shows an error and returns, which also
                // skips revealing the file and saving the folder.
                if (mainController.activePattern.blocks.size > 240) {
                    Notifications.create()
                        .owner(stage)
                        .position(Pos.TOP_RIGHT)
                        .text("XSD format support up to 240 colors")
                        .title("XSD file error")
                        .showError()
                    return
                }
                try {
                    FileUtil.saveXsd(
                        mainController.activePattern,
                        selectedFile,
                    )

                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            if (fileChooser.selectedExtensionFilter == offeredOxsFilter) {
                try {
                    FileUtil.saveOxs(mainController.activePattern, selectedFile)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            if (fileChooser.selectedExtensionFilter == sagaFilter
                ||
                fileChooser.selectedExtensionFilter == dizeSagaFilter
            ) {
                var sagaFile = selectedFile
                if (fileChooser.selectedExtensionFilter == dizeSagaFilter) {
                    // Replaces ".dize" in the chosen path, so /p/rose.dize also produces
                    // /p/rose.saga.
                    sagaFile = File(selectedFile.path.replace(".dize", ".saga"))
                }

                val result = FileUtil.saveSaga(
                    mainController.activePattern,
                    sagaFile,
                )
                // saveSaga reports failure through its result, not by throwing, so this is the
                // only format in this method whose failure reaches the user as an alert.
                if (!result.isSuccess) {
                    val alert =
                        Alert(
                            Alert.AlertType.ERROR,
                            resources.getString("save_error") + "\n" + result.errorMessage,
                            ButtonType.OK
                        )
                    alert.show()
                }
            }

            if (fxMenuOpenFileLocation.isSelected) {
                ContrastChecker.revealInFolder(selectedFile)
            }

            savePref(PREF_RECENT_SAVE_LOCATION, selectedFile.parent)
        }
    }

    /**
     * Numbers the materials, lets the user choose replacement options, then rewrites codes, names,
     * colors and brands of every block in place. Solid materials get consecutive organizerIndex
     * values, and a material for which findBlockByName returns another block with the same code
     * copies that block's number instead. The numbering in the first two loops stays even when the
     * dialog is cancelled.
     */
    private fun applyPaletteReplacement(pattern: CrossStitchPattern) {
        // load materials
        var nextIndex = 0
        for (b in pattern.blocks) {
            if (b.hasBlends()) continue
            val fabricBlock: Material = pattern.findBlockByName(b.colorCode)
            if (b === fabricBlock) {
                b.organizerIndex = nextIndex++
            } else {
                b.organizerIndex = fabricBlock.organizerIndex
            }
        }

        // load blends
        for (b in pattern.blocks) {
            // Each blend takes the organizerIndex of the solid material with its colorCode, or the
            // 0xFFFF marker when there is none.
            if (!b.hasBlends()) continue
            for ((j, blend) in b.blends.withIndex()) {
                val fabricBlock: Material? = pattern.findBlockByName(blend.colorCode)
                b.blends[j].organizerIndex = fabricBlock?.organizerIndex ?: 0xFFFF // non-exist color
            }
        }

        // apply color replacement
        val dialog = DialogFactory.createGenericDialog(stage, resources, pattern)
        // The rewrite runs only when the dialog returns a GenericOptions.
        val result = dialog.showAndWait()
        if (!result.isEmpty && result.get() is GenericOptions) {
            val replaceOptions = result.get() as GenericOptions

            // Digits needed for the block count: 57 blocks give 2, so a code of "7" is padded to
            // "07" by REPLACE_LEADING_ZEROS.
            val codeWidth = if (pattern.blocks.size >= 100) 3 else if (pattern.blocks.size >= 10) 2 else 1

            val materials = pattern.blocks
            // Starts one past the highest real organizerIndex, ignoring 0xFFFF markers: numbers 0
            // to 4 plus markers give 5.
            var index = materials.maxOf { if (it.organizerIndex == 0xFFFF) 0 else it.organizerIndex } + 1

            // blends without a material of their own get numbers after the highest used one
            val usedCodes: MutableMap<String?, Int> = LinkedHashMap()
            // Walks materials in index order so that new blend numbers follow palette order,
            // taking one number per colorCode not seen before.
            for (material in materials.sortedWith(Comparator { o1, o2 -> o1.index.compareTo(o2.index) })) {
                if (material.hasBlends()) {
                    for (blend in material.blends) {
                        if (usedCodes[blend.colorCode] == null) {
                            if (blend.organizerIndex == 0xFFFF) {
                                blend.organizerIndex = index++
                            }
                            usedCodes[blend.colorCode] = blend.organizerIndex
                        }
                    }
                    continue
                }
                if (usedCodes[material.colorCode] == null) {
                    usedCodes[material.colorCode] = material.organizerIndex
                }
            }

            for (i in 0 until pattern.blocks.size) {
                val block = pattern.blocks[i]
                // NO_NUMBERS gives an empty base code. When solid codes are kept and blends are
                // left alone, the base is 1 + organizerIndex; otherwise it is 1 + index, so index
                // 4 gives "5".
                val defaultResultingCode = if (replaceOptions.replaceNumbers == NumberReplaceMode.NO_NUMBERS) {
                    ""
                } else if (replaceOptions.useSameSolidCodes && replaceOptions.replaceBlends == BlendReplaceMode.NO_REPLACE) {
                    (1 + block.organizerIndex).toString()
                } else {
                    (1 + block.index).toString()
                }

                // The prefix always comes first. REPLACE_NUMBER uses the base code,
                // REPLACE_LEADING_ZEROS pads it (prefix "C", width 2, index 4 gives "C05"), and
                // any other mode keeps the old code after the prefix.
                block.colorCode = replaceOptions.prefix +
                        when (replaceOptions.replaceNumbers) {
                            NumberReplaceMode.REPLACE_NUMBER -> defaultResultingCode
                            NumberReplaceMode.REPLACE_LEADING_ZEROS -> defaultResultingCode.padStart(
                                codeWidth,
                                '0'
                            )
                            else -> block.colorCode
                        }
                // Every block receives the same color name from the options.
                block.colorName = replaceOptions.colorName

                if (replaceOptions.replaceColors == ColorReplaceMode.SINGLE_COLOR) {
                    block.color = 0xFFFFFF00.toInt() // opaque yellow
                }

                if (replaceOptions.replaceColors == ColorReplaceMode.RANDOM_COLORS) {
                    block.color = RandomColor.generateRandomArgb()
                }

                // Solid blocks, and every block when blends are being replaced, lose their blends
                // and take the options brand code, so a blended material becomes solid here.
                if (!block.hasBlends() || replaceOptions.replaceBlends != BlendReplaceMode.NO_REPLACE) {
                    block.blends = emptyArray()
                    block.brandCode = replaceOptions.brandCode
                }
                // replace blend colors
                else {

                    for (j in 0 until block.blends.size) {
                        val blend = block.blends[j]

                        // A blend with a real number uses 1 + organizerIndex when
                        // useSolidCodesInBlends is set. Otherwise it gets the parent's base code
                        // plus its position, so the second blend of block "5" becomes "5_2".
                        val newColorCode = if (replaceOptions.useSolidCodesInBlends && (blend.organizerIndex != 0xFFFF)) {
                            (1 + blend.organizerIndex).toString()
                        } else {
                            "${defaultResultingCode}_${1 + j}"
                        }
                        blend.colorCode = replaceOptions.prefix +
                                when (replaceOptions.replaceNumbers) {
                                    NumberReplaceMode.REPLACE_NUMBER -> newColorCode
                                    NumberReplaceMode.REPLACE_LEADING_ZEROS -> newColorCode.padStart(
                                        codeWidth,
                                        '0'
                                    )
                                    else -> blend.colorCode
                                }
                        blend.colorName = replaceOptions.colorName
                        blend.brandCode = replaceOptions.brandCode
                    }

                }

            }

        }

        // The views refresh whether or not the dialog was accepted, because the numbering above
        // has already changed the blocks.
        mainController.paletteEditorController.fxTablePaletteEditor.refresh()
        lvPalette.refresh()
        showPreview()

    }

    /**
     * Loads a pattern file into the main controller. A path equal to the active pattern's name,
     * ignoring case, returns true without reloading and without touching the recent list. A null
     * from the reader returns false and leaves the active pattern as it was.
     */
    fun loadPatternFile(openingFilePath: String): Boolean {
        if (mainController.activePattern.name.equals(openingFilePath, true)) {
            DebugLog.logValues(TAG, "Already loaded", openingFilePath)
            return true
        }
        DebugLog.logValues(TAG, "Load file", openingFilePath)

        val time = System.currentTimeMillis()

        val loadedPattern = PatternFileReader.loadPattern(File(openingFilePath))

        if (loadedPattern != null) {
            mainController.activePattern = loadedPattern
            DebugLog.logValues(
                TAG,
                "Loaded in",
                System.currentTimeMillis() - time
            )

            addRecentFile(openingFilePath)
            showPattern(mainController.activePattern)
            return true
        }

        return false
    }


    /**
     * Renders the active pattern at a scale where the shorter side equals previewZoom, capped so
     * the longer side stays within 8192. For example, 100x400 at zoom 1000 gives a scale of 10 and
     * 4000 pixels, while 50x1000 would give 20000 and is cut to a scale of 8.192.
     */
    fun showPreview() {
        val pattern = mainController.activePattern

        var renderingScale =
            previewZoom.toDouble() / min(
                pattern.width,
                pattern.height
            ).toDouble()
        val maxDimension = 8192
        if (renderingScale * max(
                pattern.width,
                pattern.height
            ) > maxDimension
        ) {
            renderingScale = maxDimension / max(
                pattern.width,
                pattern.height
            ).toDouble()
        }

        // A fabric count chosen in the box overrides the pattern's own count for this render only;
        // the pattern is not changed.
        var selectedFabricCount = pattern.fabric.stitchesPerInch.toDouble()
        if (fxComboFabricCount.value != null) {
            selectedFabricCount = fxComboFabricCount.value.weight
        }

        fxRenderingProgress.isVisible = true
        // Preview and Symbols both use the fitted renderer, with a flag for symbols; Blocks, or no
        // selection, uses the scaled renderer at the computed scale.
        if (fxCheckRenderAsPreview.isSelected || fxCheckRenderAsSymbols.isSelected) {
            PreviewRenderer.displayPreviewFitted(
                pattern,
                fxPanePreview,
                fxRenderingProgress,
                renderingScale,
                selectedFabricCount,
                fxCheckRenderAsSymbols.isSelected
            )
        } else {
            PreviewRenderer.displayPreviewScaled(
                pattern,
                fxPanePreview,
                fxRenderingProgress,
                renderingScale,
                selectedFabricCount
            )
        }

    }

    /**
     * Tries to map each material's name to a thread in palette 0 and writes a report to the PDF
     * converter tab. pattern.blocks is sorted in place by index first, so report numbers follow
     * that order. The first two characters of each name are dropped, and the rest is trimmed and
     * lowercased and cut at the first character that is not a letter, space or hyphen; "D Ecru"
     * gives "ecru".
     */
    private fun exportMaterialNames(pattern: CrossStitchPattern) {
        val pal: ThreadBrand = PaletteRegistry.getColorOrDefault(0)
        Arrays.sort(pattern.blocks) { o1: Material, o2: Material ->
            o1.index.compareTo(o2.index)
        }

        val sb = StringBuilder()
        for (i in 0 until pattern.blocks.size) {
            val existingText = pattern.blocks[i].colorName
            val txt = existingText.substring(2).trim { it <= ' ' }

            sb.append(i + 1).append(": ")
            val compareTxt = txt.lowercase(Locale.getDefault()).takeWhile { c ->
                (c == ' ' || c == '-' || c in 'a'..'z')
            }

            // Names shorter than 3 characters are left alone and get only their number in the
            // report.
            if (compareTxt.length >= 3) {
                sb.append(compareTxt).append("\t")
                var found = false
                for (desc in pal.colors) {
                    val col = desc.colorName.lowercase(Locale.getDefault())
                    // A match needs the palette name, lowercased, to be exactly two characters
                    // followed by the cleaned text. Each match is reported and applied, so with
                    // several matches the last one applied wins.
                    if (col.contains(compareTxt) && col.indexOf(compareTxt) == 2 && col.length == compareTxt.length + 2) {
                        sb.append(desc.colorCode).append(" (").append(desc.colorName).append("), ")
                        pattern.blocks[i]
                            .applyColor(desc)
                        found = true
                    }
                }
                // With no match, the material keeps the cleaned text as its name.
                if (!found) {
                    pattern.blocks[i].colorName = compareTxt
                }
            }
            sb.append("\n")
        }
        mainController.pdfConverterController.fxEtReport.text = sb.toString()

        showPattern(pattern)
    }

    /**
     * Replaces colors with the matching threads from palette 0, looked up by code. A blended block
     * is reblended only when its first two blend codes are both found. A solid block takes the
     * color and brand code of the found thread but keeps its own code and name. showPattern then
     * refreshes every view.
     */
    private fun convertToCalibratedDmc(pattern: CrossStitchPattern) {
        val pal: ThreadBrand = PaletteRegistry.getColorOrDefault(0)
        for (block in pattern.blocks) {
            if (block.hasBlends()) {
                val result = pal.findColor(block.blends[0].colorCode)
                val result2 = pal.findColor(block.blends[1].colorCode)
                if (result != null && result2 != null) {
                    block.blend(
                        result,
                        result2
                    )
                }
            } else {
                val thread = pal.findColor(block.colorCode)
                if (thread != null) {
                    block.color = thread.color
                    block.brandCode = thread.brandCode
                }
            }
        }
        showPattern(pattern)
    }
}
