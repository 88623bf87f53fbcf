/*
 * Computes thread and bead usage for the active pattern and shows it as a sortable table, a text
 * report, and CSV, text and xlsx exports. recalculate reads the skein, fabric and extra-percent
 * controls into fields and walks every stitch collection of the pattern. It merges the stitches
 * into one ThreadCalculator per brand and color code, then puts the sorted list into the table,
 * whose cell value factories derive skein counts and lengths from those fields. Changes to the
 * table or the units trigger updateReport, which fills in the header template and adds the checked
 * columns as text. Preferences are read once in initialize and saved on each recalculation, and
 * the initialized flag stops listeners that fire during setup from computing anything.
 */
package paradise.controller

import java.io.FileOutputStream
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.net.URL
import java.text.DecimalFormat
import java.util.ResourceBundle
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.property.SimpleStringProperty
import javafx.beans.value.ChangeListener
import javafx.collections.ListChangeListener
import javafx.event.ActionEvent
import javafx.geometry.Pos
import javafx.scene.canvas.Canvas
import javafx.scene.canvas.GraphicsContext
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.CheckMenuItem
import javafx.scene.control.ChoiceBox
import javafx.scene.control.Label
import javafx.scene.control.RadioMenuItem
import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.input.Clipboard
import javafx.scene.input.ClipboardContent
import javafx.scene.input.MouseEvent
import javafx.scene.paint.Color
import javafx.scene.text.TextAlignment
import javafx.stage.FileChooser
import kotlin.math.max
import kotlin.math.roundToInt
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.HorizontalAlignment
import org.apache.poi.xssf.usermodel.XSSFColor
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.controlsfx.control.Notifications
import paradise.preview.PreviewRenderer
import paradise.security.ContrastChecker
import paradise.fabric.WeightedLabel
import paradise.model.BlendColor
import paradise.model.LengthUnits
import paradise.model.Material
import paradise.model.PaletteRegistry
import paradise.model.ThreadCalculator
import paradise.model.UsageUnit
import paradise.shapes.Stitch

/**
 * Controller for the usage view; the lateinit fields are injected controls and must not be touched
 * before initialize runs.
 */
class UsageController : BaseController() {
    lateinit var fxTableUsage: TableView<ThreadCalculator>
    lateinit var tblColIndex: TableColumn<ThreadCalculator, String>
    lateinit var tblColColor: TableColumn<ThreadCalculator, ThreadCalculator>
    lateinit var tblColBrand: TableColumn<ThreadCalculator, String>
    lateinit var tblColCode: TableColumn<ThreadCalculator, String>
    lateinit var tblColSkeinCount: TableColumn<ThreadCalculator, String>
    lateinit var tblColSkeinCountRoundUp: TableColumn<ThreadCalculator, String>
    lateinit var tblColSkeinLength: TableColumn<ThreadCalculator, String>
    lateinit var tblColBackstitchLength: TableColumn<ThreadCalculator, String>
    lateinit var tblColName: TableColumn<ThreadCalculator, String>
    lateinit var tblColStrands: TableColumn<ThreadCalculator, String>

    /**
     * Length of thread in one skein, computed by recalculate as threadsPerSkein times the skein
     * length text divided by 100; for example 6 * 795 / 100 = 47.7.
     */
    private var skeinMeters = 0.0
    /**
     * Lower bound for a row's skein length before unit scaling, taken from the minimum-length text
     * divided by 100, so "20" gives 0.2.
     */
    private var minSkeinRatio = 0.0
    private var threadsPerSkein = 0
    /**
     * Multipliers built from the percent combos, so 20 gives 1.2 and 50 gives 1.5; they are passed
     * to each calculator's accumulate.
     */
    private var stitchExtraFactor = 0.0
    private var backstitchExtraFactor = 0.0
    /**
     * Rows of the table in the same order as its items, one per distinct brand and
     * case-insensitive color code; the report and export loops index it and read each cell by the
     * same index.
     */
    private var usages: MutableList<ThreadCalculator> = ArrayList()
    /**
     * Fabric count in stitches per unit, starting at 14 until the first recalculate copies the
     * selected combo weight into it.
     */
    private var fabricCount = 14.0

    lateinit var fxComboFabricCount: ChoiceBox<WeightedLabel>
    lateinit var fxComboStitchExtra: ChoiceBox<Int>
    lateinit var fxComboBackstitchExtra: ChoiceBox<Int>
    lateinit var fxComboThreadsPerSkein: ChoiceBox<Int>
    lateinit var fxComboUsageUnits: ChoiceBox<UsageUnit>
    lateinit var fxEditSkeinLength: TextField
    lateinit var fxEdit10CrossUsage: TextField

    private var sortColumn: SortColumn = SortColumn.Color
    private var sortDirection: SortDirection = SortDirection.ASC

    /**
     * Patterns "0.##" and "0.#" drop trailing zeros, so 3.0 prints as "3" and 2.456 prints as
     * "2.46" with the first pattern.
     */
    private var lengthFormat: DecimalFormat = DecimalFormat("0.##")
    private var skeinFormat: DecimalFormat = DecimalFormat("0.##")
    private var canvasFormat: DecimalFormat = DecimalFormat("0.#")
    private var sizeFormat: DecimalFormat = DecimalFormat("0.#")

