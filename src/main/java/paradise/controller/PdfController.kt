/*
 * Loads a PDF cross-stitch chart and shows page thumbnails, a zoomable preview and hit-testing on
 * that preview, then converts the chosen page ranges into the active pattern. Opening a file runs
 * loadDocument on a worker thread, which opens the document, detects design settings, builds the
 * GridExtractor and posts thumbnails to the FX thread. Selecting a thumbnail calls renderPage,
 * which both draws the preview and extracts the table that later clicks are matched against.
 * processPdf validates the form fields, saves them as preferences and hands a PdfConverter to a
 * second worker, whose result replaces the active pattern. pdfDocument, patternMapper and settings
 * are shared by both threads, and renderPage needs loadDocument to have set the mapper first.
 */
package paradise.controller

import com.garrorel.crossstitch.DebugMode
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.util.Arrays
import java.util.Comparator
import java.util.Formatter
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.embed.swing.SwingFXUtils
import javafx.event.ActionEvent
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.CheckBox
import javafx.scene.control.CheckMenuItem
import javafx.scene.control.ChoiceBox
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.ProgressBar
import javafx.scene.control.Slider
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.input.MouseEvent
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.CornerRadii
import javafx.scene.paint.Color
import javafx.stage.Popup
import javafx.util.Callback
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.text.TextPosition
import org.controlsfx.control.Notifications
import paradise.security.ContrastChecker
import paradise.dialog.DialogFactory
import paradise.dither.PixelBuffer
import paradise.model.Material
import paradise.model.PaletteRegistry
import paradise.pdf.PdfCell
import paradise.pdf.ConversionSettings
import paradise.pdf.GridExtractor
import paradise.pdf.PageTextExtractor
import paradise.pdf.PatternDetector
import paradise.pdf.ConversionResult
import paradise.pdf.PdfConverter
import paradise.pdf.PdfConverter.FontHelper.matchText
import paradise.pdf.PdfConverter.FontHelper.symbolCode
import paradise.pdf.PdfConverter.FontHelper.symbolLabel
import paradise.pdf.PdfConverter.FontHelper.symbolFontName
import paradise.pdf.PdfConverter.ProgressListener
import paradise.pdf.PdfEmbeddedFile
import paradise.pdf.TextLineExtractor.TextChunk
import paradise.preview.PreviewRenderer

class PdfController : BaseController() {
  /**
   * Preference keys under which the form values are stored by processPdf and restored by
   * initialize.
   */
  companion object {
    // Constants
    const val PREF_LAST_PDF_FILE = "PREF_LAST_PDF_FILE"
    const val PREF_PDF_START = "PREF_PDF_START"
    const val PREF_PDF_END = "PREF_PDF_END"
    const val PREF_PDF_PALETTE_START = "PREF_PDF_PALETTE_START"
    const val PREF_PDF_PALETTE_END = "PREF_PDF_PALETTE_END"
    const val PREF_PDF_PAGES_IN_ROW = "PREF_PDF_PAGES_IN_ROW"
    const val PREF_PDF_AUTO_PAGES = "PREF_PDF_AUTO_PAGES"
    const val PREF_PDF_OVERLAPS = "PREF_PDF_OVERLAPS"
    const val PREF_PDF_PALETTE = "PREF_PDF_PALETTE"
    const val PREF_PDF_BLENDS = "PREF_PDF_BLENDS"
    const val PREF_PDF_DEBUG = "PREF_PDF_DEBUG"
    const val PREF_PDF_IGNORE_PARENTHESES_DATA = "PREF_PDF_IGNORE_PARENTHESES_DATA"

    // Styles
    private val blueBackground = Background(
      BackgroundFill(
        Color.web("#3498db"),
        CornerRadii.EMPTY,
        Insets(1.0)
      )
    )
    private val greenBackground = Background(
      BackgroundFill(
        Color.web("#2ecc71"),
        CornerRadii.EMPTY,
        Insets(1.0)
      )
    )
    private val grayBackground = Background(
      BackgroundFill(
        Color.web("#444444"),
        CornerRadii.EMPTY,
        Insets(1.0)
      )
    )
    private val lightBackground = Background(
      BackgroundFill(
        Color.web("#DDDDDD"),
        CornerRadii.EMPTY,
        Insets(1.0)
      )
    )
  }

