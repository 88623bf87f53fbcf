/*
 * Holds one palette material: its thread identity, display symbol and font, strand counts, bead
 * sizes, notes and two stitch counters. addStitch feeds the total counter by stitch kind, and
 * hasStitchType reads it back through the same grouping of kinds. The applyColor overloads and the
 * blend methods rewrite the thread identity in place, and several of them treat a colour of 0 as
 * absent. copy builds a new material, while copyFrom overwrites the receiver but leaves its
 * counters alone.
 */
package paradise.model

import paradise.geometry.DefaultFont
import paradise.notes.MaterialNotes
import paradise.shapes.Stitch as StitchShape
import paradise.shapes.StitchType
import paradise.tally.StitchCounter

data class Material(
    @JvmField var id: Int = 0,
    @JvmField var index: Int = 0,
    @JvmField var organizerIndex: Int = 65535,
    @JvmField var brandCode: Int = 0,
    @JvmField var color: Int = 0,
    @JvmField var colorCode: String = "",
    @JvmField var colorName: String = "",
    @JvmField var fontName: String = "CrossStitch3",
    @JvmField var strands: StrandCounts = StrandCounts(),
    @JvmField var symbols: Symbols = Symbols(),
    @JvmField var isBead: Boolean = false,
    @JvmField var beadDiameter: Float = 2.1f,
    @JvmField var beadLength: Float = 1.5f,
    @JvmField var blends: Array<BlendColor> = arrayOf(),
    @JvmField var notes: MaterialNotes = MaterialNotes(),
    @JvmField var total: StitchCounter = StitchCounter(),
    @JvmField var completed: StitchCounter = StitchCounter(),
    var colorListId: Int = 0,
    @JvmField var defaultTypeface: Boolean = false,
    @JvmField var typeface: DefaultFont? = null
) {

    /**
     * Sets only the listed fields after the primary constructor has applied every default, so
     * bead, blend, notes, counter and typeface fields start at their defaults.
     */
    constructor(id: Int, index: Int, color: Int, symbols: Symbols, brandCode: Int, fontName: String, colorName: String, colorCode: String, strands: StrandCounts) : this() {
        this.id = id
        this.index = index
        this.color = color
        this.symbols = symbols
        this.brandCode = brandCode
        this.fontName = fontName
        this.colorName = colorName
        this.colorCode = colorCode
        this.strands = strands
    }

    // The stitch counters are shared with the copy, not duplicated.
    fun copy(): Material {
        // organizerIndex, colorListId and defaultTypeface are not passed, so the copy gets their
        // defaults; typeface is passed as the same reference.
        return Material(
            id = id,
            index = index,
            color = color,
            symbols = symbols.copy(),
            typeface = typeface,
            brandCode = brandCode,
            colorName = colorName,
            fontName = fontName,
            colorCode = colorCode,
            strands = strands.copy(),
            isBead = isBead,
            beadDiameter = beadDiameter,
            beadLength = beadLength,
            blends = blends.map { it.copy() }.toTypedArray(),
            notes = notes.copy(),
            total = total,
            completed = completed
        )
    }

    /**
     * A single entry does not count as a blend; only two or more do, which is what blend relies on
     * before reading blends[0] and blends[1].
     */
    fun hasBlends(): Boolean {
        if (blends.size > 1) {
            return true
        }
        return false
    }

    /**
     * Answers from the total counter only, using the same kind grouping as addStitch: the four
     * straddle kinds count as full stitches, both split orientations share splitStitches, and
     * kinds not listed return false.
     */
    fun hasStitchType(type: StitchType): Boolean {
        when (type) {
            StitchType.Full, StitchType.StraddleTL, StitchType.StraddleBL, StitchType.StraddleTR, StitchType.StraddleBR ->
                return if (total.stitches > 0) true else false

            StitchType.HalfTop, StitchType.HalfBottom ->
                return if (total.halfStitches > 0) true else false

            StitchType.QuarterTL, StitchType.QuarterBL, StitchType.QuarterTR, StitchType.QuarterBR ->
                return if (total.quarterStitches > 0) true else false

            StitchType.PetiteTL, StitchType.PetiteBL, StitchType.PetiteTR, StitchType.PetiteBR ->
                return if (total.petiteStitches > 0) true else false

            StitchType.SplitHorizontalTL, StitchType.SplitHorizontalBL, StitchType.SplitHorizontalTR, StitchType.SplitHorizontalBR,
            StitchType.SplitVerticalTL, StitchType.SplitVerticalBL, StitchType.SplitVerticalTR, StitchType.SplitVerticalBR ->
                return if (total.splitStitches > 0) true else false

            StitchType.DiagonalTL, StitchType.DiagonalBL, StitchType.DiagonalTR, StitchType.DiagonalBR ->
                return if (total.diagonalStitches > 0) true else false

            StitchType.BackStitch ->
                return if (total.backStitches > 0) true else false

            StitchType.StraightStitch ->
                return if (total.straightStitches > 0) true else false

            StitchType.SpecialtyStitch ->
                return if (total.specialStitches > 0) true else false

            StitchType.Bead ->
                return if (total.beads > 0) true else false

            StitchType.FrenchKnot ->
                return if (total.frenchKnots > 0) true else false

            else -> return false
        }
    }

    /**
     * Increments exactly one total counter per call and never touches completed; a kind outside
     * the listed groups changes no counter.
     */
    fun addStitch(stitch: StitchShape) {
        when (stitch.kind) {
            StitchType.Full, StitchType.StraddleTL, StitchType.StraddleBL, StitchType.StraddleTR, StitchType.StraddleBR ->
                total.stitches++

            StitchType.HalfTop, StitchType.HalfBottom ->
                total.halfStitches++

            StitchType.QuarterTL, StitchType.QuarterBL, StitchType.QuarterTR, StitchType.QuarterBR ->
                total.quarterStitches++

            StitchType.PetiteTL, StitchType.PetiteBL, StitchType.PetiteTR, StitchType.PetiteBR ->
                total.petiteStitches++

            StitchType.SplitHorizontalTL, StitchType.SplitHorizontalBL, StitchType.SplitHorizontalTR, StitchType.SplitHorizontalBR,
            StitchType.SplitVerticalTL, StitchType.SplitVerticalBL, StitchType.SplitVerticalTR, StitchType.SplitVerticalBR ->
                total.splitStitches++

            StitchType.DiagonalTL, StitchType.DiagonalBL, StitchType.DiagonalTR, StitchType.DiagonalBR ->
                total.diagonalStitches++

            StitchType.BackStitch ->
                total.backStitches++

            StitchType.StraightStitch ->
                total.straightStitches++

            StitchType.SpecialtyStitch ->
                total.specialStitches++

            StitchType.Bead ->
                total.beads++

            StitchType.FrenchKnot ->
                total.frenchKnots++

            else -> {
                val message = "Unknown type " + stitch.kind + " " + colorName
            }
        }
    }

    /**
     * A floss colour of 0 keeps the current colour, while brand, code, name and bead flag are
     * always replaced and any blend is discarded.
     */
    fun applyColor(floss: Floss) {
        brandCode = floss.brandCode
        colorCode = floss.colorCode
        colorName = floss.colorName
        if (floss.color != 0) {
            color = floss.color
        }
        isBead = floss.isBead
        blends = arrayOf()
    }

    /** Takes the thread of another material (palette paste): brand, code, name, colour, bead flag and blends. */
    fun applyColor(material: Material) {
        brandCode = material.brandCode
        colorCode = material.colorCode
        colorName = material.colorName
        // Unlike the Floss overload, the colour is taken even when it is 0.
        color = material.color
        isBead = material.isBead
        blends = Array(material.blends.size) { material.blends[it].copy() }
    }

    fun blend(floss1: Floss, floss2: Floss) {
        val strand1: Int
        val strand2: Int
        // Reuses the strand counts of an existing blend so re-blending keeps its weighting,
        // otherwise both threads get one strand; blends[0] and blends[1] are in sorted code order,
        // so their strands go to floss1 and floss2 by position, whatever order those arrive in.
        if (hasBlends()) {
            strand1 = blends[0].strand
            strand2 = blends[1].strand
        } else {
            strand1 = 1
            strand2 = 1
        }
        blendWeighted(floss1, floss2, strand1, strand2, true)
    }

    fun blendWeighted(
        floss1: Floss,
        floss2: Floss,
        strand1: Int,
        strand2: Int,
        blendColors: Boolean
    ) {
        // The brand always comes from floss1, even when floss2 ends up first in blends.
        brandCode = floss1.brandCode
        colorName = "Blend"
        isBead = false
        // Mixing happens only when blendColors is set and both colours are non-zero; otherwise the
        // current colour stays.
        if (blendColors && floss1.color != 0x0.toInt() && floss2.color != 0x0.toInt()) {
            color = ColorMixer.blendColors(floss1.color, floss2.color)
        }
        // Shorter color code first; equal lengths are ordered case-insensitively.
        val floss = when {
            floss1.colorCode.length < floss2.colorCode.length -> {
                floss1
            }

            floss1.colorCode.length > floss2.colorCode.length -> {
                floss2
            }

            else -> {
                // Example: codes "a12" and "B12" have equal length and "a12" sorts first ignoring
                // case, so that floss goes first; with "310" and "3865", "310" goes first by
                // length alone.
                if (floss1.colorCode.compareTo(
                        floss2.colorCode,
                        true
                    ) <= 0
                ) floss1 else floss2
            }
        }
        val floss3 = if (floss === floss1) floss2 else floss1
        // Each strand count follows its floss, so reordering never swaps the weights: floss1
        // "3865" with 2 strands and floss2 "310" with 1 gives ("310", 1) then ("3865", 2).
        val blendColor = BlendColor(floss, if (floss === floss1) strand1 else strand2)
        val blendColor2 = BlendColor(floss3, if (floss3 === floss1) strand1 else strand2)
        // A component whose floss colour is 0 inherits the colour of the previous blend entry in
        // the same slot, not necessarily of the same floss.
        if (blends.size > 0 && floss.color == 0x0.toInt()) {
            blendColor.color = blends[0].color
        }
        if (blends.size > 1 && floss3.color == 0x0.toInt()) {
            blendColor2.color = blends[1].color
        }
        blends = arrayOf(blendColor, blendColor2)
    }

    /**
     * Overwrites every descriptive field including organizerIndex, but leaves the receiver's
     * total, completed, colorListId and defaultTypeface unchanged; blends are rebuilt entry by
     * entry with copy().
     */
    fun copyFrom(material: Material) {
        id = material.id
        index = material.index
        color = material.color
        organizerIndex = material.organizerIndex
        symbols = material.symbols.copy()
        typeface = material.typeface
        brandCode = material.brandCode
        fontName = material.fontName
        colorName = material.colorName
        colorCode = material.colorCode
        strands = material.strands.copy()
        isBead = material.isBead
        beadDiameter = material.beadDiameter
        beadLength = material.beadLength
        blends = Array(material.blends.size) { material.blends[it].copy() }
        notes = material.notes.copy()
    }

    companion object
}