    lateinit var menuCsvUseQuotes: CheckMenuItem
    lateinit var menuCsvSemicolonSeparator: RadioMenuItem
    lateinit var menuCsvCommaSeparator: RadioMenuItem
    lateinit var fxEditReport: TextArea
    lateinit var menuShowColorCode: CheckMenuItem
    lateinit var fxEditHeader: TextArea
    lateinit var fxComboSizeUnits: ChoiceBox<UsageUnit>
    lateinit var fxPatternSizeUnits: Label
    lateinit var fxEditSkeinMinLength: TextField

    private var fabricCounts: MutableList<WeightedLabel> = ArrayList()
    /**
     * Stays false until every combo is filled and the preferences are restored, so selection
     * listeners that fire during setup return early from recalculate and updateReport.
     */
    private var initialized = false

    /**
     * The fill calls must come before restorePreferences, because restoring selects items that
     * only exist once the combos are filled.
     */
    override fun initialize(location: URL, resources: ResourceBundle) {
        super.initialize(location, resources)
        fillUsageUnits()
        fillSizeUnits()
        fillFabricCounts()
        fillStitchExtras()
        fillThreadsPerSkein()

        bindTableListeners()
        restorePreferences()

        initialized = true
    }

    private fun restorePreferences() {
        // first throws NoSuchElementException when no listed count has exactly this weight, so a
        // stored value must equal one of the weights added in fillFabricCounts.
        val canvasCount = readPref(PREF_CANVAS_COUNT, 14.0)
        fxComboFabricCount.selectionModel.select(
            fabricCounts.first { count ->
                count.weight == canvasCount
            })
        // Cast to Int? so the item overload of select() is used, not the index one
        fxComboStitchExtra.selectionModel.select(readPref(PREF_STITCH_EXTRA, 20) as Int?)
        fxComboBackstitchExtra.selectionModel.select(readPref(PREF_BACKSTITCH_EXTRA, 50) as Int?)
        fxEditSkeinLength.text = readPref(PREF_SKEIN_LENGTH, "795")
        fxEditSkeinMinLength.text = readPref(PREF_SKEIN_MIN_LENGTH, "20")
        // This reads an index, which pairs with the selectedIndex saved in recalculate, so the
        // order the units are added in decides which unit a stored number means.
        fxComboUsageUnits.selectionModel.select(readPref(PREF_USAGE_UNITS, 0))
        fxComboSizeUnits.selectionModel.select(readPref(PREF_SIZE_UNITS, 0))
        // This text is saved and restored as a preference alongside the others.
        fxEdit10CrossUsage.text = readPref(PREF_10_STITCH_USAGE, "10.16")
        menuCsvUseQuotes.isSelected = readPref(PREF_CSV_USE_QUOTES, true)
        menuCsvCommaSeparator.isSelected = readPref(PREF_CSV_COMMA_SEPARATOR, false)
        menuShowColorCode.isSelected = readPref(PREF_SHOW_COLOR_CODE, false)
        // The listener is attached only after the stored value is applied, so restoring the value
        // does not save it again; later toggles save it and redraw the swatches.
        menuShowColorCode.selectedProperty().addListener(ChangeListener { _, _, newValue ->
            savePref(PREF_SHOW_COLOR_CODE, newValue)
            fxTableUsage.refresh()
        })
        // Whatever header text the view loads with becomes the fallback when no template has been
        // stored yet.
        val defaultTemplate = fxEditHeader.text
        fxEditHeader.text = readPref(PREF_HEADER_TEMPLATE, defaultTemplate)
    }

