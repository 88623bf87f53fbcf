/*
 * Lists a directory as a grid of tiles, one per visible project file and subdirectory, plus an up
 * entry for the parent, next to a drive chooser, a directory tree built on demand and a breadcrumb
 * path. Picking a drive, a tree node or a crumb, or double-clicking a folder tile, all lead to
 * showFiles, which rebuilds the grid items, saves the directory as a preference and rebuilds the
 * breadcrumb chain. Project-file tiles start as a placeholder canvas and are filled in by a job
 * passed to CrossStitchApp.execute, which loads the pattern, renders a thumbnail and hands it back
 * through Platform.runLater. previewCache keys these tiles by file so later listings reuse them.
 * Mouse and key handlers keep selectedFiles, which the context-menu actions for converting,
 * revealing and trashing act on.
 */
package paradise.controller

import java.awt.Desktop
import java.io.File
import java.io.FileFilter
import java.net.URL
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.scene.Node
import javafx.scene.SnapshotParameters
import javafx.scene.canvas.Canvas
import javafx.scene.canvas.GraphicsContext
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.ChoiceBox
import javafx.scene.control.ContextMenu
import javafx.scene.control.MenuItem
import javafx.scene.control.SeparatorMenuItem
import javafx.scene.control.TreeCell
import javafx.scene.control.TreeItem
import javafx.scene.control.TreeView
import javafx.scene.control.cell.TextFieldTreeCell
import javafx.scene.image.Image
import javafx.scene.input.KeyEvent
import javafx.scene.input.MouseEvent
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.paint.Color
import javafx.scene.text.Font
import javafx.scene.text.Text
import javafx.scene.text.TextAlignment
import javafx.scene.transform.Transform
import javafx.util.Callback
import javafx.util.StringConverter
import javax.imageio.ImageIO
import javax.swing.filechooser.FileSystemView
import kotlin.math.max
import org.controlsfx.control.BreadCrumbBar
import org.controlsfx.control.GridCell
import org.controlsfx.control.GridView
import impl.org.controlsfx.skin.GridViewSkin
import javafx.scene.control.skin.VirtualFlow
import com.garrorel.crossstitch.CrossStitchApp
import paradise.security.ContrastChecker
import paradise.security.DebugLog
import paradise.dialog.DialogFactory
import paradise.io2.PatternLoader
import paradise.pattern2.CrossStitchPattern
import paradise.preview.PreviewRenderer

class FileBrowser : BaseController() {
    lateinit var fxDirsTreeView: TreeView<*>

    lateinit var fxFilesGridView: GridView<PreviewFile>

    lateinit var fxCbDrives: ChoiceBox<File>

    lateinit var fxPathBreadCrumbBar: BreadCrumbBar<File>

    /**
     * Icons are drawn stretched to 150 by 150 at the top of folder, up-entry and placeholder
     * tiles, leaving the lower 70 pixels of the 150 by 220 cell for the label.
     */
    private val folderIcon = Image(this.javaClass.getResource("/icons/folder.png").toString())
    private val folderUpIcon = Image(this.javaClass.getResource("/icons/folder-arrow-up.png").toString())
    private val fileIcon = Image(this.javaClass.getResource("/icons/file-image.png").toString())

    /**
     * Maps each project file to the PreviewFile that owns its rendered or placeholder canvas.
     * showFiles creates fresh PreviewFile objects on every call, so this map is what lets a new
     * listing show a preview that is already rendered or still loading. An entry here also stops a
     * second load of the same file from being scheduled.
     */
    private val previewCache: MutableMap<File, PreviewFile> = mutableMapOf()

    private val imageCacheDir = ImageIO.getCacheDirectory()

    /**
     * Starts from the saved LAST_BROWSER_DIR preference, or "/" if none is saved; initialize lists
     * it only if it is still a directory.
     */
    var currentDir: File = File(readPref("LAST_BROWSER_DIR", "/"))

