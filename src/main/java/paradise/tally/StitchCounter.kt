package paradise.tally

import paradise.shapes.Stitch
import paradise.shapes.StitchType

/** Counts stitches by group; kinds that share a group (e.g. full and straddle) share a counter. */
class StitchCounter {
    /**
     * Public fields with no reset method; PatternCounter replaces the whole counter instead.
     */
    @JvmField var stitches: Int = 0
    @JvmField var halfStitches: Int = 0
    @JvmField var quarterStitches: Int = 0
    @JvmField var petiteStitches: Int = 0
    @JvmField var splitStitches: Int = 0
    @JvmField var diagonalStitches: Int = 0
    @JvmField var backStitches: Int = 0
    @JvmField var straightStitches: Int = 0
    @JvmField var specialStitches: Int = 0
    @JvmField var beads: Int = 0
    @JvmField var frenchKnots: Int = 0

    /** Same grouping as Material.addStitch; Unknown changes no counter. */
    fun addStitch(stitch: Stitch) {
        // A kind missing from every branch falls to else and is silently uncounted, so new
        // StitchType entries need a branch here.
        when (stitch.kind) {
            // Straddle stitches add to the full-stitch counter, not a counter of their own.
            StitchType.Full, StitchType.StraddleTL, StitchType.StraddleBL, StitchType.StraddleTR, StitchType.StraddleBR -> stitches++
            StitchType.HalfTop, StitchType.HalfBottom -> halfStitches++
            StitchType.QuarterTL, StitchType.QuarterBL, StitchType.QuarterTR, StitchType.QuarterBR -> quarterStitches++
            StitchType.PetiteTL, StitchType.PetiteBL, StitchType.PetiteTR, StitchType.PetiteBR -> petiteStitches++
            StitchType.SplitHorizontalTL, StitchType.SplitHorizontalBL, StitchType.SplitHorizontalTR, StitchType.SplitHorizontalBR,
            StitchType.SplitVerticalTL, StitchType.SplitVerticalBL, StitchType.SplitVerticalTR, StitchType.SplitVerticalBR -> splitStitches++
            StitchType.DiagonalTL, StitchType.DiagonalBL, StitchType.DiagonalTR, StitchType.DiagonalBR -> diagonalStitches++
            StitchType.BackStitch -> backStitches++
            StitchType.StraightStitch -> straightStitches++
            StitchType.SpecialtyStitch -> specialStitches++
            StitchType.Bead -> beads++
            StitchType.FrenchKnot -> frenchKnots++
            else -> {}
        }
    }

    /** Every stitch placed in cells or as knots and beads; lines and specialty stitches are not included. */
    fun allStitchCount(): Int =
        stitches + halfStitches + quarterStitches + petiteStitches + splitStitches + diagonalStitches + frenchKnots + beads

    /** Back and straight stitches together, as the thread usage counts them. */
    fun backStitchCount(): Int = backStitches + straightStitches
}