    private fun bindTableListeners() {
        // Column order and visibility decide the report layout, so adding, removing or moving a
        // column rebuilds the report.
        fxTableUsage.columns.addListener(ListChangeListener {
            updateReport()
        })
        fxTableUsage.items.addListener(ListChangeListener {
            updateReport()
        })
        // The number is the row's position plus one, found by a linear indexOf; the rows are
        // distinct because findUsage merges duplicates, so each gets its own number.
        tblColIndex.setCellValueFactory { features ->
            SimpleStringProperty((features.tableView.items.indexOf(features.value) + 1).toString())
        }

        // The whole calculator is the cell value, so UsageCell can draw its color, bead state and
        // code; exports tell these cells apart because the value is not a String.
        tblColColor.setCellValueFactory { features -> SimpleObjectProperty(features.value!!) }
        tblColColor.setCellFactory { _ -> UsageCell() }

        // Underscores in the palette name become spaces; for example "A_B" shows as "A B".
        tblColBrand.setCellValueFactory { features ->
            SimpleStringProperty(
                PaletteRegistry.nameOf(features.value.blockInfo.brandCode, false).replace("_", " "))
        }

        tblColCode.setCellValueFactory { features ->
            SimpleStringProperty(features.value.blockInfo.colorCode)
        }
        // Bead rows show the bead count instead of a skein figure. For thread, 0.5 is added before
        // rounding, so 1.2 skeins becomes 1.7 and rounds to 2, and 0.3 becomes 0.8 and rounds to
        // 1.
        tblColSkeinCountRoundUp.setCellValueFactory { features ->
            SimpleStringProperty(
                if (features.value.totalBeadCount() > 0) features.value.totalBeadCount().toString() else
                    (skeinsFor(features.value) + 0.5).roundToInt().toString())
        }
        // Shows the fractional skein count from skeinsFor, formatted to at most two decimals.
        tblColSkeinCount.setCellValueFactory { features ->
            SimpleStringProperty(
                if (features.value.totalBeadCount() > 0)
                    features.value.totalBeadCount().toString()
                else
                    skeinFormat.format(skeinsFor(features.value)))
        }
        // Length per thread is the total length divided by threadsPerSkein, raised to at least
        // minSkeinRatio and scaled by the unit multiplier. For example, a total of 300 with 6
        // threads gives 50, which beats 0.2 and is then multiplied; a positive thread count also
        // keeps the result at 0.01 or more.
        tblColSkeinLength.setCellValueFactory { features ->
            SimpleStringProperty(
                if (features.value.totalBeadCount() > 0)
                    features.value.totalBeadCount().toString()
                else
                    lengthFormat.format(
                        (max(minSkeinRatio, (features.value.computeTotalLength()) / threadsPerSkein) *
                                unit.multiplier).let { length -> if (threadsPerSkein > 0.0f) max(0.01, length) else length }))
        }

        // Blank for beads and for rows whose total weight is zero; otherwise the weight is scaled
        // by the usage unit and the unit's label is appended.
        tblColBackstitchLength.setCellValueFactory { features ->
            SimpleStringProperty(
                if (features.value.totalBeadCount() <= 0 && features.value.computeTotalWeight() != 0.0)
                    (lengthFormat.format(features.value.computeTotalWeight() * unit.multiplier) +
                            " " + unit.unit) else "")
        }

        tblColName.setCellValueFactory { features ->
            SimpleStringProperty(
                features.value.blockInfo.colorName)
        }

        // Lists which of the twelve strand counters are in use.
        tblColStrands.setCellValueFactory { features ->
            SimpleStringProperty(describeColorSlots(features.value))
        }

        // A column whose header graphic is a CheckBox can be toggled in or out of the reports, so
        // each toggle rebuilds the text.
        fxTableUsage.columns.forEach { column ->
            if (column.graphic is CheckBox) {
                (column.graphic as CheckBox).selectedProperty().addListener(ChangeListener { _, _, _ ->
                    updateReport()
                })
            }
        }
    }

    /**
     * Reads the combo on each access, so every length shown or exported uses whatever usage unit
     * is selected at that moment.
     */
    private val unit: UsageUnit
        get() = fxComboUsageUnits.value

    /**
     * Gives "beads" for bead rows; otherwise it gives the 1-based numbers of the non-null counters
     * among slots 0 to 11, joined by commas, so counters at slots 1 and 3 give "2, 4". With no
     * counters set the result is empty.
     */
    private fun describeColorSlots(usage: ThreadCalculator): String {
        if (usage.totalBeadCount() > 0) {
            return "beads"
        }
        val label = StringBuilder()
        for (slot in 0..11) {
            if (usage.counters[slot] != null) {
                if (label.isNotEmpty()) {
                    label.append(", ")
                }
                label.append(slot + 1)
            }
        }
        return label.toString()
    }

    private fun fillThreadsPerSkein() {
        for (i in 1..8) {
            fxComboThreadsPerSkein.items.add(i)
        }
        // The cast to Int? picks the item overload of select, so the value 6 is chosen rather than
        // the item at index 6.
        fxComboThreadsPerSkein.selectionModel.select(6 as Int?)
    }

    private fun fillStitchExtras() {
        fxComboStitchExtra.items.add(0)
        fxComboStitchExtra.items.add(5)
        fxComboStitchExtra.items.add(10)
        fxComboStitchExtra.items.add(15)
        fxComboStitchExtra.items.add(20)
        fxComboStitchExtra.items.add(25)
        fxComboStitchExtra.items.add(30)
        fxComboStitchExtra.items.add(40)
        fxComboStitchExtra.items.add(50)
        fxComboStitchExtra.items.add(75)
        fxComboStitchExtra.items.add(100)
        fxComboStitchExtra.items.add(125)
        fxComboStitchExtra.items.add(150)
        fxComboStitchExtra.items.add(175)
        fxComboStitchExtra.items.add(200)
        // A new extra percentage changes every stitch total, so it reruns the full calculation.
        fxComboStitchExtra.selectionModel.selectedItemProperty().addListener(ChangeListener { _, _, _ ->
            recalculate()
        })

        fxComboBackstitchExtra.items.add(0)
        fxComboBackstitchExtra.items.add(5)
        fxComboBackstitchExtra.items.add(25)
        fxComboBackstitchExtra.items.add(50)
        fxComboBackstitchExtra.items.add(75)
        fxComboBackstitchExtra.items.add(100)
        fxComboBackstitchExtra.items.add(125)
        fxComboBackstitchExtra.items.add(150)
        fxComboBackstitchExtra.items.add(175)
        fxComboBackstitchExtra.items.add(200)
        fxComboBackstitchExtra.items.add(225)
        fxComboBackstitchExtra.items.add(250)
        fxComboBackstitchExtra.items.add(275)
        fxComboBackstitchExtra.items.add(300)
        fxComboBackstitchExtra.selectionModel.selectedItemProperty().addListener(ChangeListener { _, _, _ ->
            recalculate()
        })

        // The same converter object serves both percent combos.
        fxComboStitchExtra.converter = PercentConverter()
        fxComboBackstitchExtra.converter = fxComboStitchExtra.converter
    }