  // Elements
  lateinit var lvPages: ListView<PageThumbnail>
  lateinit var etStartPage: TextField
  lateinit var etEndPage: TextField
  lateinit var ivPagePreview: ImageView
  lateinit var etPaletteStart: TextField
  lateinit var etPaletteEnd: TextField
  lateinit var btnProcessPdf: Button
  lateinit var cbBlends: CheckBox
  lateinit var cbIgnoreWhite: CheckBox
  lateinit var etPdfPass: TextField
  lateinit var cbIgnoreParentheses: CheckBox
  lateinit var cbDmc032isKreinik: CheckBox
  lateinit var cbUseRects: CheckBox
  lateinit var fxCbDetectHalfStitches: CheckBox
  lateinit var cbPrevIsBlend: CheckBox
  lateinit var cbNextIsBlend: CheckBox
  lateinit var cbIgnoreSymbolColors: CheckBox
  lateinit var cbIgnore2CharDMC: CheckBox
  lateinit var cbUseWordSeparator: CheckBox
  lateinit var cbSortByCodes: CheckBox
  lateinit var comboPalette: ChoiceBox<String>
  lateinit var fxSliderPageOverlap: Slider
  lateinit var etPagesInRow: TextField
  lateinit var cbAutoPages: CheckBox
  lateinit var cbUseCharCodes: CheckBox
  lateinit var cbRoundX: CheckBox
  lateinit var cbRoundY: CheckBox
  lateinit var cbDebugDraw: CheckBox
  lateinit var fxParsingProgress: ProgressBar
  lateinit var fxEtReport: TextArea
  lateinit var optShowGrid: CheckMenuItem
  lateinit var optShowSymbols: CheckMenuItem
  lateinit var optFillSymbols: CheckMenuItem
  lateinit var optShowRect: CheckMenuItem
  lateinit var optFillRect: CheckMenuItem
  lateinit var optShowBackStitch: CheckMenuItem
  lateinit var optIgnoreSymbolFont: CheckMenuItem
  lateinit var fxCbDetectDiagonalStitches: CheckBox
  lateinit var cbFilterSmallDiagonals: CheckBox
  lateinit var cbFilterGridLines: CheckBox
  lateinit var cbDetectBackStitches: CheckBox
  lateinit var optShowImages: CheckMenuItem
  lateinit var optFillBackground: CheckMenuItem
  lateinit var cbDetectSingleSymbols: CheckBox
  lateinit var cbUseSameCrossStitchFont: CheckBox
  lateinit var cbAlternativeFonts: CheckBox
  lateinit var checkForceDefaultFont: CheckBox
  lateinit var checkCombineOverlapSymbols: CheckBox

  /**
   * Written by the loader thread and read on the FX thread; it is null until a file has loaded and
   * after the previous file is closed.
   */
  private var pdfDocument: PDDocument? = null
  private var selectedPage: PageThumbnail? = null
  /**
   * Built by loadDocument from the settings in effect after design detection; renderPage fills it
   * with the table of the shown page, and handleClick queries that table.
   */
  private var patternMapper: GridExtractor? = null
  /**
   * Scale used both to render the preview and to map click coordinates back into page space, so
   * the two always agree.
   */
  private var zoom: Float = 2f
  /**
   * Shared settings object: loadDocument may replace it with the detected design, and
   * collectSettings and processPdf overwrite its fields in place before conversion.
   */
  private var settings = ConversionSettings()
  private val progressListener =
    object : ProgressListener {
      override fun reset() {
        fxParsingProgress.progress = 0.0
      }

      // Parsing fills the first 80% of the bar; for example, page 5 of 10 gives 0.5 * 0.8 = 0.4.
      override fun onParseProgress(page: Int, pagesCount: Int) {
        // move progress from 0.0 to 0.8
        fxParsingProgress.progress = page.toDouble() / pagesCount.toDouble() * 0.8
      }

      // Rendering fills the remaining 20%; page 5 of 10 gives 0.8 + 0.5 * 0.2 = 0.9.
      override fun onRenderProgress(page: Int, pagesCount: Int) {
        // move progress from 0.8 to 1.0
        fxParsingProgress.progress = 0.8 + page.toDouble() / pagesCount.toDouble() * 0.2
      }
    }

