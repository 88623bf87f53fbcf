/*
 * Edits the thread-brand list and each brand's colours in place on the ThreadBrand objects shown
 * in the two lists. Selecting a brand fills the colour list. Editing opens a dialog for the
 * selected item and then redraws that list. Brands and colours can be saved to, or loaded from, a
 * folder holding palettes.json plus one .pal per brand. A brand's colours, or the whole brand
 * list, can also be replaced by or written as colour-entry, thread-slot or brand-index files.
 */
package paradise.controller

import java.io.File
import java.io.FileInputStream
import java.net.URL
import java.util.ResourceBundle
import javafx.event.ActionEvent
import javafx.scene.control.ListView
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.stage.DirectoryChooser
import javafx.stage.FileChooser
import javafx.util.Callback
import paradise.adapter.PaletteFile
import paradise.adapter.PaletteWriter
import paradise.archive.SlotFile
import paradise.dialog.DialogFactory
import paradise.entry.EntryFile
import paradise.model.Floss
import paradise.model.PaletteRegistry
import paradise.model.ThreadBrand

/**
 * Debug tab (shown with -Ddebug=true) that edits the palette database: the brands of palettes.json
 * and the colour list (.pal) of each brand.
 */
class PaletteFilesEditorController : BaseController() {
    lateinit var fxListPalettes: ListView<ThreadBrand>
    lateinit var fxListColors: ListView<Floss>

    override fun initialize(location: URL, resources: ResourceBundle) {
        super.initialize(location, resources)
        // Colour rows are drawn with the cell class of ColorEditorController.
        fxListColors.cellFactory = Callback { ColorEditorController.ColorCell() }
        // Selecting a brand, by a click or from code as in loadFromFile, refills the colour list.
        fxListPalettes.selectionModel.selectedItemProperty().addListener { _, _, palette -> showColors(palette) }
        fxListPalettes.items.addAll(PaletteRegistry.colors)
    }

    private fun showColors(palette: ThreadBrand?) {
        fxListColors.items.clear()
        // Colours are shown sorted by CodeLengthKey, with CodeKey deciding ties; sortedWith gives
        // a new list, so the brand's own array keeps its order.
        if (palette != null) fxListColors.items.addAll(palette.colors.sortedWith(compareBy(CodeLengthKey, CodeKey)))
    }

    private val selectedPalette: ThreadBrand?
        get() = fxListPalettes.selectionModel.selectedItem

    /**
     * Only a double click with the main button opens the editor, the same as pressing Edit.
     */
    fun onPaletteClicked(mouseEvent: MouseEvent) {
        if (mouseEvent.button == MouseButton.PRIMARY && mouseEvent.clickCount == 2) onEditPaletteClick(null)
    }

    fun onColorClicked(mouseEvent: MouseEvent) {
        if (mouseEvent.button == MouseButton.PRIMARY && mouseEvent.clickCount == 2) onEditColorClick(null)
    }

    fun onAddPaletteClick(event: ActionEvent?) {
        // The new brand starts with an empty colour array and is selected before the editor opens,
        // since onEditPaletteClick edits the selection.
        val palette = PaletteConverter().fromString("New palette")
        palette.colors = emptyArray()
        fxListPalettes.items.add(palette)
        fxListPalettes.selectionModel.select(palette)
        onEditPaletteClick(event)
    }

    fun onEditPaletteClick(event: ActionEvent?) {
        val palette = selectedPalette ?: return
        DialogFactory.createPaletteEditDialog(stage, resources, palette).showAndWait()
        // Redraws the rows so any change the dialog made to the brand shows.
        fxListPalettes.refresh()
    }

    fun onEditColorClick(event: ActionEvent?) {
        val floss = fxListColors.selectionModel.selectedItem ?: return
        DialogFactory.createColorEditDialog(stage, resources, floss).showAndWait()
        fxListColors.refresh()
    }

    /** Asks for a folder and writes palettes.json and every brand's .pal into it. */
    fun onSaveClick(event: ActionEvent?) {
        val dir = DirectoryChooser().apply { title = resources.getString("export_title") }.showDialog(stage) ?: return
        saveToFolder(dir)
    }