    /**
     * Each label pairs with its count as the weight; restorePreferences looks up the saved count
     * by that weight, and recalculate copies it into fabricCount.
     */
    private fun fillFabricCounts() {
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
        // A new fabric count changes every stitch length, so the usage is recalculated.
        fxComboFabricCount.selectionModel.selectedItemProperty().addListener(ChangeListener { _, _, _ ->
            recalculate()
        })
    }

    /**
     * The size units only affect the displayed pattern size, so a change rebuilds the report but
     * not the usage.
     */
    private fun fillSizeUnits() {
        fxComboSizeUnits.items.add(LengthUnits.centimeter)
        fxComboSizeUnits.items.add(LengthUnits.meter)
        fxComboSizeUnits.items.add(LengthUnits.inch)
        fxComboSizeUnits.selectionModel.select(0)
        fxComboSizeUnits.converter = ItemNameConverter()
        fxComboSizeUnits.selectionModel.selectedItemProperty().addListener(ChangeListener { _, _, _ ->
            updateReport()
        })
    }

    /**
     * Usage units scale lengths inside the cell value factories, so the table must refresh its
     * cells before the report text is rebuilt from them.
     */
    private fun fillUsageUnits() {
        fxComboUsageUnits.items.add(LengthUnits.centimeter)
        fxComboUsageUnits.items.add(LengthUnits.meter)
        fxComboUsageUnits.items.add(LengthUnits.yard)
        fxComboUsageUnits.selectionModel.select(0)
        fxComboUsageUnits.converter = ItemLabelConverter()
        fxComboUsageUnits.selectionModel.selectedItemProperty().addListener(ChangeListener { _, _, _ ->
            fxTableUsage.refresh()
            updateReport()
        })
    }

    /**
     * Rebuilds usages from scratch: it reads the controls into fields, saves them as preferences,
     * counts every stitch collection, accumulates totals, sorts, and then replaces the table
     * items. The fields must be set before any cell value factory runs, since the factories read
     * them.
     */
    private fun recalculate() {
        if (!initialized) {
            return
        }

        usages = ArrayList()
        val pattern = mainController.activePattern
        threadsPerSkein = fxComboThreadsPerSkein.value
        skeinMeters = (threadsPerSkein * fxEditSkeinLength.text.toDouble() / 100.0)
        stitchExtraFactor = 1.0 + fxComboStitchExtra.value / 100.0
        backstitchExtraFactor = 1.0 + fxComboBackstitchExtra.value / 100.0
        fabricCount = fxComboFabricCount.value.weight
        minSkeinRatio = fxEditSkeinMinLength.text.toDouble() / 100.0

        savePref(PREF_CANVAS_COUNT, fabricCount)
        savePref(PREF_STITCH_EXTRA, fxComboStitchExtra.value)
        savePref(PREF_BACKSTITCH_EXTRA, fxComboBackstitchExtra.value)
        savePref(PREF_SKEIN_LENGTH, fxEditSkeinLength.text)
        savePref(PREF_SKEIN_MIN_LENGTH, fxEditSkeinMinLength.text)
        savePref(PREF_USAGE_UNITS, fxComboUsageUnits.selectionModel.selectedIndex)
        savePref(PREF_SIZE_UNITS, fxComboSizeUnits.selectionModel.selectedIndex)
        savePref(PREF_10_STITCH_USAGE, fxEdit10CrossUsage.text)
        savePref(PREF_HEADER_TEMPLATE, fxEditHeader.text)

        // Every stitch collection goes through addElementUsage, so any stitch kind with a shared
        // material lands in the same row.
        for (full in pattern.fullStitches) {
            addElementUsage(full)
        }
        for (back in pattern.backStitches) {
            addElementUsage(back)
        }
        for (bead in pattern.beads) {
            addElementUsage(bead)
        }
        for (knot in pattern.frenchKnots) {
            addElementUsage(knot)
        }
        for (specialty in pattern.specialtyStitches) {
            addElementUsage(specialty)
        }

        // Totals are computed only after every stitch is counted, with the current fabric count
        // and extra factors.
        for (usage in usages) {
            usage.accumulate(fabricCount, stitchExtraFactor, backstitchExtraFactor)
        }

        sortUsages(usages)
        // Clearing the items and then adding the rows each fire the items listener, so the report
        // is rebuilt twice; by the second rebuild the table holds the new rows.
        fxTableUsage.items.clear()
        fxTableUsage.items.addAll(usages)
    }