    /**
     * Filled by mouse presses in FileCell and read by every context-menu action. mutableSetOf
     * keeps insertion order, so first() is the earliest file added, which the shift-click range
     * and the open-location action rely on.
     */
    private var selectedFiles: MutableSet<File> = mutableSetOf()

    /**
     * fileMenu is attached to project-file tiles, and folderMenu to folder tiles other than the up
     * entry; see FileCell.updateItem.
     */
    private val fileMenu = ContextMenu()
    private val folderMenu = ContextMenu()

    override fun initialize(location: URL, resources: ResourceBundle) {
        super.initialize(location, resources)

        // The 150 by 220 cell size matches the canvases drawn in FileCell, so each tile fills its
        // cell exactly.
        fxFilesGridView.cellWidth = 150.0
        fxFilesGridView.cellHeight = 220.0
        fxFilesGridView.cellFactory = FileCellFactory()
        fxFilesGridView.setOnKeyPressed { onKeyPressed(it) }
        fxFilesGridView.setOnKeyReleased { onKeyReleased(it) }

        fxCbDrives.setConverter(DriveStringConverter())
        fxCbDrives.items = FXCollections.observableArrayList(*File.listRoots())
        fxCbDrives.selectionModel.select(0)
        // Switching drive replaces the whole tree with a new root for that drive and lists the
        // drive itself in the grid.
        fxCbDrives.selectionModel.selectedItemProperty()
                .addListener { observable, oldValue, newValue ->
                    newValue?.let {
                        (fxDirsTreeView as TreeView<TreeDirItem>).root = DirTreeItem(TreeDirItem(it, 0))
                        fxDirsTreeView.root.isExpanded = true
                        showFiles(it)
                    }
                }
        (fxDirsTreeView as TreeView<TreeDirItem>).root = DirTreeItem(TreeDirItem(File.listRoots()[0], 0))
        (fxDirsTreeView as TreeView<TreeDirItem>).cellFactory = TreeCellFactory()
        fxDirsTreeView.selectionModel.select(0)
        fxDirsTreeView.selectionModel.selectedItemProperty().value.expandedProperty().set(true)
        // A saved directory that was removed or is no longer a directory is not listed, and the
        // grid stays empty until the user navigates.
        if (currentDir.isDirectory)
            showFiles(currentDir)
        // This listener is added after the initial select(0), so that select does not trigger a
        // listing. The currentDir check skips re-listing when the selection lands on the directory
        // already shown.
        fxDirsTreeView.selectionModel.selectedItemProperty()
                .addListener { observable, oldValue, newValue ->
                    newValue?.let {
                        val f = (it.value!! as TreeDirItem).file
                        it.isExpanded = true
                        if (currentDir != f)
                            showFiles(f)
                    }
                }

        fxPathBreadCrumbBar.setCrumbFactory { createCrumbButton(it) }
        fxPathBreadCrumbBar.onCrumbAction = EventHandler { onCrumbAction(it) }

        // Every handler below acts on selectedFiles, which a right press has already updated for
        // the tile under the pointer (see onMouseClick).
        val miMassiveConversion = MenuItem(resources.getString("massive_conversion"))
        miMassiveConversion.onAction = EventHandler {onMassConversion(it)}
        val miConvert = MenuItem(resources.getString("convert_file"))
        miConvert.onAction = EventHandler {onConvertFile(it)}
        val miDeleteFile = MenuItem(resources.getString("delete_file"))
        miDeleteFile.onAction = EventHandler {onDeleteFiles(it)}
        val miDeleteFolder = MenuItem(resources.getString("delete_folder"))
        miDeleteFolder.onAction = EventHandler {onDeleteFolders(it)}
        val miOpenLocation = MenuItem(resources.getString("open_file_location"))
        miOpenLocation.onAction = EventHandler {onOpenFileLocation(it)}
        fileMenu.items.addAll(miConvert, miOpenLocation, SeparatorMenuItem(), miDeleteFile)
        folderMenu.items.addAll(miMassiveConversion, SeparatorMenuItem(), miDeleteFolder)
    }

