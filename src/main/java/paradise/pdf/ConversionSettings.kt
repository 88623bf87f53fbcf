/*
 * Holds the options for converting a PDF chart into pattern data, mostly as mutable properties so
 * callers can adjust them after construction. Every constructor parameter has a default, so a bare
 * constructor call gives a complete baseline that named arguments can override. The class is not a
 * data class, so toString, equals and hashCode are written by hand. Each of the three walks the
 * same properties in the same order, and each must be extended whenever a property is added.
 * Otherwise, two settings that differ only in the new option would compare equal and print alike.
 */
package paradise.pdf

/**
 * The defaults give both page ranges as 1 to 1, overlap 3, paletteName "DMC", defaultFont
 * "CrossStitch3" and maxDiagonalSymbolSize 0.6. Five options (ignoreZeroWidth, useDoubleZeros,
 * processPalette, maxDiagonalSymbolSize and defaultFont) are val and can only be set here.
 */
class ConversionSettings(

    var filePath: String = "",

    var firstChartPage: Int = 1,

    var lastChartPage: Int = 1,

    var firstPalettePage: Int = 1,

    var lastPalettePage: Int = 1,

    var pagesInRow: Int = 0,

    var overlap: Int = 3,
    var roundX: Boolean = false,
    var roundY: Boolean = false,

    var haveBlends: Boolean = false,

    var useCharCodes: Boolean = true,

    var detectHalfStitches: Boolean = false,
    val ignoreZeroWidth: Boolean = false,

    var prevFoundIsBlend: Boolean = false,
    var nextFoundIsBlend: Boolean = false,

    var ignoreSymbolColors: Boolean = true,
    var ignore2SymbolsDMC: Boolean = false,
    var useWordSeparator: Boolean = true,

    var ignoreWhite: Boolean = false,

    var ignoreParenthesesData: Boolean = true,

    var dmc032isKreinik: Boolean = false,

    val useDoubleZeros: Boolean = true,

    val processPalette: Boolean = true,

    var lookAlternativeFont: Boolean = true,

    var useRects: Boolean = false,
    var sortByCodes: Boolean = false,

    var pass: String = "",

    var preset: String = "",

    linesFromRects: Boolean = false,

    var paletteName: String = "DMC",

    var detectDiagonalStitches: Boolean = false,

    var detectOnlySingleSymbols: Boolean = false,

    var detectBackStitches: Boolean = false,

    var filterGridLines: Boolean = true,
    var filterSmallDiagonalGridLines: Boolean = false,

    var sameCrossStitchFonts: Boolean = false,

    val maxDiagonalSymbolSize: Double = 0.6,

    val defaultFont: String = "CrossStitch3",

    sameCoordinateTolerance: Int = 1,
    var replaceWithDefaultFont: Boolean = false,
    replaceCrossStitch2: Boolean = true,
    var combineOverlapSymbols: Boolean = false
) {

    // The plain parameter is copied into a var property in the body, which behaves like a var
    // parameter. The property is mutable afterwards, and toString, equals and hashCode read it.
    var linesFromRects: Boolean = linesFromRects

    // Same pattern as linesFromRects: the constructor argument only seeds the property, and later
    // assignments replace it.
    var sameCoordinateTolerance: Int = sameCoordinateTolerance

    // Same pattern again. Its default is true, unlike most detection flags, so callers must pass
    // false explicitly to turn it off.
    var replaceCrossStitch2: Boolean = replaceCrossStitch2

    // The text prints every property in declaration order as name=value, separated by commas. The
    // label at the front is PDFParserSettings, not the class name, so searches of logged output
    // must use that label.
    override fun toString(): String =
        "PDFParserSettings(" +
                "filePath=$filePath, " +
                "firstChartPage=$firstChartPage, " +
                "lastChartPage=$lastChartPage, " +
                "firstPalettePage=$firstPalettePage, " +
                "lastPalettePage=$lastPalettePage, " +
                "pagesInRow=$pagesInRow, " +
                "overlap=$overlap, " +
                "roundX=$roundX, " +
                "roundY=$roundY, " +
                "haveBlends=$haveBlends, " +
                "useCharCodes=$useCharCodes, " +
                "detectHalfStitches=$detectHalfStitches, " +
                "ignoreZeroWidth=$ignoreZeroWidth, " +
                "prevFoundIsBlend=$prevFoundIsBlend, " +
                "nextFoundIsBlend=$nextFoundIsBlend, " +
                "ignoreSymbolColors=$ignoreSymbolColors, " +
                "ignore2SymbolsDMC=$ignore2SymbolsDMC, " +
                "useWordSeparator=$useWordSeparator, " +
                "ignoreWhite=$ignoreWhite, " +
                "ignoreParenthesesData=$ignoreParenthesesData, " +
                "dmc032isKreinik=$dmc032isKreinik, " +
                "useDoubleZeros=$useDoubleZeros, " +
                "processPalette=$processPalette, " +
                "lookAlternativeFont=$lookAlternativeFont, " +
                "useRects=$useRects, " +
                "sortByCodes=$sortByCodes, " +
                "pass=$pass, " +
                "preset=$preset, " +
                "linesFromRects=$linesFromRects, " +
                "paletteName=$paletteName, " +
                "detectDiagonalStitches=$detectDiagonalStitches, " +
                "detectOnlySingleSymbols=$detectOnlySingleSymbols, " +
                "detectBackStitches=$detectBackStitches, " +
                "filterGridLines=$filterGridLines, " +
                "filterSmallDiagonalGridLines=$filterSmallDiagonalGridLines, " +
                "sameCrossStitchFonts=$sameCrossStitchFonts, " +
                "maxDiagonalSymbolSize=$maxDiagonalSymbolSize, " +
                "defaultFont=$defaultFont, " +
                "sameCoordinateTolerance=$sameCoordinateTolerance, " +
                "replaceWithDefaultFont=$replaceWithDefaultFont, " +
                "replaceCrossStitch2=$replaceCrossStitch2, " +
                "combineOverlapSymbols=$combineOverlapSymbols" +
                ")"

    // The hash is built by the usual multiply-by-31 fold over the same properties that equals
    // compares, so equal objects get equal hashes. The result depends on mutable properties, so
    // changing any of them changes the hash. An instance mutated while stored as a HashMap key or
    // HashSet element will no longer be found there.
    override fun hashCode(): Int {
        var result = filePath.hashCode()
        // Ints are added as they are. With h as the filePath hash and the default firstChartPage
        // of 1, this step gives 31h + 1.
        result = 31 * result + firstChartPage
        result = 31 * result + lastChartPage
        result = 31 * result + firstPalettePage
        result = 31 * result + lastPalettePage
        result = 31 * result + pagesInRow
        result = 31 * result + overlap
        // Booleans contribute 1 for true and 0 for false. For example, if result is 5 here and
        // roundX is true, it becomes 31 * 5 + 1 = 156; if false, 155.
        result = 31 * result + (if (roundX) 1 else 0)
        result = 31 * result + (if (roundY) 1 else 0)
        result = 31 * result + (if (haveBlends) 1 else 0)
        result = 31 * result + (if (useCharCodes) 1 else 0)
        result = 31 * result + (if (detectHalfStitches) 1 else 0)
        result = 31 * result + (if (ignoreZeroWidth) 1 else 0)
        result = 31 * result + (if (prevFoundIsBlend) 1 else 0)
        result = 31 * result + (if (nextFoundIsBlend) 1 else 0)
        result = 31 * result + (if (ignoreSymbolColors) 1 else 0)
        result = 31 * result + (if (ignore2SymbolsDMC) 1 else 0)
        result = 31 * result + (if (useWordSeparator) 1 else 0)
        result = 31 * result + (if (ignoreWhite) 1 else 0)
        result = 31 * result + (if (ignoreParenthesesData) 1 else 0)
        result = 31 * result + (if (dmc032isKreinik) 1 else 0)
        result = 31 * result + (if (useDoubleZeros) 1 else 0)
        result = 31 * result + (if (processPalette) 1 else 0)
        result = 31 * result + (if (lookAlternativeFont) 1 else 0)
        result = 31 * result + (if (useRects) 1 else 0)
        result = 31 * result + (if (sortByCodes) 1 else 0)
        // Strings contribute their own hashCode, so two different passes or presets usually, but
        // not surely, produce different hashes.
        result = 31 * result + pass.hashCode()
        result = 31 * result + preset.hashCode()
        result = 31 * result + (if (linesFromRects) 1 else 0)
        result = 31 * result + paletteName.hashCode()
        result = 31 * result + (if (detectDiagonalStitches) 1 else 0)
        result = 31 * result + (if (detectOnlySingleSymbols) 1 else 0)
        result = 31 * result + (if (detectBackStitches) 1 else 0)
        result = 31 * result + (if (filterGridLines) 1 else 0)
        result = 31 * result + (if (filterSmallDiagonalGridLines) 1 else 0)
        result = 31 * result + (if (sameCrossStitchFonts) 1 else 0)
        // Double.hashCode is based on the value's bit pattern, so 0.0 and -0.0 hash differently,
        // while every NaN hashes alike. This matches the compareTo check in equals.
        result = 31 * result + maxDiagonalSymbolSize.hashCode()
        result = 31 * result + defaultFont.hashCode()
        // The value last set is hashed here. Before any assignment, this is the constructor
        // argument, 1 by default.
        result = 31 * result + sameCoordinateTolerance
        result = 31 * result + (if (replaceWithDefaultFont) 1 else 0)
        result = 31 * result + (if (replaceCrossStitch2) 1 else 0)
        result = 31 * result + (if (combineOverlapSymbols) 1 else 0)
        // Int arithmetic wraps silently on overflow. After a few dozen multiplications by 31 the
        // value has usually wrapped, which is harmless for hashing.
        return result
    }

    // Equality requires every property to match, including file path, page ranges and string
    // options. Like the hash, it can change when any var is reassigned.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // After this check, the smart cast lets the comparisons below read other's properties
        // directly. The class is final by default, so no subclass instance can reach them.
        if (other !is ConversionSettings) return false

        // The checks run in declaration order and return false at the first mismatch, so the cheap
        // identity test above is the only shortcut.
        if (filePath != other.filePath) return false
        if (firstChartPage != other.firstChartPage) return false
        if (lastChartPage != other.lastChartPage) return false
        if (firstPalettePage != other.firstPalettePage) return false
        if (lastPalettePage != other.lastPalettePage) return false
        if (pagesInRow != other.pagesInRow) return false
        if (overlap != other.overlap) return false
        if (roundX != other.roundX) return false
        if (roundY != other.roundY) return false
        if (haveBlends != other.haveBlends) return false
        if (useCharCodes != other.useCharCodes) return false
        if (detectHalfStitches != other.detectHalfStitches) return false
        if (ignoreZeroWidth != other.ignoreZeroWidth) return false
        if (prevFoundIsBlend != other.prevFoundIsBlend) return false
        if (nextFoundIsBlend != other.nextFoundIsBlend) return false
        if (ignoreSymbolColors != other.ignoreSymbolColors) return false
        if (ignore2SymbolsDMC != other.ignore2SymbolsDMC) return false
        if (useWordSeparator != other.useWordSeparator) return false
        if (ignoreWhite != other.ignoreWhite) return false
        if (ignoreParenthesesData != other.ignoreParenthesesData) return false
        if (dmc032isKreinik != other.dmc032isKreinik) return false
        if (useDoubleZeros != other.useDoubleZeros) return false
        if (processPalette != other.processPalette) return false
        if (lookAlternativeFont != other.lookAlternativeFont) return false
        if (useRects != other.useRects) return false
        if (sortByCodes != other.sortByCodes) return false
        if (pass != other.pass) return false
        if (preset != other.preset) return false
        if (linesFromRects != other.linesFromRects) return false
        if (paletteName != other.paletteName) return false
        if (detectDiagonalStitches != other.detectDiagonalStitches) return false
        if (detectOnlySingleSymbols != other.detectOnlySingleSymbols) return false
        if (detectBackStitches != other.detectBackStitches) return false
        if (filterGridLines != other.filterGridLines) return false
        if (filterSmallDiagonalGridLines != other.filterSmallDiagonalGridLines) return false
        if (sameCrossStitchFonts != other.sameCrossStitchFonts) return false
        // compareTo is used instead of != so that equality agrees with Double.hashCode. With
        // compareTo, NaN equals NaN, and 0.0 differs from -0.0. The != operator would treat NaN as
        // unequal to itself and 0.0 as equal to -0.0.
        if (maxDiagonalSymbolSize.compareTo(other.maxDiagonalSymbolSize) != 0) return false
        if (defaultFont != other.defaultFont) return false
        // The current property value is compared, not the original constructor argument. This
        // mirrors the hash.
        if (sameCoordinateTolerance != other.sameCoordinateTolerance) return false
        if (replaceWithDefaultFont != other.replaceWithDefaultFont) return false
        if (replaceCrossStitch2 != other.replaceCrossStitch2) return false
        if (combineOverlapSymbols != other.combineOverlapSymbols) return false

        // Reached only when every property matched, which includes the case where both objects
        // were built with identical arguments and never changed.
        return true
    }
}