    /**
     * Every brand goes into palettes.json, but a .pal file is written only for brands with a
     * non-empty colorsFile; colorsFile "dmc" gives dmc.pal.
     */
    fun saveToFolder(dir: File) {
        val palettes = fxListPalettes.items.toTypedArray()
        PaletteFile(palettes).saveToFile(File(dir, "palettes.json"))
        for (palette in palettes) {
            if (palette.colorsFile.isNotEmpty()) {
                PaletteWriter(palette.colors.toMutableList()).writeFile(File(dir, palette.colorsFile + ".pal"))
            }
        }
    }

    /** Asks for a palettes.json and shows its brands, with the .pal lists found beside it. */
    fun onLoadClick(event: ActionEvent?) {
        val file = FileChooser().apply {
            title = resources.getString("open_title")
            extensionFilters.add(FileChooser.ExtensionFilter("Palettes (*.json)", "*.json"))
        }.showOpenDialog(stage) ?: return
        loadFromFile(file)
    }

    fun loadFromFile(file: File) {
        // Each brand's .pal is looked up beside the JSON by colorsFile; a missing file leaves the
        // brand with no colours rather than failing the load.
        val palettes = PaletteFile.loadFromFile(file)
        for (palette in palettes) {
            val pal = File(file.parentFile, palette.colorsFile + ".pal")
            if (pal.exists()) FileInputStream(pal).buffered().use { palette.loadPalette(pal.path, it) }
            else palette.colors = emptyArray()
        }
        fxListPalettes.items.setAll(*palettes)
        // Selecting the first brand makes the listener show its colours.
        fxListPalettes.selectionModel.select(0)
    }

    /**
     * One chooser serves every import and export: save mode uses the export title and a save
     * dialog, otherwise the open title and an open dialog; it returns null when cancelled.
     */
    private fun chooseFile(save: Boolean, description: String, vararg extensions: String): File? {
        val chooser = FileChooser().apply {
            title = resources.getString(if (save) "export_title" else "open_title")
            extensionFilters.add(FileChooser.ExtensionFilter(description, *extensions))
        }
        return if (save) chooser.showSaveDialog(stage) else chooser.showOpenDialog(stage)
    }

    /** Replaces the selected brand's colours with those of a colour-entry file. */
    fun onImportEntriesClick(event: ActionEvent?) {
        val palette = selectedPalette ?: return
        val file = chooseFile(false, "Color entries", "*.*") ?: return
        // The previous colours are replaced, not merged, and the list is redrawn.
        palette.colors = EntryFile.readEntries(file)
        showColors(palette)
    }

    fun onExportEntriesClick(event: ActionEvent?) {
        val palette = selectedPalette ?: return
        val file = chooseFile(true, "Color entries", "*.*") ?: return
        // The brand's name and short name are written together with its colours.
        EntryFile.writeEntries(palette.name, palette.shortName, palette.colors, file)
    }

    /** Replaces the selected brand's colours with those of a thread-slot file. */
    fun onImportSlotsClick(event: ActionEvent?) {
        val palette = selectedPalette ?: return
        val file = chooseFile(false, "Thread slots", "*.*") ?: return
        palette.colors = SlotFile.readEntries(file)
        showColors(palette)
    }

    fun onExportSlotsClick(event: ActionEvent?) {
        val palette = selectedPalette ?: return
        val file = chooseFile(true, "Thread slots", "*.*") ?: return
        // The slot file also gets the brand's code.
        SlotFile.writeEntries(palette.colors, palette.code, file)
    }

    /** Replaces the brand list with the brands of a binary brand index. */
    fun onImportIndexClick(event: ActionEvent?) {
        val file = chooseFile(false, "Brand index", "*.*") ?: return
        // The fully qualified name picks the archive class, not the imported adapter PaletteFile
        // used for JSON; the whole brand list is replaced.
        fxListPalettes.items.setAll(*paradise.archive.PaletteFile.readEntries(file))
    }

    fun onExportIndexClick(event: ActionEvent?) {
        val file = chooseFile(true, "Brand index", "*.*") ?: return
        paradise.archive.PaletteFile.writeEntries(fxListPalettes.items.toTypedArray(), file)
    }
}
