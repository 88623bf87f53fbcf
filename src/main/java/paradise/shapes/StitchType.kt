package paradise.shapes

/**
 * Every stitch kind the model knows. The code written to files is the position in this list
 * (toCode / StitchKindFactory.fromCode); flagValue is the bit an XSD small cell sets for the kind.
 */
enum class StitchType(@JvmField val flagValue: Int = 0) {
    /**
     * Codes are positions in this list, so inserting or reordering entries changes what saved
     * codes mean.
     */
    Full,
    HalfTop(1),
    HalfBottom(2),
    QuarterTL(4),
    QuarterBL(8),
    QuarterTR(16),
    QuarterBR(32),
    PetiteTL(64),
    PetiteBL(128),
    PetiteTR(256),
    PetiteBR(512),
    /**
     * From here on, kinds keep flagValue 0, so no XSD small-cell bit selects them.
     */
    SplitHorizontalTL,
    SplitHorizontalBL,
    SplitHorizontalTR,
    SplitHorizontalBR,
    SplitVerticalTL,
    SplitVerticalBL,
    SplitVerticalTR,
    SplitVerticalBR,
    DiagonalTL,
    DiagonalBL,
    DiagonalTR,
    DiagonalBR,
    StraddleTL,
    StraddleBL,
    StraddleTR,
    StraddleBR,
    BackStitch,
    StraightStitch,
    SpecialtyStitch,
    FrenchKnot,
    Bead,
    Unknown;

    /**
     * For example, QuarterTL gives 3.
     */
    fun toCode(): Int = ordinal

    companion object StitchKindFactory {
        // XSD small-cell flag bits, in the order of the colour bytes that follow them.
        const val HALF_TOP_FLAG = 1
        const val HALF_BOTTOM_FLAG = 2
        const val QUARTER_TL_FLAG = 4
        const val QUARTER_BL_FLAG = 8
        const val QUARTER_TR_FLAG = 16
        const val QUARTER_BR_FLAG = 32
        const val PETITE_TL_FLAG = 64
        const val PETITE_BL_FLAG = 128
        const val PETITE_TR_FLAG = 256
        const val PETITE_BR_FLAG = 512
        /**
         * Same as the flagValue of kinds with no bit.
         */
        const val DEFAULT = 0

        /** A code outside the list reads as Unknown. */
        @JvmStatic
        fun fromCode(code: Int): StitchType = entries.getOrElse(code) { Unknown }
    }
}