  // Fields
  private val previewPopup =
    Popup().apply { content.add(Label("A tooltip")) }

  override fun initialize(location: URL, resources: ResourceBundle) {
    super.initialize(location, resources)

    // init palette combobox
    comboPalette.items.add("DMC")
    comboPalette.items.add("Anchor")
    comboPalette.items.add("Gamma")
    comboPalette.items.add("PNK_Kirova")
    comboPalette.items.add("DMC Paradise")
    comboPalette.items.add("Luca-S")

    // read preferences
    val lastPdfFile = readPref(PREF_LAST_PDF_FILE, "")

    etStartPage.text = readPref(PREF_PDF_START, "")
    etEndPage.text = readPref(PREF_PDF_END, "")
    etPaletteStart.text = readPref(PREF_PDF_PALETTE_START, "")
    etPaletteEnd.text = readPref(PREF_PDF_PALETTE_END, "")
    cbBlends.isSelected = readPref(PREF_PDF_BLENDS, true)
    cbAutoPages.isSelected = readPref(PREF_PDF_AUTO_PAGES, true)
    etPagesInRow.text = readPref(PREF_PDF_PAGES_IN_ROW, "")
    cbDebugDraw.isSelected = DebugMode.isDebug
    cbIgnoreParentheses.isSelected =
      readPref(PREF_PDF_IGNORE_PARENTHESES_DATA, true)
    cbDebugDraw.isSelected = readPref(PREF_PDF_DEBUG, false)

    // The overlap defaults to 3 when no preference has been saved yet.
    val overlaps = readPref(
      PREF_PDF_OVERLAPS, 3
    )
    fxSliderPageOverlap.value = overlaps.toDouble()
    val paletteName = readPref(PREF_PDF_PALETTE, "DMC")
    comboPalette.value = paletteName
    if (lastPdfFile.isNotEmpty() && java.lang.Boolean.getBoolean("debug")) {
    }

    // show page thumbnail
    lvPages.cellFactory =
      Callback { createCell(it) }
    // Every non-null selection re-renders the page, which also re-extracts its table for
    // hit-testing.
    lvPages
      .selectionModel
      .selectedItemProperty()
      .addListener { _, _, newValue -> if (newValue != null) renderPage(newValue) }
  }

  /**
   * Clears the old thumbnails and closes the previous document before starting a new load; a close
   * failure is only printed, and pdfDocument stays non-null in that case.
   */
  fun loadPdf(pdfPath: String) {
    lvPages.items.clear()

    if (pdfDocument != null) {
      try {
        pdfDocument!!.close()
        pdfDocument = null
      } catch (e: IOException) {
        e.printStackTrace()
      }

    }

    // The process button stays disabled until the worker has built patternMapper, so processing
    // cannot start on a half-loaded document.
    btnProcessPdf.isDisable = true

    // The password is read here on the FX thread and passed to the worker.
    val password = etPdfPass.text
    Thread { this.loadDocument(pdfPath, password) }.start()
  }

  /**
   * Copies the checkbox states into the shared settings object and returns that same object; page
   * ranges, overlap, password and path are set separately by processPdf.
   */
  private fun collectSettings(): ConversionSettings {
    settings.haveBlends = cbBlends.isSelected
    settings.prevFoundIsBlend = cbPrevIsBlend.isSelected
    settings.nextFoundIsBlend = cbNextIsBlend.isSelected
    settings.useCharCodes = cbUseCharCodes.isSelected
    settings.roundX = cbRoundX.isSelected
    settings.roundY = cbRoundY.isSelected
    settings.ignore2SymbolsDMC = cbIgnore2CharDMC.isSelected
    settings.useWordSeparator = cbUseWordSeparator.isSelected
    settings.ignoreSymbolColors = cbIgnoreSymbolColors.isSelected
    settings.detectHalfStitches = fxCbDetectHalfStitches.isSelected
    settings.ignoreWhite = cbIgnoreWhite.isSelected
    settings.ignoreParenthesesData = cbIgnoreParentheses.isSelected
    settings.dmc032isKreinik = cbDmc032isKreinik.isSelected
    settings.useRects = cbUseRects.isSelected
    settings.sortByCodes = cbSortByCodes.isSelected
    settings.detectDiagonalStitches = fxCbDetectDiagonalStitches.isSelected
    settings.detectBackStitches = cbDetectBackStitches.isSelected
    settings.filterGridLines = cbFilterGridLines.isSelected
    settings.filterSmallDiagonalGridLines = cbFilterSmallDiagonals.isSelected
    settings.detectOnlySingleSymbols = cbDetectSingleSymbols.isSelected
    settings.sameCrossStitchFonts = cbUseSameCrossStitchFont.isSelected
    settings.lookAlternativeFont = cbAlternativeFonts.isSelected
    settings.replaceWithDefaultFont = checkForceDefaultFont.isSelected
    settings.combineOverlapSymbols = checkCombineOverlapSymbols.isSelected
    return settings
  }