    /**
     * Builds the plain-text report: the header template line, the checked column titles each
     * followed by ", ", then one line per row where each String cell value is followed by a space.
     */
    private fun updateReport() {
        if (!initialized) {
            return
        }
        fxPatternSizeUnits.text = formatPatternSize()

        val columns: MutableList<TableColumn<*, *>> = ArrayList()
        for (column in fxTableUsage.columns) {
            // Only columns with a graphic are considered, and that graphic is cast to CheckBox;
            // unchecked columns and columns without a graphic are left out.
            if (column.graphic != null && (column.graphic as CheckBox).isSelected) {
                columns.add(column)
            }
        }

        val report = StringBuilder()

        report.append(buildHeaderText()).append("\n")

        for (column in columns) {
            report.append(column.text.replace("\n", " ")).append(", ")
        }

        report.append("\n")

        for (row in usages.indices) {
            for (column in columns) {
                // getCellData(row) reads the table's row at that index, which lines up with usages
                // because recalculate puts the same list into the table in the same order. Swatch
                // cells hold a calculator, not a String, so they add nothing to the text.
                if (column.getCellData(row) != null) {
                    if (column.getCellData(row) is String) {
                        report.append((column.getCellData(row) as String)).append(" ")
                    }
                }
            }

            report.append("\n")
        }

        fxEditReport.text = report.toString()
    }

    /**
     * A blended material adds the stitch once to each blend color's row with that blend's strand
     * count; a plain material adds it to its own row with the strand count for the stitch kind.
     */
    private fun addElementUsage(stitch: Stitch) {
        if (stitch.part.hasBlends()) {
            for (blended in stitch.part.blends) {
                findUsage(blended).countStitch(stitch, blended.strand, false)
            }
        } else {
            findUsage(stitch.part).countStitch(stitch, stitch.part.strands.countFor(stitch.kind), false)
        }
    }

    /**
     * Finds the row with the same brand code and a color code equal ignoring case, or creates and
     * appends one. Matching is linear over the rows, so "B5200" and "b5200" of one brand share a
     * row.
     */
    private fun findUsage(material: Material): ThreadCalculator {
        for (k in usages) {
            if (k.blockInfo.brandCode == material.brandCode
                && k.blockInfo.colorCode.equals(material.colorCode, ignoreCase = true)) {
                return k
            }
        }

        return ThreadCalculator(material).also { usages.add(it) }
    }

    /**
     * Uses the same matching rule as the Material overload, so a blend component and a solid color
     * with the same brand and code add to one row.
     */
    private fun findUsage(blend: BlendColor): ThreadCalculator {
        for (k in usages) {
            if (k.blockInfo.brandCode == blend.brandCode
                && k.blockInfo.colorCode.equals(blend.colorCode, ignoreCase = true)) {
                return k
            }
        }

        return ThreadCalculator(blend).also { usages.add(it) }
    }

    /**
     * Picking the current column again flips the direction; picking a new column keeps the current
     * direction. The usages list is then re-sorted in place.
     */
    fun setSortCell(sortCellId: SortColumn) {
        if (sortColumn === sortCellId) {
            sortDirection = if (sortDirection === SortDirection.ASC) SortDirection.DESC else SortDirection.ASC
        }

        sortColumn = sortCellId
        sortUsages(usages)
    }

    private fun sortUsages(list: MutableList<ThreadCalculator>) {
        list.sortWith { o1, o2 -> compareUsages(o1, o2) }
    }

    /**
     * Divides the total length by skeinMeters and then by 100. For example, a total of 954 with
     * skeinMeters 47.7 gives 20, then 0.2 skeins; with a positive skeinMeters the result is at
     * least 0.01.
     */
    private fun skeinsFor(usage: ThreadCalculator): Double {
        return ((usage.computeTotalLength() / skeinMeters) / 100.0)
            .let { value -> if (skeinMeters > 0.0) max(0.01, value) else value }
    }

    /**
     * Descending order is done by swapping the operands, so each branch only has to compare in
     * ascending order.
     */
    private fun compareUsages(first: ThreadCalculator, second: ThreadCalculator): Int {
        val left = if (sortDirection === SortDirection.ASC) first else second
        val right = if (sortDirection === SortDirection.ASC) second else first

        when (sortColumn) {
            // Sorts by brand code, then by color code length, then by the codes ignoring case, so
            // "310" comes before "3865" and numeric codes of different lengths keep numeric order.
            SortColumn.Color, SortColumn.ID -> {
                val byBrand = left.blockInfo.brandCode.compareTo(right.blockInfo.brandCode)
                if (byBrand == 0) {
                    val code1 = left.blockInfo.colorCode
                    val code2 = right.blockInfo.colorCode
                    if (code1.length > code2.length) {
                        return 1
                    }
                    return if (code1.length < code2.length) {
                        -1
                    } else code1.compareTo(
                        code2, ignoreCase = true)
                }

                return byBrand
            }
            // Both skein columns derive from the total length, so sorting by that length matches
            // both displayed orders.
            SortColumn.SkeinsCount, SortColumn.SkeinLength -> return left.computeTotalLength().compareTo(right.computeTotalLength())
            SortColumn.Length -> return left.totalStitchCount().compareTo(right.totalStitchCount())
            SortColumn.BackStitch -> return left.computeTotalWeight().compareTo(right.computeTotalWeight())
            // Any other column returns 0, and because sortWith is stable such rows keep their
            // current relative order.
            SortColumn.Info -> return left.blockInfo.colorName.compareTo(right.blockInfo.colorName, ignoreCase = true)
            else -> {}
        }

        return 0
    }

