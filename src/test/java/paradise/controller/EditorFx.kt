/*
 * Builds a fixture that loads the pattern viewer and palette editor views, wires their controllers
 * into one MainWindowController and shows both side by side on one stage. Construction starts the
 * shell and saves preferences; close() closes the stage and restores them, so each instance must
 * be closed once its tests end. The companion creates materials from palette entries and writes a
 * small pattern to a .dize file, which tests then open through the pattern tab.
 */
package paradise.controller

import java.io.File
import javafx.application.Application
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.layout.HBox
import javafx.stage.Stage
import paradise.controller.ShellFx.fx
import paradise.io2.FileUtil
import paradise.model.BlendColor
import paradise.model.Material
import paradise.model.PaletteRegistry
import paradise.pattern2.CrossStitchPattern
import paradise.shapes.Piece
import paradise.shapes.Rectangle2
import paradise.shapes.StitchType

/** The pattern tab and the palette tab (with its usage view) joined to one main controller, as main.fxml joins them. */
class EditorFx {
    val main = MainWindowController()
    lateinit var tab: PatternEditorTab
    lateinit var palette: PaletteEditorController
    lateinit var stage: Stage

    init {
        ShellFx.start()
        ShellFx.savePrefs()
        // Both controllers are set on main before any setup call, so main already holds them when
        // each setup receives it.
        fx {
            val (tabRoot, tabCtl) = ShellFx.load<PatternEditorTab>("/fxml/patternViewer.fxml")
            val (palRoot, palCtl) = ShellFx.load<PaletteEditorController>("/fxml/paletteEditor.fxml")
            tab = tabCtl
            palette = palCtl
            main.patternViewerController = tab
            main.paletteEditorController = palette
            stage = Stage()
            stage.scene = Scene(HBox(tabRoot, palRoot as Parent), 1200.0, 700.0)
            // An Application whose start does nothing is enough to hand to the setup methods,
            // which take one as a parameter.
            val app = object : Application() {
                override fun start(primaryStage: Stage) {}
            }
            tab.setup(stage, main, app)
            palette.setup(stage, main, app)
            palette.usageGeneratorController.setup(stage, main, app)
            stage.show()
        }
    }

    fun close() {
        fx { stage.close() }
        ShellFx.restorePrefs()
    }

    companion object {
        /**
         * The entry is looked up under palette code 0; the !! turns a missing code into a
         * NullPointerException, so only codes the registry holds may be passed.
         */
        fun dmc(code: String) = PaletteRegistry.findEntry(0, code)!!

        /**
         * id and index both take id, and the symbol code is 65 + id, so material 0 gets 65,
         * material 1 gets 66 and material 3 gets 68.
         */
        fun material(id: Int, code: String) = Material().apply {
            this.id = id
            index = id
            symbols.code = 65 + id
            applyColor(dmc(code))
        }

        /**
         * 4x3 cells: 310 on three cells, 321 on two, 699 on one and a back stitch of 310; with [blend] a fourth
         * material blends 321 (1 strand) with 699 (1 strand) on one cell. Written as .dize and returned as its file.
         */
        fun writePattern(dir: File, blend: Boolean = false, name: String = if (blend) "blend" else "sample"): File {
            val p = CrossStitchPattern("")
            p.width = 4
            p.height = 3
            p.info.patternName = "Sample"
            val black = material(0, "310")
            val red = material(1, "321")
            val green = material(2, "699")
            listOf(black, red, green).forEach { p.addBlock(it) }
            p.addFullStitch(Piece(StitchType.Full, 0, 0, black))
            p.addFullStitch(Piece(StitchType.Full, 1, 0, black))
            p.addFullStitch(Piece(StitchType.Full, 2, 1, black))
            p.addFullStitch(Piece(StitchType.Full, 1, 1, red))
            p.addFullStitch(Piece(StitchType.Full, 3, 1, red))
            p.addFullStitch(Piece(StitchType.Full, 2, 2, green))
            p.addBackStitches(arrayOf(Rectangle2(StitchType.BackStitch, 0, 0, 8, 0, black)))
            // The blend material starts from 310 and is then blended from 321 and 699; its colour
            // code is overwritten with Blend, the code by which rows are picked when it is
            // selected.
            if (blend) {
                val mix = material(3, "310")
                mix.blend(dmc("321"), dmc("699"))
                mix.colorCode = "Blend"
                p.addBlock(mix)
                p.addFullStitch(Piece(StitchType.Full, 0, 2, mix))
            }
            // The file name follows name, whose default depends on blend, so two calls with the
            // same flags into one folder write the same file.
            val file = File(dir, "$name.dize")
            FileUtil.saveDize(p, file, null)
            return file
        }
    }
}
