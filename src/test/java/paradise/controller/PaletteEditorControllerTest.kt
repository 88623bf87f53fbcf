/*
 * Exercises the palette editor's menu actions (delete, merge, paste, fill, trim and order saving)
 * against patterns written by EditorFx and opened through the pattern tab. One EditorFx serves the
 * whole class, so each test first opens its own file, and the checks read whatever pattern main
 * holds as active. Results are checked on that pattern's blocks and stitches and on the pattern
 * tab's palette list, which has to follow the editor's changes.
 */
package paradise.controller

import java.io.File
import javafx.event.ActionEvent
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import paradise.controller.ShellFx.fx

class PaletteEditorControllerTest {
    companion object {
        lateinit var ui: EditorFx

        @JvmStatic
        @BeforeAll
        fun startUp() {
            ui = EditorFx()
        }

        @JvmStatic
        @AfterAll
        fun tearDown() = ui.close()
    }

    @TempDir
    lateinit var dir: File

    /**
     * Both are getters read anew on each use, so they follow the pattern and table present after
     * each open.
     */
    private val pattern get() = ui.main.activePattern
    private val table get() = ui.palette.fxTablePaletteEditor

    /**
     * loadPatternFile must return true; open always passes a name, so writePattern's
     * blend-dependent default does not apply here.
     */
    private fun open(blend: Boolean = false, name: String = "sample") =
        assertTrue(fx { ui.tab.loadPatternFile(EditorFx.writePattern(dir, blend, name).path) })

    /**
     * The selection is cleared first, then each row is found by colour code and added; first
     * throws if no row has that code.
     */
    private fun select(vararg codes: String) = fx {
        table.selectionModel.clearSelection()
        codes.forEach { code -> table.selectionModel.select(table.items.first { it.colorCode == code }) }
    }

    private fun stitchesOf(code: String) = fx { pattern.fullStitches.count { it.part.colorCode == code } }

    @Test
    fun deleteRemovesTheMaterialAndItsStitches() {
        open()
        select("699")
        fx { ui.palette.onPaletteMenuDeleteClick(ActionEvent()) }
        fx {
            // Deleting 699 removes its one stitch, 6 down to 5, and the remaining blocks are
            // reindexed to 0 and 1.
            assertEquals(listOf("310", "321"), pattern.blocks.map { it.colorCode })
            assertEquals(5, pattern.fullStitches.size)
            assertEquals(listOf(0, 1), pattern.blocks.map { it.index })
            assertEquals(2, ui.tab.lvPalette.items.size)
        }
    }

    @Test
    fun mergeJoinsSameColorsWithTheirStitches() {
        open()
        // Recolouring block 2 (699) as 321 makes two blocks share a colour; merging leaves one 321
        // block holding 2 + 1 = 3 stitches.
        fx { pattern.blocks[2].applyColor(EditorFx.dmc("321")) }
        fx { ui.palette.onPaletteUnionAllSameColors(ActionEvent()) }
        fx { assertEquals(listOf("310", "321"), pattern.blocks.map { it.colorCode }) }
        assertEquals(3, stitchesOf("321"))
        // Blocks are compared by identity, so no stitch may keep pointing at the material merged
        // away.
        fx { assertTrue(pattern.fullStitches.all { s -> pattern.blocks.any { it === s.part } }) }
    }

    @Test
    fun mergeSelectedJoinsThemIntoTheFirstSelected() {
        open()
        select("321", "699")
        fx { ui.palette.onPaletteUnionSelectedColors(ActionEvent()) }
        fx {
            // The first selected row, 321, remains; 699's one stitch moves to it, giving 3.
            assertEquals(listOf("310", "321"), pattern.blocks.map { it.colorCode })
            assertEquals(listOf(0, 1), pattern.blocks.map { it.index })
            assertEquals(2, ui.tab.lvPalette.items.size)
        }
        assertEquals(3, stitchesOf("321"))
    }

    @Test
    fun saveOrderStoresTheTableOrder() {
        open()
        fx {
            // The table is reversed before saving, and the pattern tab's list must show the same
            // reversed order afterwards.
            table.items.reverse()
            ui.palette.onPaletteSaveOrder(ActionEvent())
        }
        fx {
            assertEquals(listOf("699", "321", "310"), table.items.map { it.colorCode })
            assertEquals(listOf("699", "321", "310"), ui.tab.lvPalette.items.map { it.colorCode })
        }
    }

