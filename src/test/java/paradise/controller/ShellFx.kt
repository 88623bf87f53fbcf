package paradise.controller

import com.garrorel.crossstitch.Main
import java.io.File
import java.util.Locale
import java.util.ResourceBundle
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.fxml.FXMLLoader
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.stage.Stage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import paradise.io2.FileUtil
import paradise.model.Material
import paradise.pattern2.CrossStitchPattern
import paradise.shapes.Piece
import paradise.shapes.StitchType
import paradise.util.BundleControl

/** JavaFX start, FX-thread calls, preference snapshot and a sample pattern for the GUI tests. */
object ShellFx {
    /**
     * Stays null until savePrefs runs; restorePrefs then only clears the preferences.
     */
    private var saved: Map<String, String>? = null

    fun start() {
        try {
            Platform.startup {}
        } catch (e: IllegalStateException) {
            // already started by another test in this JVM
        }
        // Without this, closing the last test window would shut the FX platform down, and later
        // tests in the same JVM could no longer run code on it.
        Platform.setImplicitExit(false)
    }

    /** Runs [block] on the FX thread and returns its result; its exception fails the caller. */
    fun <T> fx(block: () -> T): T {
        val result = CompletableFuture<T>()
        Platform.runLater {
            try {
                result.complete(block())
            } catch (e: Throwable) {
                result.completeExceptionally(e)
            }
        }
        // A failure in block comes back wrapped in an ExecutionException, and a hung FX thread
        // throws a TimeoutException after 30 s instead of blocking the test run.
        return result.get(30, TimeUnit.SECONDS)
    }

    /** Polls [condition] on the FX thread until it holds or 30 s pass. */
    fun waitFor(condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            // Each poll reads the condition on the FX thread; the caller asserts the result, so a
            // timeout fails the test rather than throwing here.
            if (fx(condition)) return true
            Thread.sleep(100)
        }
        return false
    }

    fun savePrefs() {
        // Copies only this node's own keys, not child nodes; the values are read now, so later
        // changes do not alter the snapshot.
        saved = Main.preferences.keys().associateWith { Main.preferences.get(it, "") }
    }

    fun restorePrefs() {
        // Clearing first also drops keys the tests added that were not there before.
        Main.preferences.clear()
        saved?.forEach { (k, v) -> Main.preferences.put(k, v) }
        Main.preferences.flush()
    }

    /**
     * A fixed English locale keeps the texts the tests compare against the same on every machine.
     */
    fun bundle(): ResourceBundle = ResourceBundle.getBundle("strings", Locale("en", "EN"), BundleControl())

    /** Loads a view the way Main and the main window do: the fxml with the strings bundle. */
    fun <C> load(fxml: String): Pair<Parent, C> {
        val loader = FXMLLoader(Main::class.java.getResource(fxml), bundle())
        val root = loader.load<Parent>()
        return root to loader.getController<C>()
    }

    /** Loads main.fxml and sets its controller up on a new, shown stage, the way Main does. */
    fun mainWindow(): Pair<MainWindowController, Stage> {
        // checked "today", so the window does not try the update address from the tests
        Main.preferences.putLong("pref_last_update_check", System.currentTimeMillis())
        val (root, main) = load<MainWindowController>("/fxml/main.fxml")
        val stage = Stage()
        // The loaded controller serves as both the tab and the main window here.
        main.setup(stage, main, Main())
        stage.scene = Scene(root, 1000.0, 700.0)
        stage.show()
        return main to stage
    }

    /** Loads a tab's own view (behind the licence gate) and shows it, joined to the main window [main]. */
    fun <C : BaseController> tab(fxml: String, main: MainWindowController, stage: Stage): C {
        val (root, tab) = load<C>(fxml)
        tab.setup(stage, main, Main())
        // Replaces whatever scene [stage] had; the stage is not shown again here.
        stage.scene = Scene(root, 900.0, 600.0)
        return tab
    }

    /** A 4x3 pattern of three colours (the watermark needs three), named [name]. */
    fun samplePattern(name: String): CrossStitchPattern {
        val p = CrossStitchPattern(name)
        p.width = 4
        p.height = 3
        p.info.patternName = name
        for ((i, code) in listOf("321", "310", "white").withIndex()) {
            val m = Material()
            m.id = i
            m.index = i
            m.colorCode = code
            // Alpha stays 0xFF because the product never reaches 0x1000000: 0xFF405060, 0xFF80A0C0
            // and 0xFFC0F120 for i = 0, 1, 2.
            m.color = 0xFF000000.toInt() or (0x405060 * (i + 1))
            p.addBlock(m)
            // Column i and row i % 3 put the three stitches at 0,0, 1,1 and 2,2, inside the 4x3
            // grid.
            p.addFullStitch(Piece(StitchType.Full, i, i % 3, m))
        }
        return p
    }

    /** [save] writes [pattern] to [file], and the pattern tab of [main] opens it with every stitch in its own material. */
    fun assertReopensAlike(main: MainWindowController, pattern: CrossStitchPattern, file: File, save: (CrossStitchPattern, File) -> Unit) {
        save(pattern, file)
        assertTrue(fx { main.patternViewerController.loadPatternFile(file.path) })
        // Compared as sets of column, row and code, so stitch order and material ids may differ
        // after the reload.
        fun stitches(p: CrossStitchPattern) = p.fullStitches.map { Triple(it.column, it.row, it.part.colorCode) }.toSet()
        assertEquals(stitches(pattern), stitches(fx { main.activePattern }))
    }

    fun writeXsd(file: File, name: String): File {
        FileUtil.saveXsd(samplePattern(name), file)
        return file
    }
}
