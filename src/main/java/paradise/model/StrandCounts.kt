/*
 * Holds how many strands each stitch family uses and maps a StitchType to the matching count.
 * Counts come from fixed defaults, from a ColorRange whose zero slots fall back to Settings
 * values, or from one count for everything with a separate count for back and straight stitches.
 * countFor groups stitch types into families: beads always use 1, and any type it does not list
 * uses 2. copy, equals and hashCode cover all eight fields, so instances can be duplicated and
 * compared by value.
 */
package paradise.model

import paradise.pattern.ColorRange
import paradise.pattern.Settings
import paradise.shapes.StitchType

class StrandCounts {
    @JvmField
    var fullStitch: Int = 0
    @JvmField
    var halfStitch: Int = 0
    @JvmField
    var quarterStitch: Int = 0
    @JvmField
    var backStitch: Int = 0
    @JvmField
    var frenchKnot: Int = 0
    @JvmField
    var petiteStitch: Int = 0
    @JvmField
    var specialtyStitch: Int = 0
    @JvmField
    var straightStitch: Int = 0

    /**
     * Defaults give 2 strands for full, half and specialty stitches and 1 for every other family.
     */
    constructor() : this(2, 2, 1, 1, 1, 1, 2, 1)

    /**
     * Positional constructor used by copy; its argument order matches the order the fields are
     * declared in.
     */
    private constructor(
        fullStitch: Int,
        halfStitch: Int,
        quarterStitch: Int,
        backStitch: Int,
        frenchKnot: Int,
        petiteStitch: Int,
        specialtyStitch: Int,
        straightStitch: Int
    ) {
        this.fullStitch = fullStitch
        this.halfStitch = halfStitch
        this.quarterStitch = quarterStitch
        this.backStitch = backStitch
        this.frenchKnot = frenchKnot
        this.petiteStitch = petiteStitch
        this.specialtyStitch = specialtyStitch
        this.straightStitch = straightStitch
    }

    /**
     * Each ColorRange slot is used when it is non-zero and otherwise replaced by its fallback. For
     * example, first = 0 with settings.left = 3 gives fullStitch 3, while first = 2 keeps 2.
     * French knots fall back to a fixed 1.
     */
    constructor(baseCounts: ColorRange, settings: Settings) {
        this.fullStitch = firstNonZero(baseCounts.first, settings.left)
        this.halfStitch = firstNonZero(baseCounts.second, settings.top)
        this.quarterStitch = firstNonZero(baseCounts.third, settings.right)
        this.backStitch = firstNonZero(baseCounts.fourth, settings.bottom)
        this.frenchKnot = firstNonZero(baseCounts.fifth, 1)
        this.petiteStitch = firstNonZero(baseCounts.sixth, settings.gridWidth)
        this.specialtyStitch = firstNonZero(baseCounts.seventh, settings.gridHeight)
        this.straightStitch = firstNonZero(baseCounts.eighth, settings.zoom)
    }

    constructor(allCount: Int, backCount: Int) {
        // setAll runs first because it also overwrites backStitch; the next two lines then replace
        // that value, so (2, 1) gives 2 everywhere except backStitch and straightStitch, which get
        // 1.
        this.setAll(allCount)
        this.backStitch = backCount
        this.straightStitch = backCount
    }

    fun setAll(count: Int) {
        fullStitch = count
        halfStitch = count
        quarterStitch = count
        backStitch = count
        frenchKnot = count
        petiteStitch = count
        specialtyStitch = count
        straightStitch = count
    }

    /**
     * Diagonal and straddle variants share the full-stitch count, and split variants share the
     * petite count. StitchType values not listed fall through to a fixed 2.
     */
    fun countFor(stitchType: StitchType): Int {
        return when (stitchType) {
            StitchType.Full,
            StitchType.DiagonalTL,
            StitchType.DiagonalBL,
            StitchType.DiagonalTR,
            StitchType.DiagonalBR,
            StitchType.StraddleTL,
            StitchType.StraddleBL,
            StitchType.StraddleTR,
            StitchType.StraddleBR -> fullStitch

            StitchType.BackStitch -> backStitch
            StitchType.StraightStitch -> straightStitch
            // Beads always count as one strand, whatever the fields hold.
            StitchType.Bead -> 1
            StitchType.FrenchKnot -> frenchKnot
            StitchType.HalfTop,
            StitchType.HalfBottom -> halfStitch

            StitchType.QuarterTL,
            StitchType.QuarterBL,
            StitchType.QuarterTR,
            StitchType.QuarterBR -> quarterStitch

            StitchType.PetiteTL,
            StitchType.PetiteBL,
            StitchType.PetiteTR,
            StitchType.PetiteBR,
            StitchType.SplitHorizontalTL,
            StitchType.SplitHorizontalBL,
            StitchType.SplitHorizontalTR,
            StitchType.SplitHorizontalBR,
            StitchType.SplitVerticalTL,
            StitchType.SplitVerticalBL,
            StitchType.SplitVerticalTR,
            StitchType.SplitVerticalBR -> petiteStitch

            StitchType.SpecialtyStitch -> specialtyStitch
            else -> 2
        }
    }

    /**
     * Returns a separate instance with the same eight counts, so later changes to the mutable
     * fields do not reach the original.
     */
    fun copy(): StrandCounts {
        return StrandCounts(
            fullStitch,
            halfStitch,
            quarterStitch,
            backStitch,
            frenchKnot,
            petiteStitch,
            specialtyStitch,
            straightStitch
        )
    }

    override fun toString(): String {
        return ("Strands(fullStitch=" + fullStitch + ", halfStitch=" + halfStitch + ", quarterStitch=" + quarterStitch + ", backStitch=" + backStitch + ", frenchKnot=" + frenchKnot + ", petiteStitch=" + petiteStitch + ", specialtyStitch=" + specialtyStitch + ", straightStitch=" + straightStitch + ")")
    }

    /**
     * Combines all eight counts with multiplier 31, covering the same fields that equals compares.
     */
    override fun hashCode(): Int {
        var result = fullStitch.hashCode()
        result = 31 * result + halfStitch.hashCode()
        result = 31 * result + quarterStitch.hashCode()
        result = 31 * result + backStitch.hashCode()
        result = 31 * result + frenchKnot.hashCode()
        result = 31 * result + petiteStitch.hashCode()
        result = 31 * result + specialtyStitch.hashCode()
        result = 31 * result + straightStitch.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StrandCounts) return false
        val that = other
        if (fullStitch != that.fullStitch) return false
        if (halfStitch != that.halfStitch) return false
        if (quarterStitch != that.quarterStitch) return false
        if (backStitch != that.backStitch) return false
        if (frenchKnot != that.frenchKnot) return false
        if (petiteStitch != that.petiteStitch) return false
        if (specialtyStitch != that.specialtyStitch) return false
        return straightStitch == that.straightStitch
    }

    companion object {
        /**
         * Zero counts as unset, so a zero in the ColorRange is never kept; the fallback is used
         * instead.
         */
        private fun firstNonZero(value0: Int, fallback: Int): Int {
            return if (value0 != 0) value0 else fallback
        }
    }
}