  /**
   * Joins page numbers in the set's iteration order, so {3, 5, 7} gives "3, 5, 7". An empty set
   * gives " - ", which keeps a placeholder in the result message.
   */
  private fun formatPageList(pages: Set<Int>): String {
    if (pages.isEmpty()) {
      return " - "
    }
    val sb = StringBuilder()
    for (page in pages) {
      sb.append(page)
      if (page != pages.last()) sb.append(", ")
    }
    return sb.toString()
  }

  // Handlers
  @Throws(IOException::class)
  fun onBtnProcessPdfClick(event: ActionEvent?) {
    processPdf()
  }

  /**
   * Page numbers are one-based, so index 0 stores "1"; with nothing selected the index is -1 and
   * the field receives "0". The refresh repaints the cell colours for the new range.
   */
  fun onSetChartStart(event: ActionEvent?) {
    etStartPage.textProperty()
      .setValue((lvPages.selectionModel.selectedIndex + 1).toString())
    lvPages.refresh()
  }

  fun onSetChartEnd(event: ActionEvent?) {
    etEndPage.textProperty()
      .setValue((lvPages.selectionModel.selectedIndex + 1).toString())
    lvPages.refresh()
  }

  fun onSetPaletteStart(event: ActionEvent?) {
    etPaletteStart.textProperty()
      .setValue((lvPages.selectionModel.selectedIndex + 1).toString())
    lvPages.refresh()
  }

  fun onSetPaletteEnd(event: ActionEvent?) {
    etPaletteEnd.textProperty()
      .setValue((lvPages.selectionModel.selectedIndex + 1).toString())
    lvPages.refresh()
  }

  fun onPreviewMouseClicked(mouseEvent: MouseEvent) {
    handleClick(mouseEvent.x, mouseEvent.y, mouseEvent.clickCount == 2)
  }

  fun onPreviewMouseMoved(mouseEvent: MouseEvent) {
  }

  fun onPdfDebugClick(event: ActionEvent?) {
    redrawCurrentPage()
  }

  /**
   * Does nothing until a document has loaded. In rectangle mode the hit cell is matched by its
   * index against each material's symbol colour. Otherwise each text under the cursor is matched
   * first with the font name required and then without it. Back-stitch rulings are checked in both
   * modes, and a double click opens the editor for every material found.
   */
  private fun handleClick(x: Double, y: Double, doubleClick: Boolean) {
    val mapper = patternMapper ?: return
    if (cbUseRects.isSelected) {
      val cell = mapper.findRectAt(x, y, zoom)
      if (cell != null) {
        val material = mainController.activePattern
          .blocks.firstOrNull { it.symbols.symbolColor == cell.index }
        showHitDetails(material, null, cell)
        if (doubleClick && material != null) showMaterialDialog(material)
      }
    } else {
      val symbols = mapper.findTextsAt(x, y, zoom)
      for (symbol in symbols) {
        val material = findSymbol(symbol, true) ?: findSymbol(symbol, false)
        showHitDetails(material, symbol, null)
        if (doubleClick && material != null) showMaterialDialog(material)
      }
    }

    val ruling = mapper.findRulingAt(x, y, zoom)
    if (ruling != null) {
      // The stroke colour is tried first, and the fill colour only when no back stitch has the
      // stroke colour.
      val material = findBackStitch(ruling.strokeColor) ?: findBackStitch(ruling.fillColor)
      showHitDetails(material, null, null)
      if (doubleClick && material != null) showMaterialDialog(material)
    }
  }