    @Test
    fun copiedColorsPasteOntoOtherRows() {
        // With blend there are four blocks; copying 310 and 321 onto 699 and Blend maps them in
        // selection order, so block 2 becomes 310, block 3 becomes 321 with 321's colour and no
        // blends.
        open(blend = true)
        select("310", "321")
        fx { ui.palette.onCopyPalette(ActionEvent()) }
        select("699", "Blend")
        fx { ui.palette.onPastePalette(ActionEvent()) }
        fx {
            assertEquals(listOf("310", "321", "310", "321"), pattern.blocks.map { it.colorCode })
            assertEquals(0xFFC72B3B.toInt(), pattern.blocks[3].color)
            assertTrue(!pattern.blocks[3].hasBlends())
        }
        // the pattern tab's list shows the pasted colours too
        assertTrue(ShellFx.waitFor {
            ui.tab.lvPalette.lookupAll(".list-cell").count { (it as javafx.scene.control.ListCell<*>).text?.startsWith("321 (Red)") == true } == 2
        })
    }

    @Test
    fun fillCoversEmptyCellsAndTrimCutsEmptyBorders() {
        open()
        // The sample stitches 6 of its 12 cells, so filling adds 6 stitches for 12 in all; the
        // added block is the last one, with brand code 251 and the name Unknown color.
        fx { ui.palette.onFillEmptyClick(ActionEvent()) }
        fx {
            assertEquals(12, pattern.fullStitches.size)
            assertEquals(251, pattern.blocks.last().brandCode)
            assertEquals("Unknown color", pattern.blocks.last().colorName)
        }

        // Deleting 310 from a fresh sample leaves stitches at (1, 1), (3, 1) and (2, 2), so
        // trimming cuts column 0 and row 0 to 3x2 and shifts them to (0, 0), (2, 0) and (1, 1).
        open(name = "trim")
        select("310")
        fx { ui.palette.onPaletteMenuDeleteClick(ActionEvent()) }
        fx { ui.palette.onTrimEmptiesClick(ActionEvent()) }
        fx {
            assertEquals(3, pattern.width)
            assertEquals(2, pattern.height)
            assertEquals(setOf(0 to 0, 2 to 0, 1 to 1), pattern.fullStitches.map { it.column to it.row }.toSet())
        }
    }

    @Test
    fun trimMovesQuartersAndBackStitchesWithTheCells() {
        // A 6x5 pattern with a full stitch at (2, 1), a quarter at (3, 2) and a back stitch from
        // (4, 2) to (8, 2): trimming shifts cells by (2, 1) and the back stitch by (4, 2), twice
        // as far, to (0, 0)-(4, 0), as its end points count two units per cell.
        val p = paradise.pattern2.CrossStitchPattern("")
        p.width = 6
        p.height = 5
        val black = EditorFx.material(0, "310")
        p.addBlock(black)
        p.addFullStitch(paradise.shapes.Piece(paradise.shapes.StitchType.Full, 2, 1, black))
        p.addFullStitch(paradise.shapes.Piece(paradise.shapes.StitchType.QuarterTR, 3, 2, black))
        p.addBackStitches(arrayOf(paradise.shapes.Rectangle2(paradise.shapes.StitchType.BackStitch, 4, 2, 8, 2, black)))
        val file = File(dir, "quarter.dize")
        paradise.io2.FileUtil.saveDize(p, file, null)
        assertTrue(fx { ui.tab.loadPatternFile(file.path) })
        fx { ui.palette.onTrimEmptiesClick(ActionEvent()) }
        fx {
            assertEquals(listOf(0 to 0, 1 to 1), pattern.fullStitches.map { it.column to it.row })
            assertEquals(listOf(0, 0, 4, 0), pattern.backStitches.map { listOf(it.x1, it.y1, it.x2, it.y2) }.single())
        }
    }

    @Test
    fun trimLeavesAPatternWithoutStitchesAsItIs() {
        // Without stitches trimming has no bounds to cut to, so the 6x5 size is kept.
        val p = paradise.pattern2.CrossStitchPattern("")
        p.width = 6
        p.height = 5
        p.addBlock(EditorFx.material(0, "310"))
        val file = File(dir, "blank.dize")
        paradise.io2.FileUtil.saveDize(p, file, null)
        assertTrue(fx { ui.tab.loadPatternFile(file.path) })
        fx { ui.palette.onTrimEmptiesClick(ActionEvent()) }
        fx {
            assertEquals(6, pattern.width)
            assertEquals(5, pattern.height)
        }
    }

    @Test
    fun emptyRowsShowNoMaterialAfterASmallerPattern() {
        // Opening the four-block blend pattern and then the three-block sample leaves table rows
        // without a material; their empty tblColColor and tblColChar cells must show neither
        // graphic nor text.
        open(blend = true, name = "four")
        open(name = "three")
        assertTrue(ShellFx.waitFor {
            table.lookupAll(".table-cell").map { it as javafx.scene.control.TableCell<*, *> }
                .filter { it.isEmpty && it.tableColumn in listOf(ui.palette.tblColColor, ui.palette.tblColChar) }
                .let { empty -> empty.isNotEmpty() && empty.all { it.graphic == null && it.text.isNullOrEmpty() } }
        })
    }
}