    /**
     * The arguments are the writer, the separator, the quote character, the escape character and
     * the line end. Escaping uses a doubled quote, and each record ends with a bare newline.
     */
    fun getCSVReport(useQuotes: Boolean, separator: Char): String {
        val outputString = StringWriter()
        // A zero quote character writes the values unquoted
        val writer = com.opencsv.CSVWriter(
            outputString, separator, if (useQuotes) '"' else 0.toChar(), '"', "\n")

        val columns: MutableList<TableColumn<*, *>> = ArrayList()
        for (column in fxTableUsage.columns) {
            // Picks the same checked columns as the text report, so both outputs have the same
            // columns in the same order.
            if (column.graphic != null && (column.graphic as CheckBox).isSelected) {
                columns.add(column)
            }
        }

        writer.writeNext(
            columns.map { it.text.replace("\n", " ") }
                .toTypedArray())

        // Rows are read by index into usages, the same as in the text report. Cells that are not
        // strings, such as the color swatch, stay empty so each value keeps its title's column.
        writer.writeAll(usages.indices.map { i ->
            columns.map { column -> column.getCellData(i) as? String ?: "" }
                .toTypedArray()
        })

        try {
            // Closing flushes the CSV writer's buffered output into the StringWriter, so it has to
            // happen before the string is read.
            writer.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return outputString.toString()
    }

    /**
     * Fills the header template. Solid blocks are counted once per color code and blended blocks
     * once per color value; the backstitch total is summed over the table rows, so it reflects the
     * last recalculation.
     */
    private fun buildHeaderText(): String {
        val pattern = mainController.activePattern
        val blocks = pattern.blocks

        val distinctSolidMaterials: MutableSet<String> = HashSet()
        val solidBlocks: MutableList<Material> = ArrayList()
        for (block in blocks) {
            // Distinctness here uses the color code alone, so equal codes from two brands count as
            // one solid color.
            if (!block.hasBlends() && distinctSolidMaterials.add(block.colorCode)) {
                solidBlocks.add(block)
            }
        }
        val numberOfSolidBlocks = solidBlocks.size

        val distinctBlends: MutableSet<Any?> = HashSet()
        val blendBlocks: MutableList<Material> = ArrayList()
        for (block in blocks) {
            if (block.hasBlends() && distinctBlends.add(block.color)) {
                blendBlocks.add(block)
            }
        }
        val numberOfBlendBlocks = blendBlocks.size

        var totalBackstitchWeight = 0.0
        for (usage in fxTableUsage.items) {
            totalBackstitchWeight += usage.computeTotalWeight()
        }

        // Each placeholder is swapped with a plain String.replace, so every occurrence is replaced
        // and any token not listed stays as typed.
        var result = fxEditHeader.text
        result = result.replace("%patten_name%", pattern.info.patternName)
        result = result.replace("%canvas_count%", canvasFormat.format(fabricCount))

        // The size in stitches, as in 100x80.
        result = result.replace("%pattern_size_cross%", pattern.width.toString() + "x" + pattern.height)
        result = result.replace("%pattern_size_units%", formatPatternSize())

        result = result.replace("%solid_count%", numberOfSolidBlocks.toString())
        result = result.replace("%blend_count%", numberOfBlendBlocks.toString())
        result = result.replace("%palette_size%", (numberOfSolidBlocks + numberOfBlendBlocks).toString())
        result = result.replace("%usage_count%", fxTableUsage.items.size.toString())
        result = result.replace("%usage_units%", fxComboUsageUnits.value.name)
        result = result.replace("%stitch_extra%", fxComboStitchExtra.value.toString() + "%")
        result = result.replace("%backstitch_extra%", fxComboBackstitchExtra.value.toString() + "%")
        result = result.replace("%all_stitch_count%", pattern.history.allStitchCount().toString())
        result = result.replace("%full_stitch_count%", pattern.history.stitches.toString())
        result = result.replace("%half_stitch_count%", pattern.history.halfStitches.toString())
        result = result.replace("%petite_stitch_count%", pattern.history.petiteStitches.toString())
        result = result.replace("%quarter_stitch_count%", pattern.history.quarterStitches.toString())
        result = result.replace("%french_knots_count%", pattern.history.frenchKnots.toString())
        result = result.replace("%split_stitch_count%", pattern.history.splitStitches.toString())
        result = result.replace("%diagonal_stitch_count%", pattern.history.diagonalStitches.toString())
        result = result.replace("%beads_count%", pattern.history.beads.toString())
        // Uses the same unit scaling and label as the backstitch column, so the header total
        // matches the sum of the rows.
        result = result.replace("%back_stitch_length%",
            (lengthFormat.format(totalBackstitchWeight * unit.multiplier)) + " " + unit.unit)
        result = result.replace("%back_stitch_count%", pattern.history.backStitchCount().toString())

        return result
    }

    /**
     * Each stitch count is divided by the fabric count and scaled by 2.54, then by the unit's
     * multiplier. For example, 140 stitches on 14ct gives 10 * 2.54 = 25.4, before the multiplier.
     */
    private fun formatPatternSize(): String {
        // The size uses the fabricCount field, so before the first recalculate it is measured at
        // 14 count.
        val units = fxComboSizeUnits.selectionModel.selectedItem
        val width = sizeFormat.format(mainController.activePattern.width / fabricCount * 2.54 * units.multiplier)
        val height = sizeFormat.format(mainController.activePattern.height / fabricCount * 2.54 * units.multiplier)
        return width + "x" + height + " " + units.unit
    }

    fun onUsageClicked(mouseEvent: MouseEvent) {}

    fun onBtnCalcClick(actionEvent: ActionEvent) {
        recalculate()
    }

    fun btnCopyTextClick(actionEvent: ActionEvent) {
        copyToClipboard(fxEditReport.text)
    }

    /**
     * Replaces the system clipboard content with the text as a plain string, then shows a
     * notification at the top right of this window.
     */
    private fun copyToClipboard(text: String) {
        val cb = Clipboard.getSystemClipboard()
        val content = ClipboardContent()
        content.putString(text)
        cb.setContent(content)
        Notifications.create().owner(stage).position(Pos.TOP_RIGHT).text("Copied")
            .title("Usage report").showInformation()
    }

    /**
     * The CSV settings are saved and the text built before the dialog opens; cancelling the dialog
     * returns null and writes nothing.
     */
    fun btnExportCSVClick(actionEvent: ActionEvent) {
        savePref(PREF_CSV_USE_QUOTES, menuCsvUseQuotes.isSelected)
        savePref(PREF_CSV_COMMA_SEPARATOR, menuCsvCommaSeparator.isSelected)

        val csv = getCSVReport(
            menuCsvUseQuotes.isSelected,
            (if (menuCsvCommaSeparator.isSelected) ',' else ';'))

        val fileChooser = FileChooser()
        // The dialog title comes from the resource bundle, so the key "export_title" must be
        // present there.
        fileChooser.title = resources.getString("export_title")
        val extFilter = FileChooser.ExtensionFilter(
            "Comma separated values file (*.csv)",
            "*.csv")
        fileChooser.extensionFilters.add(extFilter)
        val file = fileChooser.showSaveDialog(stage)

        if (file != null) {
            // PrintWriter on a File overwrites it, and println adds a line separator after the
            // content.
            PrintWriter(file).use { pw -> pw.println(csv) }
        }
    }

    /**
     * Writes the report as shown in the text area, including any edits made there, rather than
     * building it again.
     */
    fun btnExportTXTClick(actionEvent: ActionEvent) {
        val txt = fxEditReport.text

        val fileChooser = FileChooser()
        fileChooser.title = resources.getString("export_title")
        val extFilter = FileChooser.ExtensionFilter("Text file (*.txt)", "*.txt")
        fileChooser.extensionFilters.add(extFilter)
        val file = fileChooser.showSaveDialog(stage)

        if (file != null) {
            PrintWriter(file).use { pw -> pw.println(txt) }
        }
    }

    fun btnExportXLSClick(actionEvent: ActionEvent) {
        val fileChooser = FileChooser()
        fileChooser.title = resources.getString("export_title")
        val extFilter = FileChooser.ExtensionFilter(
            "Excel xlsx file (*.xlsx)",
            "*.xlsx")
        fileChooser.extensionFilters.add(extFilter)
        val file = fileChooser.showSaveDialog(stage)

        file?.let {
            exportXlsx(it.path)
        }
    }

    /**
     * The layout is the header lines from row 0, one blank row, the column titles, then the data.
     * With three header lines the rows are 0 to 2, row 3 stays blank, the titles go in row 4 and
     * data starts at row 5.
     */
    private fun exportXlsx(path: String) {
        val workbook = XSSFWorkbook()
        val sheet = workbook.createSheet("Usage report")
        val blackFont = workbook.createFont()
        // The two fonts are created once and shared by every swatch style, giving white or black
        // text on the fill.
        blackFont.setColor(XSSFColor(byteArrayOf(0, 0, 0)))
        val whiteFont = workbook.createFont()
        whiteFont.setColor(XSSFColor(byteArrayOf(0xff.toByte(), 0xff.toByte(), 0xff.toByte())))

        val headerText = buildHeaderText()
        val headerRows = headerText.split("\n")

        var r = 0
        for (rowText in headerRows) {
            sheet.createRow(r).createCell(0).setCellValue(rowText)
            r++
        }

        val tableHeader = sheet.createRow(headerRows.size + 1)
        val columns: MutableList<TableColumn<*, *>> = ArrayList()
        for (column in fxTableUsage.columns) {
            if (column.graphic != null && (column.graphic as CheckBox).isSelected) {
                columns.add(column)
            }
        }

        for (c in columns.indices) {
            tableHeader.createCell(c).setCellValue(columns[c].text.replace("\n", " "))
        }

        // Data row i reads table row i, just as the text and CSV reports do.
        for (i in usages.indices) {
            val row = sheet.createRow(i + headerRows.size + 2)
            for (c in columns.indices) {
                if (columns[c].getCellData(i) == null) {
                    continue
                }

                if (columns[c].getCellData(i) is String) {
                    val cell = row.createCell(c)
                    cell.setCellValue(columns[c].getCellData(i) as String)
                }

                // The calculator value comes from the swatch column; its cell gets a solid fill in
                // the row's color, and the color code is added only when the show-code option is
                // on.
                if (columns[c].getCellData(i) is ThreadCalculator) {
                    val value = columns[c].getCellData(i) as ThreadCalculator
                    val color = value.blockInfo.color
                    // The color is an int holding RGB in its low 24 bits, so 0xFF336699 splits
                    // into 0x33, 0x66 and 0x99; the top byte is ignored.
                    val red = (color shr 16 and 0xff).toByte()
                    val green = (color shr 8 and 0xff).toByte()
                    val blue = (color and 0xff).toByte()
                    val cell = row.createCell(c)
                    // A new style is created for each swatch, because each fill color needs a
                    // style of its own.
                    val style = workbook.createCellStyle()

                    style.setFillForegroundColor(XSSFColor(byteArrayOf(red, green, blue)))
                    style.fillPattern = FillPatternType.SOLID_FOREGROUND

                    if (menuShowColorCode.isSelected) {
                        style.alignment = HorizontalAlignment.CENTER
                        style.setFont(if (ContrastChecker.isDarkColor(color)) whiteFont else blackFont)
                        cell.setCellValue(value.blockInfo.colorCode)
                    }

                    cell.setCellStyle(style)
                }
            }
        }

        try {
            // FileOutputStream replaces an existing file at the path; an IOException is only
            // printed.
            val out = FileOutputStream(path)
            workbook.write(out)
            workbook.close()
            out.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Replaces the header's selected text with the clicked button's accessibleText, which is
     * expected to hold a placeholder. The caret then returns to the old selection start, which is
     * in front of the inserted text; for example, with 5..8 selected the caret ends at 5.
     */
    fun btnTemplateClick(actionEvent: ActionEvent) {
        val oldSelStart = fxEditHeader.selection.start
        fxEditHeader.text = fxEditHeader.text.replaceRange(
            fxEditHeader.selection.start,
            fxEditHeader.selection.end,
            ((actionEvent.target as Button).accessibleText)).toString()
        fxEditHeader.requestFocus()
        fxEditHeader.positionCaret(oldSelStart)
    }

    /**
     * Draws a row's color swatch on a 50x25 canvas that is created on the first update and reused
     * for later items.
     */
    inner class UsageCell : TableCell<ThreadCalculator, ThreadCalculator>() {
        private var canvas: Canvas? = null
        private lateinit var graphicsContext: GraphicsContext

        override fun updateItem(item: ThreadCalculator?, empty: Boolean) {
            super.updateItem(item, empty)

            if (canvas == null) {
                canvas = Canvas(50.0, 25.0)
                graphicsContext = canvas!!.graphicsContext2D
                graphicsContext.textAlign = TextAlignment.CENTER
            }

            // Each branch fills the whole canvas first, so nothing is left over from the item this
            // cell showed before.
            if (item != null) {
                if (item.totalBeadCount() > 0) {
                    // Beads are drawn as a centered circle on black
                    graphicsContext.fill = Color.BLACK
                    graphicsContext.fillRect(0.0, 0.0, 50.0, 25.0)
                    graphicsContext.fill = PreviewRenderer.colorFromArgb(item.blockInfo.color)
                    // A 25-wide circle starts at x 12.5, which centers it in the 50-wide canvas.
                    graphicsContext.fillOval(
                        50.0 / 2.0 - 25.0 / 2.0, 0.0, 25.0, 25.0)
                } else {
                    graphicsContext.fill =
                        PreviewRenderer.colorFromArgb(item.blockInfo.color)

                    graphicsContext.fillRect(0.0, 0.0, 50.0, 25.0)
                    if (menuShowColorCode.isSelected) {
                        graphicsContext.fill =
                            if (ContrastChecker.isDarkColor(item.blockInfo.color)) Color.WHITE else Color.BLACK
                        // The text is centered at x 25, and its baseline sits at half of 25 plus
                        // the cell font size, so a 12-point font draws it at y 18.5. Dark colors
                        // get white text and light colors get black.
                        graphicsContext.fillText(item.blockInfo.colorCode, 50.0 / 2.0, (25.0 + font.size) / 2.0)
                    }
                }

                graphic = canvas
            } else {
                // Empty rows and null items clear the graphic, so a reused cell shows no old
                // swatch.
                graphic = null
            }
        }
    }

    /**
     * Preference keys; each key's text equals its constant name, and readPref and savePref must be
     * given the same key for a setting to persist.
     */
    companion object {
        const val PREF_CANVAS_COUNT = "PREF_CANVAS_COUNT"
        const val PREF_STITCH_EXTRA = "PREF_STITCH_EXTRA"
        const val PREF_BACKSTITCH_EXTRA = "PREF_BACKSTITCH_EXTRA"
        const val PREF_SKEIN_LENGTH = "PREF_SKEIN_LENGTH"
        const val PREF_SKEIN_MIN_LENGTH = "PREF_SKEIN_MIN_LENGTH"
        const val PREF_USAGE_UNITS = "PREF_USAGE_UNITS"
        const val PREF_SIZE_UNITS = "PREF_SIZE_UNITS"
        const val PREF_10_STITCH_USAGE = "PREF_10_STITCH_USAGE"
        const val PREF_CSV_USE_QUOTES = "PREF_CSV_USE_QUOTES"
        const val PREF_CSV_COMMA_SEPARATOR = "PREF_CSV_COMMA_SEPARATOR"
        const val PREF_SHOW_COLOR_CODE = "PREF_SHOW_COLOR_CODE"
        const val PREF_HEADER_TEMPLATE = "PREF_HEADER_TEMPLATE"
    }
}