  private fun showHitDetails(material: Material?, tp: TextPosition?, cell: PdfCell?) {
    // the details are collected but not displayed
    if (cell != null) {
      arrayOf<Any?>(cell.indexHex, cell.label)
    }
    if (tp != null) {
      arrayOf<Any?>(
        tp.unicode,
        tp.symbolLabel(cbUseCharCodes.isSelected),
        "(",
        tp.symbolCode(cbUseCharCodes.isSelected),
        ")",
        tp.font.toString(),
        "(",
        tp.symbolFontName(true),
        ")"
      )
    }
    if (material != null) {
      "material $material"
    }
  }

  /**
   * The views are refreshed only when the dialog returns a result, so cancelling leaves them
   * untouched.
   */
  private fun showMaterialDialog(material: Material) {
    val dialog = DialogFactory.createEditMaterialDialog(
      stage,
      resources,
      mainController.activePattern,
      material
    )
    dialog.showAndWait().ifPresent { refreshPatternViews(it) }
    return
  }

  /**
   * Only materials whose colour code is "BS", in any letter case, count as back stitches; the
   * first one with an equal colour value wins.
   */
  private fun findBackStitch(colorValue: Int): Material? {
    val pattern = mainController.activePattern
    return pattern.blocks.firstOrNull {
      it.color == colorValue && it.colorCode.equals("BS", true)
    }
  }

  /**
   * Returns the first material in block order whose symbol code equals the text's code. Unless
   * matchLabel is false, the font name must also match, and unless the ignore-colour box is
   * ticked, the symbol colour must match as well.
   */
  private fun findSymbol(position: TextPosition, matchLabel: Boolean): Material? {
    val pattern = mainController.activePattern
    val ignoreColor = cbIgnoreSymbolColors.isSelected
    val useCharCodes = cbUseCharCodes.isSelected
    pattern.blocks.forEach { material ->
      val fontColor = 0xFF000000.toInt() or (position.fontSizeInPt).toInt()
      val code = position.symbolCode(useCharCodes)
      if (code == material.symbols.code) {
        val label = position.symbolFontName(true)
        if ((material.fontName.matchText(label, true) || !matchLabel) &&
          (material.symbols.symbolColor == fontColor || ignoreColor)
        ) {
          return material
        }
      }
    }
    return null
  }

  /**
   * Saves the debug-draw state so it survives a restart, then re-renders the selected page with
   * the current overlay options.
   */
  private fun redrawCurrentPage() {
    savePref(PREF_PDF_DEBUG, cbDebugDraw.isSelected)
    val page = selectedPage
    if (page != null) renderPage(page)
  }

  // Synchronized with the thumbnail rendering in loadDocument: both use the same document, which
  // is not safe to render or parse on two threads at once.
  @Synchronized
  private fun renderPage(page: PageThumbnail) {
    // Stored first so that zoom changes and debug redraws can re-render this same page.
    selectedPage = page

    val pdfRenderer = PDFRenderer(pdfDocument)
    try {
      // pageNumber is one-based while PDFBox page indexes start at 0, so thumbnail 1 renders index
      // 0.
      val image = pdfRenderer.renderImage(page.pageNumber - 1, zoom)
      val buffer = PixelBuffer(image)
      // patternMapper is assigned by loadDocument before any thumbnail is posted, so it exists
      // whenever a page can be selected.
      val mapper = patternMapper!!
      // Extraction runs on every render, even without the debug overlay, because handleClick
      // searches the table of the page currently shown.
      mapper.extractTable(
        pdfDocument!!,
        page.pageNumber,
        cbRoundX.isSelected,
        cbRoundY.isSelected,
        false
      )
      // debug mode
      if (cbDebugDraw.isSelected) {
        PreviewRenderer.renderChart(
          buffer,
          mapper,
          mainController.activePattern,
          zoom.toDouble(),
          optShowGrid.isSelected,
          optShowSymbols.isSelected,
          optFillSymbols.isSelected,
          optShowRect.isSelected,
          optFillRect.isSelected,
          optShowBackStitch.isSelected,
          cbUseCharCodes.isSelected,
          optIgnoreSymbolFont.isSelected,
          optFillBackground.isSelected,
          optShowImages.isSelected,
          isPaletteInRange(page.pageNumber)
        )
      }
      // An IOException from rendering or extraction is only printed, and the previous preview
      // image stays visible.
      ivPagePreview.image = buffer.toWritableImage()
    } catch (e: IOException) {
      e.printStackTrace()
    }

  }

