package paradise.controller

import javafx.application.Platform
import javafx.scene.control.Labeled
import kotlin.jvm.internal.Ref

/**
 * Assigns the grid cells to material samples, draws them and then updates the progress label.
 */
internal class ScanTask(
    private val autoClear: Boolean,
    private val grid: ScanTab,
    private val drawGrid: Boolean,
    private val startTime: Long,
    private val cellCounter: Ref.IntRef,
    private val fillCounter: Ref.IntRef,
    private val useAltColor: Boolean,
    private val offsetX: Double,
    private val offsetY: Double,
    private val onDone: (() -> Unit)?
) : () -> Unit {

    /**
     * Visits every cell once, column by column; both counters are shared refs and keep counting
     * across runs.
     */
    override fun invoke() {
        // Sample cell lists are emptied first so a full reassignment starts from nothing and no
        // cell is listed twice.
        if (autoClear) {
            for (group in grid.materials) for (sample in group.samples()) sample.cells()
                .clear()
        }
        for (x in 0 until grid.chartWidth) {
            for (y in 0 until grid.chartHeight) {
                cellCounter.element++
                val cell = grid.grid[x][y]!!
                // Without autoClear, cells that already hold a material are only redrawn and keep
                // their material.
                if (cell.material() != null && !autoClear) {
                    fillCounter.element++
                    // -0xff01 is the magenta highlight of the selected material
                    val color =
                        if (useAltColor && cell.material() == grid.selectedMaterial.material()) -0xff01 else cell.material()!!
                            .color
                    grid.drawCell(grid.scanImage, offsetX, offsetY, x, y, color)
                } else if (autoClear) {
                    // A cleared cell takes the material of the first sample, in group order, whose
                    // radius covers it; later samples are skipped by the null check.
                    cell.setMaterial(null)
                    for (group in grid.materials) {
                        for (sample in group.samples()) {
                            if (cell.material() == null && cell.distanceTo(sample) < sample.radius()) {
                                cell.setMaterial(group.material())
                                fillCounter.element++
                                sample.cells().add(cell)
                                val color =
                                    if (useAltColor && cell.material() == grid.selectedMaterial.material()) -0xff01 else cell.material()!!
                                        .color
                                grid.drawCell(grid.scanImage, offsetX, offsetY, x, y, color)
                            }
                        }
                    }
                    // Progress is posted to the FX thread only every 100 cells to limit queued
                    // updates.
                    if (cellCounter.element % 100 == 0) {
                        Platform.runLater { updateMemoryText(grid, cellCounter) }
                    }
                } else {
                    // An unassigned cell is given the selected material for each covering sample,
                    // so it can be added to several samples and counted more than once.
                    for (sample in grid.selectedMaterial.samples()) {
                        if (cell.distanceTo(sample) < sample.radius()) {
                            cell.setMaterial(grid.selectedMaterial.material())
                            fillCounter.element++
                            sample.cells().add(cell)
                            val color =
                                if (useAltColor) -0xff01 else cell.material()!!.color
                            grid.drawCell(grid.scanImage, offsetX, offsetY, x, y, color)
                        }
                    }
                }
            }
        }
        // Samples left without cells are removed only after a full reassignment.
        if (autoClear && grid.fxMenuAutoClearSamples.isSelected) {
            for (group in grid.materials) group.samples()
                .removeIf { matches(EmptyCellCheck, it) }
            System.gc()
        }
        if (drawGrid || grid.fxCheckDrawGrid.isSelected) {
            grid.drawLines(grid.scanImage)
        }
        val logArgs = arrayOf<Any>("drawTime", System.currentTimeMillis() - startTime)
        // Label and control updates must run on the FX thread, after all drawing is done.
        Platform.runLater { updateProgress(grid, fillCounter, onDone) }
    }

    private fun updateMemoryText(grid: ScanTab, counter: Ref.IntRef) {
        (grid.fxFreeMemoryText as Labeled).text =
            (counter.element.toFloat() / grid.chartWidth / grid.chartHeight * 100.0).toInt().toString() + "%"
    }

    private fun matches(predicate: (Any?) -> Any?, value: Any?): Boolean = predicate(value) as Boolean

    private fun updateProgress(grid: ScanTab, counter: Ref.IntRef, onDone: (() -> Unit)?) {
        grid.commitDraw()
        val label: Labeled = grid.fxScanFileNameText
        val filled = counter.element
        val total = grid.chartWidth * grid.chartHeight
        // For 150 filled of 200 cells this shows "75.00".
        val percent = String.format("%.2f", counter.element.toFloat() / (grid.chartWidth * grid.chartHeight) * 100.0f)
        label.text = "$filled/$total $percent% (${grid.progressSuffix})"
        grid.refreshControls()
        if (onDone != null) {
            onDone.invoke()
            return
        }
    }

    /** Matches samples that no cell is assigned to. */
    private object EmptyCellCheck : (Any?) -> Boolean {

        fun isCellEmpty(sample: ScanTab.Glyph): Boolean = sample.cells().isEmpty()

        override fun invoke(o: Any?): Boolean = isCellEmpty(o as ScanTab.Glyph)
    }

}
