/*
 * Checks thread-usage figures two ways: through the usage view of a shared EditorFx, and directly
 * on ThreadCalculator. The calc helper selects a fabric count and two extra percentages, runs the
 * calculation and indexes the table rows by colour code. The expected numbers are built the same
 * way: 1.016 per full stitch per strand, and a back stitch measured as cells / fabric count * 2.54
 * cm. Exports are read back, from the CSV text and through Apache POI from the xlsx file.
 */
package paradise.controller

import java.io.File
import java.io.FileInputStream
import javafx.event.ActionEvent
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import paradise.controller.ShellFx.fx
import paradise.model.ThreadCalculator
import paradise.shapes.Page
import paradise.shapes.Rectangle2
import paradise.shapes.StitchType

class UsageControllerTest {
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
     * A getter, so each use reads the controller from the current palette view.
     */
    private val usage get() = ui.palette.usageGeneratorController

    /** Selects fabric count and extras on the view and runs the calculation; returns the rows by code. */
    private fun calc(fabric: Double, extra: Int, backExtra: Int): Map<String, ThreadCalculator> = fx {
        // The fabric count is picked by weight; first throws if no item has that weight.
        usage.fxComboFabricCount.selectionModel.select(usage.fxComboFabricCount.items.first { it.weight == fabric })
        // The cast to Int? selects the item overload of select; a plain Int would call
        // select(index).
        usage.fxComboStitchExtra.selectionModel.select(extra as Int?)
        usage.fxComboBackstitchExtra.selectionModel.select(backExtra as Int?)
        usage.onBtnCalcClick(ActionEvent())
        // Rows are keyed by code, so a second row with the same code would replace the first.
        usage.fxTableUsage.items.associateBy { it.blockInfo.colorCode }
    }

    private fun strandsCell(code: String) = fx {
        // indexOfFirst gives -1 when no row has the code.
        val row = usage.fxTableUsage.items.indexOfFirst { it.blockInfo.colorCode == code }
        usage.tblColStrands.getCellData(row)
    }

    @Test
    fun blendPartsJoinTheSolidRowsWithTheirOwnStrandsAndExtrasScale() {
        assertTrue(fx { ui.tab.loadPatternFile(EditorFx.writePattern(dir, blend = true).path) })
        val rows = calc(14.0, 0, 0)
        assertEquals(setOf("310", "321", "699"), rows.keys)
        // 321: two full stitches with 2 strands, and the blend's one stitch with 1 strand
        assertEquals(3, rows["321"]!!.totalStitchCount())
        assertEquals("1, 2", strandsCell("321"))
        // 2 stitches * 2 strands * 1.016 + 1 stitch * 1 strand * 1.016 = 5.08.
        assertEquals(2 * 2 * 1.016 + 1 * 1.016, rows["321"]!!.computeTotalLength(), 1e-9)
        // the back stitch of 310 spans 4 cells: 4 / 14 * 2.54 cm
        assertEquals(4 / 14.0 * 2.54, rows["310"]!!.computeTotalWeight(), 1e-9)

        // Fabric 18 scales the 14-count length by 14 / 18: 5.08 * 14 / 18 ≈ 3.951.
        assertEquals(5.08 * 14 / 18, calc(18.0, 0, 0)["321"]!!.computeTotalLength(), 1e-9)
        // A stitch extra of 100 doubles the length: 5.08 * 2 = 10.16.
        assertEquals(5.08 * 2, calc(14.0, 100, 0)["321"]!!.computeTotalLength(), 1e-9)
        val back = calc(14.0, 0, 100)["310"]!!
        // Only the back-stitch share doubles: 3 * 2 * 1.016 = 6.096, plus 4 / 14 * 2.54 * 2 ≈
        // 1.451, about 7.547 in all.
        assertEquals(3 * 2 * 1.016 + 4 / 14.0 * 2.54 * 2, back.computeTotalLength(), 1e-9)
    }

    @Test
    fun reportAndExportsListTheRows() {
        assertTrue(fx { ui.tab.loadPatternFile(EditorFx.writePattern(dir, name = "report").path) })
        calc(14.0, 20, 50)
        val report = fx { usage.fxEditReport.text }
        // The report begins with the pattern name on one line and its size on the next.
        assertTrue(report.startsWith("Sample\n4x3"), report)
        assertTrue(report.lines().any { it.startsWith("2 DMC 321 Red ") }, report)

        val csv = fx { usage.getCSVReport(false, ';') }.trim().lines()
        // Four CSV lines, with the header first and the 321 row at index 2.
        assertEquals(4, csv.size)
        assertTrue(csv[2].split(';').contains("321"), csv[2])
        // The code in the 321 row sits in the same column as the Code header.
        assertEquals(csv[0].split(';').indexOf("Code"), csv[2].split(';').indexOf("321"), csv.joinToString("\n"))

        val xlsx = File(dir, "usage.xlsx")
        fx {
            // exportXlsx is private, so reflection calls it with the output path.
            val export = UsageController::class.java.getDeclaredMethod("exportXlsx", String::class.java)
            export.isAccessible = true
            export.invoke(usage, xlsx.path)
        }
        XSSFWorkbook(FileInputStream(xlsx)).use { book ->
            val sheet = book.getSheetAt(0)
            // The column titles are three rows above the last row, and the 321 row is the one just
            // above the last.
            val titles = sheet.getRow(sheet.lastRowNum - 3)
            val colorColumn = (0 until titles.lastCellNum).first { titles.getCell(it).stringCellValue == "Color" }
            val row321 = sheet.getRow(sheet.lastRowNum - 1)
            val fill = row321.getCell(colorColumn).cellStyle.fillForegroundColorColor as org.apache.poi.xssf.usermodel.XSSFColor
            // 0xC7 is above 127, so it needs toByte; the other two bytes fit as literals.
            assertArrayEquals(byteArrayOf(0xC7.toByte(), 0x2B, 0x3B), fill.rgb)
        }
    }

    /** A specialty stitch takes the back-stitch extra once, like a back stitch; a second run gives the same totals. */
    @Test
    fun specialtyStitchesCountLikeBackStitchesAndRunsRepeat() {
        val black = EditorFx.material(0, "310")
        val usage = ThreadCalculator(black)
        // A back stitch spanning 0 to 8, which the expected value at 781 counts as 4 cells.
        usage.countStitch(Rectangle2(StitchType.BackStitch, 0, 0, 8, 0, black), 1, false)
        val specialty = Page(StitchType.SpecialtyStitch, 0, 0, black)
        // The specialty stitch wraps the same back-stitch rectangle and is counted once at 778.
        specialty.rectangles = arrayOf(Rectangle2(StitchType.BackStitch, 0, 0, 8, 0, black))
        usage.countStitch(specialty, 1, false)
        usage.accumulate(14.0, 1.0, 2.0)
        // A second accumulate with the same arguments must leave the totals as they were after the
        // first.
        usage.accumulate(14.0, 1.0, 2.0)
        val cm = 4 / 14.0 * 2.54
        // The weight is the centimetres of both stitches; the length expected at 783 is twice
        // that.
        assertEquals(2 * cm, usage.computeTotalWeight(), 1e-9)
        assertEquals(2 * cm * 2, usage.computeTotalLength(), 1e-9)
    }
}
