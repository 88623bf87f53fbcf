package paradise.dither

/**
 * LAB colour difference mixed in by DistanceCalculator: ΔE76, ΔE94 or ΔE2000.
 */
enum class DistanceMethod {
    /**
     * Declaration order is the order of the distance choice box, which lists values().
     */
    LAB_DISTANCE,
    CIE94,
    CIE2000,
}