  // Cell Factory
  private fun createCell(view: ListView<PageThumbnail>): ListCell<PageThumbnail> {
    return PageCell()
  }

  /**
   * symbolRows is not filled from the constructor argument and starts as null; the image is
   * converted once here so list cells can reuse it.
   */
  class PageThumbnail(
    val pageNumber: Int,
    symbolRows: ArrayList<Array<TextChunk>>?,
    bufferedImage: BufferedImage?
  ) {
    @JvmField
    var symbolRows: ArrayList<Array<TextChunk>>? = null
    val image: Image
    init {
      image = SwingFXUtils.toFXImage(bufferedImage, null)
    }
  }

  /**
   * Background precedence is chart range (blue), then palette range (green), then light grey, and
   * the selected item is always drawn grey on top.
   */
  inner class PageCell : ListCell<PageThumbnail>() {
    override fun updateItem(item: PageThumbnail?, empty: Boolean) {
      super.updateItem(item, empty)

      if(item != null) {
        background = if(isPageInRange(item.pageNumber)) blueBackground
          else if(isPaletteInRange(item.pageNumber)) greenBackground
        else lightBackground
        text = item.pageNumber.toString()

        val view = ImageView(item.image)
        view.fitWidth = 100.0
        view.isPreserveRatio = true
        view.isSmooth = false
        graphic = view
        if(lvPages.selectionModel.selectedItem == item) background = grayBackground
      }
      else {
        background = Background.EMPTY
        graphic = null
        text = null
      }
    }
  }

  /**
   * An empty start means page 1 and an empty end means the last page; with start "3", an empty end
   * and 10 pages, pages 3 to 10 are in range. Non-numeric text throws NumberFormatException.
   */
  private fun isPageInRange(page: Int): Boolean {
    val tfStartPage = etStartPage.text
    val tfEndPage = etEndPage.text

    val startPage = if (tfStartPage.isNotEmpty()) tfStartPage.toInt() else 1
    val endPage = if (tfEndPage.isNotEmpty()) tfEndPage.toInt() else pdfDocument!!.numberOfPages

    return startPage <= page && page <= endPage
  }

  // Checks if page in palette range
  private fun isPaletteInRange(page: Int): Boolean {
    val tfPaletteStart = etPaletteStart.text
    val tfPaletteEnd = etPaletteEnd.text

    // An empty palette start means no palette page, so no page is in the palette range. This is
    // reached from every cell update and from renderPage in debug mode.
    val paletteStart = if (tfPaletteStart.isNotEmpty()) tfPaletteStart.toInt() else return false
    // An empty end makes the range a single page: start "7" with an empty end matches only page 7.
    val paletteEnd = if (tfPaletteEnd.isNotEmpty()) tfPaletteEnd.toInt() else paletteStart
    return paletteStart <= page && page <= paletteEnd
  }