    /**
     * Lists dir in the grid: visible subdirectories first, then visible project files, each group
     * sorted case-insensitively by name, with an up entry for the parent at index 0 when dir has
     * one. With reset false, used after deletes and dialogs, pending preview jobs and the scroll
     * position are kept. If dir cannot be listed, the grid and the breadcrumb selection are
     * cleared and the preference is not saved.
     */
    fun showFiles(dir: File, reset: Boolean = true) {
        if (reset) {
            // Drop pending preview jobs and forget previews that never finished loading
            val tmp = mutableListOf<Runnable>()
            // Jobs still waiting in CrossStitchApp.queue are drained out and discarded. Their
            // unfinished cache entries are removed as well, because an entry left behind would
            // keep FileCell.updateItem from ever scheduling those files again.
            CrossStitchApp.queue.drainTo(tmp)
            // filterValues returns a new map, so the loop removes entries from previewCache while
            // iterating that copy.
            previewCache.filterValues { !it.isLoaded }.forEach { previewCache.remove(it.value.file) }
        }
        currentDir = dir
        // The selection belongs to the listing being replaced, so a shift-click anchors in the new one.
        selectedFiles.clear()
        DebugLog.logValues("showFiles", dir)
        // Names starting with a dot are skipped in both listings; a null result means dir could
        // not be read.
        val files: Array<File>? = dir.listFiles(FileFilter { isVisibleFile(it) })
        if (files == null) {
            fxFilesGridView.items.clear()
            fxPathBreadCrumbBar.selectedCrumb = null
            return
        }
        if (files.size > 1)
            files.sortWith(Comparator { o1, o2 -> "${o1.name.lowercase()}".compareTo("${o2.name.lowercase()}") })
        val dirs: Array<File> = dir.listFiles(FileFilter { isVisibleDirectory(it) })!!
        if (dirs.size > 1)
            dirs.sortWith(Comparator { o1, o2 -> "${o1.name.lowercase()}".compareTo("${o2.name.lowercase()}") })
        var items: MutableList<PreviewFile> = mutableListOf()
        items.addAll(dirs.map { PreviewFile(it) })
        items.addAll(files.map { PreviewFile(it) })

        // Example: listing /home/a gives [up entry for /home, sorted subfolders, sorted files]; a
        // root has no parent and gets no up entry.
        dir.parentFile?.let { items.add(0, PreviewFile(it, isUp = true)) }

        // A new list is set rather than the old one being edited, so every cell is updated with
        // items from this listing.
        fxFilesGridView.items = FXCollections.observableList(items)
        if (reset)
            fxFilesGridView.scrollTo(0)

        savePref("LAST_BROWSER_DIR", currentDir.path)

        // Builds the breadcrumb as a single chain from the chosen drive down to currentDir.
        // Example with drive / and currentDir /home/a: the loop collects /home/a, then /home, and
        // stops at /. Reversing gives [/home, /home/a], so the chain is / then /home then /home/a,
        // and that last item becomes the selected crumb.
        val root = TreeItem(fxCbDrives.value)
        var paths = mutableListOf<File>()
        if (fxCbDrives.value != currentDir)
            paths.add(currentDir)
        var p = currentDir.parentFile
        // The null check also ends the walk at its own root for a directory outside the chosen
        // drive.
        while (p != fxCbDrives.value && p != null) {
            paths.add(p)
            p = p.parentFile
        }
        paths.reverse()
        var n = root
        for (f in paths) {
            val nn = TreeItem(f)
            n.children.add(nn)
            // Each node gets exactly one child, so children[0] is always the node just added.
            n = n.children[0]
        }

        fxPathBreadCrumbBar.selectedCrumb = n
    }

    /**
     * Enables the app's actions when this view becomes selected and disables them when it is left.
     */
    override fun isSelected(selected: Boolean) {
        if (selected)
            CrossStitchApp.enableActions()
        else
            CrossStitchApp.disableActions()
    }

    private var shiftDown = false
    private var metaDown = false

