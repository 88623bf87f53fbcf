/*
 * Hosts the main window, which links the tool tabs, menus and drag-and-drop handling into one
 * application. setup() passes the stage, this controller and the application to each tab's
 * controller, then builds the visible tab list from the ContrastChecker feature flags and opens
 * the pattern tab with the most recent file. Dropped files go to a tab chosen by how many files
 * there are, the current tab and the file extension. A daily background version check stores its
 * result in preferences, and loadCachedUpdateInfo later reads that result to decide whether the
 * update menu is shown.
 */
package paradise.controller

import com.vinumeris.crashfx.CrashWindow
import java.io.File
import java.net.URL
import java.util.ResourceBundle
import java.util.Scanner
import javafx.application.Application
import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.geometry.Pos
import javafx.scene.control.Alert
import javafx.scene.control.ButtonType
import javafx.scene.control.CheckMenuItem
import javafx.scene.control.Menu
import javafx.scene.control.Tab
import javafx.scene.control.TabPane
import javafx.scene.control.TextInputDialog
import javafx.scene.input.Clipboard
import javafx.scene.input.ClipboardContent
import javafx.scene.input.DragEvent
import javafx.scene.input.TransferMode
import javafx.stage.Stage
import org.controlsfx.control.Notifications
import paradise.security.ContrastChecker
import paradise.level.ProgressLoader
import paradise.model2.PatternMetadata
import paradise.pattern2.CrossStitchPattern
import paradise.preview.PreviewRenderer
import paradise.reader.PatternLoader

/**
 * The lateinit tab and controller fields must be injected before setup() runs, because setup()
 * uses every one of them right away.
 */
class MainWindowController : BaseController() {

    lateinit var checkMenuXspHalfStitchOrder: CheckMenuItem

    companion object {
        /**
         * Preference keys shared with other code: the accepted code from onEnterCode, and the
         * half-stitch strict-mode flag that the check menu item mirrors.
         */
        const val PREF_IMAGE_CODE = "pref_image_code"
        const val PREF_XSP_HALFSTITCH_ORDER = "xsp_halfstitch_order"
    }

    /**
     * This default is overwritten by loadCachedUpdateInfo, which falls back to an empty string
     * when no URL was cached, and by fetchLatestVersion.
     */
    private var updateUrl = "https://vendor.example/tools/PatternToolsApp.jar"
    lateinit var fxTabBrowser: Tab
    lateinit var filesBrowserController: FileBrowser
    lateinit var fxTabEncryption: Tab
    lateinit var patternViewerController: PatternEditorTab
    lateinit var fxTabMultipleFiles: Tab
    lateinit var multipleFilesController: ConvertController
    lateinit var tabPane: TabPane
    lateinit var fxMenuUpdate: Menu
    lateinit var fxTabPaletteEditor: Tab
    lateinit var paletteEditorController: PaletteEditorController
    lateinit var fxTabPDF: Tab
    lateinit var pdfConverterController: PdfController
    lateinit var fxTabImage: Tab
    lateinit var imageProcessorController: ImageProcessorController
    lateinit var fxTabScanProcessor: Tab
    lateinit var scanProcessorController: ScanTab
    lateinit var fxTabPaletteFilesEditor: Tab
    lateinit var paletteFilesEditorController: PaletteFilesEditorController

    /**
     * A .sp file dropped on the window is loaded into this pattern, which starts out empty.
     */
    var activePattern: CrossStitchPattern = CrossStitchPattern("")

    override fun initialize(
        location: URL,
        resources: ResourceBundle
    ) {
        super.initialize(location, resources)
    }

    /**
     * The child controllers are set up before the tabs are added or selected, so that showTab and
     * loadRecentFile run against controllers that are ready.
     */
    override fun setup(
        stage: Stage,
        mainController: MainWindowController,
        application: Application
    ) {
        super.setup(stage, mainController, application)

        filesBrowserController.setup(stage, this, application)
        patternViewerController.setup(stage, this, application)
        paletteEditorController.setup(stage, this, application)
        multipleFilesController.setup(stage, this, application)
        pdfConverterController.setup(stage, this, application)
        scanProcessorController.setup(stage, this, application)
        imageProcessorController.setup(stage, this, application)
        paletteEditorController.usageGeneratorController.setup(stage, this, application)
        paletteFilesEditorController.setup(stage, this, application)

        // Tells the file browser each time its tab gains or loses selection.
        fxTabBrowser.selectedProperty().addListener { _, _, newValue -> filesBrowserController.isSelected(newValue) }

        // Clearing and re-adding the tabs controls which ones appear, whatever the layout
        // declared, and the order they are added in is the order they are shown.
        tabPane.tabs.clear()
        tabPane.tabs.addAll(fxTabBrowser, fxTabEncryption, fxTabPaletteEditor, fxTabMultipleFiles, fxTabPDF)
        // With scan enabled, both the scan tab and the image tab are added. Without scan, the
        // image tab is added only when image is enabled. Otherwise neither appears.
        if (ContrastChecker.isScanEnabled()) {
            tabPane.tabs.addAll(fxTabScanProcessor, fxTabImage)
        } else if (ContrastChecker.isImageEnabled()) {
            tabPane.tabs.add(fxTabImage)
        }

        // The debug system property adds the palette-files tab and skips the update check. Both
        // branches open the pattern tab and load the recent file.
        if (java.lang.Boolean.getBoolean("debug")) {
            tabPane.tabs.addAll(fxTabPaletteFilesEditor)
            showTab(fxTabEncryption)
            patternViewerController.loadRecentFile()
        } else {
            showTab(fxTabEncryption)
            patternViewerController.loadRecentFile()
            checkForUpdates()
        }

        // The menu item is set before its listener is attached, so this first sync does not write
        // the preference back.
        PatternLoader.setStrictMode(readPref(PREF_XSP_HALFSTITCH_ORDER, false))
        checkMenuXspHalfStitchOrder.isSelected = PatternLoader.getStrictMode()
        checkMenuXspHalfStitchOrder.selectedProperty().addListener { _, _, newValue ->
            savePref(PREF_XSP_HALFSTITCH_ORDER, newValue)
            PatternLoader.setStrictMode(newValue)
        }
    }