  // PDF parsing
  @Throws(IOException::class)
  fun processPdf() {
    val startPage: Int
    val endPage: Int
    val paletteStart: Int
    val paletteEnd: Int
    val pagesInRow: Int
    val overlaps: Int
    val pdfPassword: String

    try {
      startPage = etStartPage.text.toInt()
      endPage =
        if (etEndPage.text.isNotEmpty()) etEndPage.text.toInt()
        else pdfDocument!!.numberOfPages
      paletteStart = etPaletteStart.text.toInt()
      paletteEnd =
        if (etPaletteEnd.text.isNotEmpty()) etPaletteEnd.text.toInt()
        else paletteStart
      // Zero tells the converter to choose the pages per row itself; the text field is parsed only
      // when auto is off.
      pagesInRow = if (cbAutoPages.isSelected) 0 else etPagesInRow.text.toInt()
      overlaps = fxSliderPageOverlap.value.toInt()
      pdfPassword = etPdfPass.text
    } catch (e: Exception) {
      val msg = """
                  Some params can't be applied, check all params
                  ${e.message}
                  """.trimIndent()
      Alert(Alert.AlertType.ERROR, msg, ButtonType.OK).show()
      return
    }

    // save parameters in global preferences
    savePref(PREF_PDF_START,
      etStartPage.text)
    savePref(PREF_PDF_END,
      etEndPage.text)
    savePref(PREF_PDF_PALETTE_START,
      etPaletteStart.text)
    savePref(PREF_PDF_PALETTE_END,
      etPaletteEnd.text)
    savePref(PREF_PDF_AUTO_PAGES,
      cbAutoPages.isSelected)
    savePref(PREF_PDF_PAGES_IN_ROW,
      etPagesInRow.text)
    savePref(PREF_PDF_OVERLAPS, overlaps)
    savePref(PREF_PDF_BLENDS,
      cbBlends.isSelected)
    savePref(
      PREF_PDF_IGNORE_PARENTHESES_DATA,
      cbIgnoreParentheses.isSelected
    )

    val paletteName = comboPalette.value as String
    savePref(PREF_PDF_PALETTE, paletteName)

    // create settings
    val lastPdfFile = readPref(PREF_LAST_PDF_FILE, "")
    collectSettings()
    settings.firstChartPage = startPage
    settings.lastChartPage = endPage
    settings.firstPalettePage = paletteStart
    settings.lastPalettePage = paletteEnd
    settings.pagesInRow = pagesInRow
    settings.overlap = overlaps
    settings.pass = pdfPassword
    settings.filePath = lastPdfFile

    // create parser
    val parser = PdfConverter(
      settings, progressListener,
      PaletteRegistry.getColorOrDefault(PaletteRegistry.codeOf(paletteName)).colors
    )
    // Conversion runs off the FX thread; parsePattern posts its alerts and views back with
    // Platform.runLater.
    Thread { this.parsePattern(parser) }.start()
  }

  /**
   * Only the character at index 1 of the button label is parsed, so that position must hold a
   * single digit; a label whose second character is "3" sets the zoom to 3f.
   */
  fun btnZoomClick(actionEvent: ActionEvent) {
    val button = actionEvent.source as Button
    val text = button.text
    zoom = text.substring(1..1).toFloat()
    if (selectedPage != null) renderPage(selectedPage!!)
  }

  private fun enableProcessButton() {
    btnProcessPdf.isDisable = false
  }

  private fun showEncryptedAlert() {
    val msg = resources.getString("pdf_is_encrypted")
    Alert(Alert.AlertType.ERROR, msg, ButtonType.OK).show()
  }

  private fun addPageThumbnail(pageNum: Int, image: BufferedImage) {
    val thumbnail = PageThumbnail(pageNum, null, image)
    lvPages.items.add(thumbnail)
    if (pageNum == 1) { renderPage(thumbnail) }
  }

  // worker thread
  private fun loadDocument(pdfFilename: String, password: String) {
    try {
      pdfDocument = PDDocument.load(File(pdfFilename), password)
      if (pdfDocument!!.isEncrypted) {
      }
      val pagesCount = pdfDocument!!.numberOfPages
      val pdfRenderer = PDFRenderer(pdfDocument)
      savePref(PREF_LAST_PDF_FILE, pdfFilename)

      val detector = PatternDetector(pdfDocument!!, PageTextExtractor())
      // detectDesign may return null, and then the previous settings object is kept and the form
      // is left as it is.
      val settings = detector.detectDesign()

      // extract embedded files
      if (DebugMode.isDebug) {
        for (f: PdfEmbeddedFile in detector.listEmbeddedFiles()) {
          val outputFile = File("/Users/someone/Downloads/extractedPatterns/" + f.name)
          if (!outputFile.exists()) {
            FileOutputStream(outputFile).use { fos ->
              fos.write(f.file.toByteArray())
            }
          }
        }
      }
      if (settings != null) {
        this.settings = settings
        // apply settings
        Platform.runLater { this.applySettings(settings) }
      }

      patternMapper = GridExtractor(this.settings)
      // enable pattern button
      Platform.runLater { this.enableProcessButton() }
      // render page thumbnails
      for (i in 0 until pagesCount) {
        // Thumbnails render at 0.2 scale. Each page is posted to the FX thread as soon as it is
        // ready, so the list fills in progressively. Rendering holds the same lock as renderPage,
        // which the FX thread runs on this document meanwhile.
        val image = synchronized(this) { pdfRenderer.renderImage(i, 0.2f) }
        Platform.runLater { this.addPageThumbnail(i + 1, image) }
      }
    } catch (e: InvalidPasswordException) {
      Platform.runLater { this.showEncryptedAlert() }
    } catch (e: IOException) {
      e.printStackTrace()
    }
  }