    /**
     * Modifier state is tracked from key events on the grid and read by the mouse handler in
     * FileCell, so it reflects the last key event the grid received.
     */
    private fun onKeyPressed(event: KeyEvent) {
        shiftDown = event.isShiftDown
        metaDown = event.isMetaDown
    }

    private fun onKeyReleased(event: KeyEvent) {
        shiftDown = event.isShiftDown
        metaDown = event.isMetaDown
    }

    /**
     * A drive root has no parent, so its crumb uses the drive chooser's text (path plus system
     * display name); other crumbs show just the folder name.
     */
    private fun createCrumbButton(item: TreeItem<File>): Button {
        return BreadCrumbBar.BreadCrumbButton(if (item.value.parentFile == null)
            fxCbDrives.converter.toString(item.value) else item.value.name)
    }

    private fun onCrumbAction(event: BreadCrumbBar.BreadCrumbActionEvent<File>) {
        showFiles(event.selectedCrumb.value)
    }

    /**
     * Hands every selected entry, files and folders alike, to the main controller in one call.
     */
    private fun onMassConversion(event: ActionEvent) {
        if (selectedFiles.isNotEmpty()) {
            mainController.loadFiles(selectedFiles.toList())
        }
    }

    /**
     * A single selection opens the convert dialog and re-lists the folder if the dialog returns a
     * result; several selections go to the main controller, as a mass conversion does.
     */
    private fun onConvertFile(event: ActionEvent) {
        if (selectedFiles.isNotEmpty()) {
            if (selectedFiles.size == 1) {
                val file = selectedFiles.first()
                DialogFactory.createConvertFileDialog(stage, resources, file).showAndWait().ifPresent { refreshAfterDialog(it) }
            } else {
                mainController.loadFiles(selectedFiles.toList())
            }
        }
    }

    /**
     * Only the non-directories in the selection are offered; folders are left to onDeleteFolders.
     * The listing is refreshed afterwards without resetting the scroll position or pending
     * previews.
     */
    private fun onDeleteFiles(event: ActionEvent) {
        val filesToDelete = selectedFiles.filter { !it.isDirectory }
        if (filesToDelete.isNotEmpty()) {
            val alert = Alert(Alert.AlertType.CONFIRMATION,
                    "Delete files:\n${filesToDelete.joinToString("\n") { it.name }} ?",
                    ButtonType.YES, ButtonType.CANCEL)
            alert.showAndWait()
            if (alert.result == ButtonType.YES) {
                moveToTrash(filesToDelete)
                showFiles(currentDir, false)
            }
        }
    }

    /**
     * Does the same as onDeleteFiles, but for directories only.
     */
    private fun onDeleteFolders(event: ActionEvent) {
        val folersToDelete = selectedFiles.filter { it.isDirectory }
        if (folersToDelete.isNotEmpty()) {
            val alert = Alert(Alert.AlertType.CONFIRMATION,
                    "Delete folders:\n${folersToDelete.joinToString("\n") { it.name }} ?",
                    ButtonType.YES, ButtonType.CANCEL)
            alert.showAndWait()
            if (alert.result == ButtonType.YES) {
                moveToTrash(folersToDelete)
                showFiles(currentDir, false)
            }
        }
    }