    /**
     * Runs at most once per 86,400,000 ms, which is one day. Inside that window only the cached
     * result is applied.
     */
    private fun checkForUpdates() {
        // The default of 1L is so old that a first run always passes the daily gate and contacts
        // the server.
        val lastCheck = readPref("pref_last_update_check", 1L)

        // check the server at most once a day
        if (System.currentTimeMillis() - lastCheck < 24 * 3600 * 1000) {
            loadCachedUpdateInfo()
            return
        }

        // The check time is saved before the fetch starts, so a failed fetch still waits a full
        // day before the next try.
        savePref("pref_last_update_check", System.currentTimeMillis())

        // The network read runs on its own thread so the UI thread does not block while it waits.
        Thread {
            fetchLatestVersion(this)
        }.start()
    }

    private fun loadCachedUpdateInfo() {
        val remoteVersion = readPref("pref_last_update_version", 0)
        updateUrl = readPref("pref_last_update_url", "")
        // 73 is the build number of this version
        if (remoteVersion > 73) {
            // The menu is only ever made visible here and never hidden. A cached version of 73 or
            // lower leaves it as it is.
            fxMenuUpdate.isVisible = true
        }
    }

    /**
     * Reads two whitespace-separated tokens, a version number and then a download URL. A token
     * that is not a number makes toInt throw, which the catch block prints.
     */
    private fun fetchLatestVersion(controller: MainWindowController) {
        try {
            val url = URL("https://vendor.example/tools/version")
            val scanner = Scanner(url.openStream())
            val remoteVersion = scanner.next()
            controller.updateUrl = scanner.next()
            scanner.close()
            // updateUrl has already been assigned at this point even when the method returns
            // early, but the preferences are left unchanged.
            if (remoteVersion.toInt() <= 73) {
                return
            }
            controller.savePref("pref_last_update_url", controller.updateUrl)
            controller.savePref("pref_last_update_version", remoteVersion.toInt())
            // The menu visibility is changed on the FX thread, and the value it uses is the one
            // just cached.
            Platform.runLater { controller.loadCachedUpdateInfo() }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Accepts the drag only when it carries files, so other payloads show as not droppable.
     */
    fun onDrugOver(event: DragEvent) {
        if (event.dragboard.hasFiles()) {
            event.acceptTransferModes(*TransferMode.COPY_OR_MOVE)
        }
        event.consume()
    }

    /**
     * Batch entry point: the whole list goes to the conversion tab, which is then brought to the
     * front.
     */
    fun loadFiles(files: List<File>) {
        multipleFilesController.addFilesList(files)
        showTab(fxTabMultipleFiles)
    }

    /**
     * An exception while handling the drop opens a crash window instead of escaping into the FX
     * event handler.
     */
    fun onDrugDropped(event: DragEvent) {
        try {
            handleDroppedFiles(event)
        } catch (e: Exception) {
            e.printStackTrace()
            CrashWindow.open(e)
        }
    }

    private fun handleDroppedFiles(event: DragEvent) {
        val db = event.dragboard
        var success = false

        if (db.hasFiles()) {
            // Goes to batch mode for more than one file, for a single directory, or whenever the
            // conversion tab is already selected. For example, dropping two PDFs goes to batch
            // mode, not to the PDF tab.
            if (db.files.size > 1 || (db.files.size == 1 && db.files[0].isDirectory) ||
                tabPane.selectionModel.selectedItem == fxTabMultipleFiles) {
                loadFiles(db.files)
                success = true
            } else if (tabPane.selectionModel.selectedItem != fxTabMultipleFiles) {
                val file = db.files[0]

                when {
                    ContrastChecker.getExtension(file.name) == "pdf" -> {
                        pdfConverterController.loadPdf(file.path)
                        showTab(fxTabPDF)
                        success = true
                    }
                    // An image goes to the scan tab only if that tab is active and scan is
                    // enabled. Otherwise it goes to the image tab, but only if that tab is
                    // currently in the pane.
                    ContrastChecker.getExtension(file.name) == "bmp" || ContrastChecker.getExtension(file.name) == "png" ||
                        ContrastChecker.getExtension(file.name) == "jpg" || ContrastChecker.getExtension(file.name) == "jpeg" -> {
                        if (tabPane.selectionModel.selectedItem == fxTabScanProcessor && ContrastChecker.isScanEnabled())
                            scanProcessorController.loadScan(file.path)
                        else if (tabPane.tabs.contains(fxTabImage)) {
                            imageProcessorController.loadImage(file.path)
                            showTab(fxTabImage)
                        }
                        success = true
                    }
                    // A failed .sp load leaves success false, and so does an exception here, which
                    // is printed and not rethrown.
                    ContrastChecker.getExtension(file.name) == "sp" -> {
                        try {
                            // A .sp file is loaded into activePattern with a fresh PatternMetadata. The
                            // preview is redrawn only when the load reports success.
                            if (ProgressLoader().load(activePattern, PatternMetadata(), file.path)) {
                                PreviewRenderer.displayPreviewFitted(
                                    activePattern, patternViewerController.fxPanePreview,
                                    null, 2.0, 18.0
                                )
                                success = true
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // Project files go through loadPattern. An extension that matches no branch
                    // leaves the drop marked as not completed.
                    ContrastChecker.isProjectFile(file.name) -> success = loadPattern(file)
                }
            }
        }

        // Tells the drag source whether the drop was used.
        event.isDropCompleted = success

        event.consume()
    }

    fun showTab(tab: Tab?) {
        tabPane.selectionModel.select(tab)
    }

    /**
     * On failure this shows a localized error and returns false without touching the recent-files
     * list. On success it records the path and switches to the pattern tab.
     */
    fun loadPattern(file: File): Boolean {
        if (!patternViewerController.loadPatternFile(file.path)) {
            Alert(Alert.AlertType.ERROR, resources.getString("loading_error"), ButtonType.OK).show()
            return false
        }
        patternViewerController.addRecentFile(file.path)
        showTab(fxTabEncryption)

        return true
    }

    fun onExit(actionEvent: ActionEvent?) {
        stage.close()
    }

    fun onClearPatterns(actionEvent: ActionEvent?) {
        patternViewerController.clearLastPatterns()
    }

    fun onClearAccounts(actionEvent: ActionEvent?) {
        patternViewerController.clearLastAccounts()
    }

    /**
     * The locale is only saved. The notice is written in the chosen language, and the new locale
     * applies after a restart.
     */
    fun onEnLang(actionEvent: ActionEvent?) {
        savePref("PREF_LOCALE", "en")
        Alert(Alert.AlertType.NONE, "Restart the application", ButtonType.OK).show()
    }

    fun onRuLang(actionEvent: ActionEvent?) {
        savePref("PREF_LOCALE", "ru")
        Alert(Alert.AlertType.NONE, "Перезапустите приложение", ButtonType.OK).show()
    }

    /**
     * The machine id is fetched before the dialog opens so the CLOSE button can copy it.
     */
    fun onAbout(actionEvent: ActionEvent?) {
        val absoluteInf = ContrastChecker.getMachineId()
        val alert = Alert(Alert.AlertType.NONE, resources.getString("about_text"), ButtonType.CLOSE, ButtonType.OK)
        alert.title = resources.getString("app_title")

        // Pressing CLOSE, not OK, puts the machine id on the system clipboard.
        if (alert.showAndWait().get() == ButtonType.CLOSE) {
            val content = ClipboardContent()
            content.putString(absoluteInf)
            Clipboard.getSystemClipboard().setContent(content)
        }
    }

    fun onMenuUpdateClick(actionEvent: ActionEvent?) {
        application.hostServices.showDocument("https://vendor.example/instructions/pattern-tools")
    }

    fun onBtnSaveXsdClick(actionEvent: ActionEvent?) {
        paletteEditorController.saveXsd()
    }

    /**
     * The dialog is prefilled with the machine id so the user can copy it out. A code is then
     * typed back into the same field.
     */
    fun onEnterCode(actionEvent: ActionEvent) {

        val input = TextInputDialog(ContrastChecker.getMachineId())
        input.headerText = resources.getString("copy_this_text")
        input.showAndWait()

        // The field is read even after a cancel, so a cancelled dialog tests the text that is
        // still in the field.
        val code = input.editor.text
        // Only a code that matches is saved, and the restart notice is shown only for a match. A
        // mismatch changes nothing silently.
        if (ContrastChecker.matchesCode(code)) {
            savePref(PREF_IMAGE_CODE, code)
            Notifications.create().owner(stage).position(Pos.TOP_RIGHT)
                .text(resources.getString("restart_the_app")).showInformation()
        }
    }
}