  /**
   * Puts the converter's text report in the report area, shows the new pattern in the viewer and
   * switches to its tab.
   */
  private fun showParseResult(result: ConversionResult) {
    fxEtReport.text = result.textBuffer.toString()
    mainController.patternViewerController
      .showPattern(result.source)
    mainController.showTab(mainController.fxTabEncryption)
    return
  }

  private fun showInfoAlert(message: String) {
    Alert(Alert.AlertType.NONE, message, ButtonType.OK).show()
  }

  /**
   * The argument is ignored; all three views are refreshed whatever the dialog returned.
   */
  private fun refreshPatternViews(value: Any?) {
    mainController.paletteEditorController.fxTablePaletteEditor.refresh()
    mainController.patternViewerController.lvPalette.refresh()
    mainController.patternViewerController.showPreview()
  }

  private fun showParseError(e: Exception) {
    val msg = resources.getString("pdf_parse_error")
    Alert(Alert.AlertType.ERROR, msg, ButtonType.OK).show()
    e.printStackTrace()
  }

  /**
   * Mirrors detected settings into the form so that a later processPdf reads them back. A
   * pagesInRow of 0 ticks the auto box and leaves the row-count field unchanged.
   */
  private fun applySettings(settings: ConversionSettings) {
    Notifications.create()
      .owner(stage)
      .position(Pos.TOP_RIGHT)
      .text("Apply settings for " + settings.preset)
      .title("PDF Parsing")
      .showInformation()
    etStartPage.text = settings.firstChartPage.toString()
    etEndPage.text = settings.lastChartPage.toString()
    etPaletteStart.text = settings.firstPalettePage.toString()
    etPaletteEnd.text = settings.lastPalettePage.toString()
    cbBlends.isSelected = settings.haveBlends
    if (settings.pagesInRow == 0) {
      cbAutoPages.isSelected = true
    } else {
      cbAutoPages.isSelected = false
      etPagesInRow.text = settings.pagesInRow.toString()
    }
    cbIgnoreParentheses.isSelected = settings.ignoreParenthesesData
    cbDmc032isKreinik.isSelected = settings.dmc032isKreinik
    comboPalette.value = settings.paletteName
    fxSliderPageOverlap.value = settings.overlap.toDouble()
    cbPrevIsBlend.isSelected = settings.prevFoundIsBlend
    cbNextIsBlend.isSelected = settings.nextFoundIsBlend
    cbIgnoreWhite.isSelected = settings.ignoreWhite
    fxCbDetectHalfStitches.isSelected = settings.detectHalfStitches
    cbIgnore2CharDMC.isSelected = settings.ignore2SymbolsDMC
    cbUseCharCodes.isSelected = settings.useCharCodes
    cbUseSameCrossStitchFont.isSelected = settings.sameCrossStitchFonts
    cbDetectBackStitches.isSelected = settings.detectBackStitches
    checkCombineOverlapSymbols.isSelected = settings.combineOverlapSymbols
    readPref(
      PREF_PDF_PALETTE, "DMC"
    )
  }

  /**
   * Runs on the converter thread. A null result ends silently, but otherwise a summary alert is
   * shown even when the pattern is empty.
   */
  private fun parsePattern(parser: PdfConverter) {
    try {
      val result = parser.convert() ?: return
      val message = Formatter().format(
        resources.getString("parsing_result_info"),
        result.source.width,
        result.source.height,
        result.materialCount,
        result.fullStitchCount,
        result.backStitchCount,
        formatPageList(result.chartPages),
        formatPageList(result.pagesWithoutGrid),
        result.texts.joinToString("\n")
      ).toString()
      Platform.runLater { this.showInfoAlert(message) }

      // Only a pattern with a positive width and height replaces the active one, and its blocks
      // are sorted by index before the views show it.
      if (result.source.width > 0 && result.source.height > 0) {
        mainController.activePattern = result.source
        Arrays.sort(result.source.blocks, Comparator.comparingInt { it.index })
        Platform.runLater { this.showParseResult(result) }
      }
    } catch (e: Exception) {
      Platform.runLater { this.showParseError(e) }
    }
  }
}