    /** Those that stay (no trash on this desktop, or the move failed) are reported. */
    private fun moveToTrash(files: List<File>) {
        // If the desktop offers no trash, every file lands in failed without a move being tried,
        // so the user is told that none were moved.
        val trash = Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH)
        val failed = files.filter { !(trash && Desktop.getDesktop().moveToTrash(it)) }
        if (failed.isNotEmpty())
            Alert(Alert.AlertType.ERROR, "Not moved to trash:\n${failed.joinToString("\n") { it.name }}").show()
    }

    /**
     * Reveals only the earliest-selected entry.
     */
    private fun onOpenFileLocation(event: ActionEvent) {
        if (selectedFiles.isNotEmpty())
            ContrastChecker.revealInFolder(selectedFiles.first())
    }

    /**
     * The dialog result itself is not used; any result re-lists the current folder without
     * resetting the scroll position.
     */
    private fun refreshAfterDialog(obj: Any) {
        showFiles(currentDir, false)
    }

    /**
     * Pushes each FileCell currently in the grid's scene graph through updateGridViewCell, so
     * selection highlights are redrawn.
     */
    private fun refreshShownCells() =
        fxFilesGridView.lookupAll(".grid-cell").filterIsInstance<FileCell>().forEach { fxFilesGridView.updateGridViewCell(it) }

    /**
     * A grid tile that draws a folder, up-entry or project-file canvas into its graphic, starts
     * preview loading for project files, paints the selection background and turns mouse presses
     * into selection changes.
     */
    inner class FileCell : GridCell<PreviewFile>() {
        private val browser = this@FileBrowser

        /**
         * Renders the text into an image at twice the scale and draws it back at half size. The
         * label keeps its 12.5-point size but gets twice the pixel density. It wraps at 150
         * pixels, is centred, and has its top at y.
         */
        private fun drawLabel(context: GraphicsContext, text: String, x: Double, y: Double, width: Double) {
            val textNode = Text(text)
            textNode.wrappingWidth = 150.0
            textNode.font = Font.font(12.5)
            textNode.textAlignment = TextAlignment.CENTER
            val snapShotParameters = SnapshotParameters()
            snapShotParameters.fill = Color.TRANSPARENT
            snapShotParameters.transform = Transform.scale(2.0, 2.0)
            val image = textNode.snapshot(snapShotParameters, null)
            context.drawImage(image, x,
                    y,
                    image.width / 2.0, image.height / 2.0)
        }

        /**
         * Runs on the FX thread after loadPreview has drawn the thumbnail. It adds the label below
         * the thumbnail, starting at bottom: the file name, then a line such as 60x40, with the
         * notes quoted on a first line when they are not blank. It then stores the canvas on the
         * item and refreshes the cell that shows it.
         */
        private fun drawPreview(canvas: Canvas, file: PreviewFile, pattern: CrossStitchPattern, cell: FileCell,
                                bottom: Double, browser: FileBrowser) {
            val context = canvas.graphicsContext2D
            context.fill = Color.BLACK
            var text = "${file.file.name}\n${pattern.width}x${pattern.height}"
            val notes = pattern.notes
            if (notes.isNotBlank())
                text = "\"${pattern.notes}\"\n${text}"
            drawLabel(context, text, 0.0, bottom, 150.0)
            file.preview = canvas
            browser.fxFilesGridView.updateGridViewCell(cell)
        }

        /**
         * Used when PatternLoader returns null. The red ERROR text is centred on a 150 by 220
         * canvas, which is set on this cell directly.
         */
        private fun drawErrorPreview(it: PreviewFile, cell: FileCell) {
            val canvas1 = Canvas(150.0, 220.0)
            val context = canvas1.graphicsContext2D
            context.textAlign = TextAlignment.CENTER
            context.fill = Color.RED
            context.fillText("ERROR\n${it.file.name}", 150.0 / 2, 220.0 / 2)
            it.preview = canvas1
            cell.graphic = it.preview
        }

        /**
         * Runs as the job passed to CrossStitchApp.execute; only the finished canvas goes to the
         * FX thread, through Platform.runLater.
         */
        private fun loadPreview(it: PreviewFile, cell: FileCell, browser: FileBrowser) {
            val pattern = PatternLoader.loadPattern(it.file)
            if (pattern != null) {
                it.markLoaded(true)
                val now = System.currentTimeMillis()
                val canvas1 = Canvas(150.0, 220.0)
                // The scale passed to the renderer is 146 divided by the longer pattern side,
                // raised to at least 3, or to at least 1 for an empty pattern. Example: a 73 by 50
                // pattern gives 146 / 73 = 2, which is raised to 3.
                val image = PreviewRenderer.createPreview(pattern, 0,
                        max(if (pattern.isEmpty) 1 else 3, (146.0 / max(pattern.width, pattern.height)).toInt()),
                        null)
                // Whatever size the rendered image has, it is scaled so its longer side is 146
                // pixels, inside a 2-pixel margin. Example: a 300 by 150 image gives a factor of
                // about 0.487 and is drawn 146 by 73 at horizontal offset 2. A 150 by 300 image is
                // drawn 73 by 146 at offset (146 - 73) / 2 + 2 = 38.5.
                val prevSize = 146.0 / max(image.width, image.height)
                val horzOffset = (146.0 - image.width * prevSize) / 2 + 2
                val vertOffset = 2.0
                canvas1.graphicsContext2D.drawImage(image.toWritableImage(), horzOffset, vertOffset,
                        image.width * prevSize, image.height * prevSize)
                // The label starts right under the thumbnail, at y = 73 in the first example
                // above.
                val bottom = image.height * prevSize
                DebugLog.logValues("Render time ", it.file.name, System.currentTimeMillis() - now)
                Platform.runLater { drawPreview(canvas1, it, pattern, cell, bottom, browser) }
            } else {
                Platform.runLater { drawErrorPreview(it, cell) }
            }
        }

        /**
         * A primary press without shift or meta starts a new selection; with either key held, the
         * clicked file is toggled in the existing one. Shift also adds the range from the
         * earliest-selected file's index to the clicked index. For example, earliest at 2 and
         * clicked at 5 adds items 2 through 5.
         */
        private fun onMouseClick(browser: FileBrowser, cell: FileCell, event: MouseEvent) {
            if (event.isPrimaryButtonDown) {
                if (!browser.shiftDown && !browser.metaDown)
                    browser.selectedFiles.clear()
                val file = cell.item.file
                if (browser.selectedFiles.contains(file)) {
                    browser.selectedFiles.remove(file)
                } else
                    browser.selectedFiles.add(file)

                // Shift-click extends the selection from the first selected file up to this one
                if (browser.shiftDown && browser.selectedFiles.isNotEmpty() && (browser.selectedFiles.first() != cell.item.file)) {
                    val startIdx = browser.fxFilesGridView.items.indexOf(cell.item)
                    val endIdx = browser.selectedFiles.first()
                            .let { browser.fxFilesGridView.items.map { it.file }.indexOf(it) }
                    for (i in endIdx..startIdx) {
                        browser.selectedFiles.add(browser.fxFilesGridView.items[i].file)
                    }
                }
                // Every shown cell is refreshed, as the click may have changed the highlight of others too
                browser.refreshShownCells()
                // A double click opens a pattern in the main controller, or lists a folder,
                // including the parent through the up entry.
                if (event.clickCount == 2) {
                    if (cell.item.isPattern)
                        mainController.loadPattern(cell.item.file)
                    else
                        showFiles(cell.item.file)
                    event.consume()
                }
            }
            // A right press outside the selection makes that tile the only selected one, so the
            // context menu acts on it; a right press inside a multi-selection keeps the whole
            // selection.
            if (event.isSecondaryButtonDown) {
                if (!browser.selectedFiles.contains(cell.item.file)) {
                    browser.selectedFiles.clear()
                    browser.selectedFiles.add(cell.item.file)
                    browser.refreshShownCells()
                }
            }
        }

        init {
            // The handler is bound to presses, so isPrimaryButtonDown and isSecondaryButtonDown
            // report the button just pressed.
            this.onMousePressed = EventHandler { onMouseClick(browser, this, it) }
        }

        /**
         * Chooses the graphic case by case. A project file uses its item's own canvas if it has
         * one, otherwise a cached item's canvas; failing both, a placeholder is drawn, the item is
         * cached and loadPreview is scheduled. Folders and the up entry are redrawn from their
         * icon every time. The background is then set from selectedFiles, so refreshing a cell is
         * enough to show a selection change.
         */
        public override fun updateItem(curItem: PreviewFile?, empty: Boolean) {
            super.updateItem(curItem, empty)
            if (curItem != null && !empty) {
                if (ContrastChecker.isProjectFile(curItem.file.name)) {
                    contextMenu = browser.fileMenu
                    if (curItem.preview != null) {
                        graphic = curItem.preview
                    } else {
                        // When a new listing creates another PreviewFile for a file that is
                        // already loading, this check keeps it from being scheduled again. That
                        // cell shows the cached item's canvas, which may still be the placeholder.
                        if (!browser.previewCache.containsKey(curItem.file)) {
                            curItem.preview = Canvas(150.0, 220.0)
                            val context = curItem.preview!!.graphicsContext2D
                            context.drawImage(browser.fileIcon, 0.0, 0.0, 150.0, 150.0)
                            drawLabel(context, "Loading...\n${curItem.file.name}", 0.0, 150.0, 150.0)
                            graphic = curItem.preview

                            // The item is cached before the job is queued, so a cell updated in
                            // between finds it and does not queue a second load.
                            browser.previewCache[curItem.file] = curItem
                            CrossStitchApp.execute { loadPreview(curItem, this, browser) }
                        } else {
                            graphic = browser.previewCache.get(curItem.file)?.preview
                        }
                    }
                } else {
                    contextMenu = if (curItem.isUp) null else browser.folderMenu
                    val canvas1 = Canvas(150.0, 220.0)
                    val context = canvas1.graphicsContext2D
                    context.drawImage(if (curItem.isUp) browser.folderUpIcon else browser.folderIcon,
                            0.0, 0.0, 150.0, 150.0)
                    context.fill = Color.BLACK
                    drawLabel(context, curItem.file.name, 0.0, 150.0, 150.0)
                    curItem.preview = canvas1
                    graphic = curItem.preview
                }
                // Cells are reused, so the background is cleared explicitly for items that are not
                // selected.
                background = if (browser.selectedFiles.contains(curItem.file))
                    Background(BackgroundFill(Color.LIGHTBLUE, null, null)) else null
            }
        }
    }

    inner class FileCellFactory : Callback<GridView<PreviewFile>, GridCell<PreviewFile>> {
        override fun call(param: GridView<PreviewFile>): GridCell<PreviewFile> {
            return FileCell()
        }
    }

    /**
     * As a data class, equality compares every property, the preview canvas included. The up entry
     * is built with isUp true and, being a directory, has isPattern false. isLoaded turns true
     * once the pattern has parsed, and showFiles uses it to drop unfinished entries on reset.
     */
    data class PreviewFile(val file: File, var preview: Canvas? = null, val isPattern: Boolean = !file.isDirectory,
                           val isUp: Boolean = false, var isLoaded: Boolean = false) {
        fun markLoaded(b: Boolean) {
            isLoaded = true
        }
    }

    /**
     * index is the node's position among its sorted siblings in the tree; roots get 0.
     */
    data class TreeDirItem(val file: File, val index: Int)

    /**
     * Tree node that lists its subdirectories on first request rather than up front, so expanding
     * reads the disk one level at a time.
     */
    inner class DirTreeItem(f: TreeDirItem?) : TreeItem<TreeDirItem>(f) {
        /**
         * Each pending flag makes its value be computed only once; later changes on disk are not
         * picked up by this node.
         */
        private var childrenPending: Boolean = true
        private var leafPending = true
        private var leaf = false

        override fun getChildren(): ObservableList<TreeItem<TreeDirItem>> {
            if (childrenPending) {
                childrenPending = false
                DebugLog.logValues("buildChildren", value)
                // Children are the readable, listable subdirectories whose names do not start with
                // a dot, sorted case-insensitively. A null value, a non-directory or an unlistable
                // folder gives an empty list.
                super.getChildren().setAll(
                        value?.file?.let { if (it.isDirectory) it.listFiles(FileFilter { isListableDirectory(it) }) else null }
                                ?.let {
                                    if (it.size > 1)
                                        it.sortWith(Comparator { o1, o2 -> "${o1.name.lowercase()}".compareTo("${o2.name.lowercase()}") })
                                    FXCollections.observableArrayList(it.mapIndexed { index, file -> DirTreeItem(TreeDirItem(file, index)) }) as ObservableList<TreeItem<TreeDirItem>>}
                                ?: FXCollections.emptyObservableList<TreeItem<TreeDirItem>>())
            }
            return super.getChildren()
        }

        override fun isLeaf(): Boolean {
            if (leafPending) {
                leafPending = false
                // A node is a leaf when its folder has no readable subdirectory without a leading
                // dot, or cannot be listed at all. Unlike getChildren, this test does not require
                // the subdirectory itself to be listable.
                leaf = value.file.listFiles(FileFilter { isVisibleSubdirectory(it) })?.let { it.isEmpty() } ?: true
            }
            return leaf
        }

        private fun isVisibleSubdirectory(it: File) = it.isDirectory && it.canRead() && !it.name.startsWith(".")
        private fun isListableDirectory(it: File) = it.isDirectory && it.canRead() && it.listFiles() != null && !it.name.startsWith(".")
    }

    /**
     * Tree cells show only the folder name; fromString turns text into a TreeDirItem with index 0.
     */
    inner class TreeCellFactory : Callback<TreeView<TreeDirItem>, TreeCell<TreeDirItem>> {
        override fun call(param: TreeView<TreeDirItem>?): TreeCell<TreeDirItem> {
            val cell = TextFieldTreeCell<TreeDirItem>()
            cell.converter = object : StringConverter<TreeDirItem>() {
                override fun toString(item: TreeDirItem): String {
                    return item.file.name
                }

                override fun fromString(string: String): TreeDirItem {
                    return TreeDirItem(File(string), 0)
                }
            }
            return cell
        }
    }

    /**
     * The drive chooser shows each root as its path followed by the system display name from
     * FileSystemView; fromString wraps the text as given.
     */
    class DriveStringConverter : StringConverter<File>() {
        override fun toString(`object`: File): String {
            return `object`.path + " " + FileSystemView.getFileSystemView().getSystemDisplayName(`object`)
        }

        override fun fromString(string: String): File {
            return File(string)
        }
    }

    /**
     * A file is shown when ContrastChecker.isProjectFile accepts its name and the name does not
     * start with a dot.
     */
    private fun isVisibleFile(file: File) =
        ContrastChecker.isProjectFile(file.name)
        && !file.name.startsWith(".")

    /**
     * Unlike the tree's filters, this does not check readability, so unreadable folders still
     * appear as tiles.
     */
    private fun isVisibleDirectory(file: File) = file.isDirectory && !file.name.startsWith(".")

    companion object
}

/**
 * Scrolls the grid so the row holding the item at index is shown; does nothing before the grid has
 * its skin.
 */
fun <T> GridView<T>.scrollTo(index: Int) {
    // Example: with 4 cells per row, index 9 scrolls to row 9 / 4 = 2. max(1, ...) keeps the
    // division defined when the skin reports zero cells per row.
    val gridSkin = skin as? GridViewSkin<*> ?: return
    (lookup(".virtual-flow") as? VirtualFlow<*>)?.scrollTo(index / max(1, gridSkin.computeMaxCellsInRow()))
}

/**
 * Shows the cell's item again (its preview or selection changed). The grid may have replaced the
 * cell since (e.g. after a resize), so the visible cells at that index are refreshed; each is
 * cleared first because setting the same index does not refresh a cell.
 */
fun <T> GridView<T>.updateGridViewCell(cell: GridCell<T>) {
    val index = cell.index
    // Returns early when the cell is empty, with index -1, or when its index no longer falls
    // within the current items.
    if (index !in items.indices) return
    // A cell counts only if it and every ancestor up to the grid is visible, which leaves out
    // cells the grid keeps hidden.
    val shown = lookupAll(".grid-cell").filterIsInstance<GridCell<*>>().filter { c ->
        c.index == index && generateSequence<Node>(c) { it.parent }.takeWhile { it !== this }.all { it.isVisible }
    }
    // If no visible cell holds that index, the passed cell itself is refreshed.
    for (c in shown.ifEmpty { listOf(cell) }) {
        c.updateIndex(-1)
        c.updateIndex(index)
    }
}
