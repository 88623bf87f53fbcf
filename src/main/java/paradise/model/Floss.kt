/*
 * Holds one floss or bead color entry as a mutable data class, so equality and copy cover every
 * constructor field.
 */
package paradise.model

/**
 * The useInConverter default is computed once from the constructor arguments, so changing
 * isMetallic or isMultiColor later leaves it unchanged.
 */
data class Floss(
    @JvmField var brandCode: Int = -1,
    @JvmField var brandName: String = "",
    @JvmField var colorCode: String = "",
    @JvmField var colorName: String = "",
    @JvmField var color: Int = 0,
    @JvmField var isBead: Boolean = false,
    @JvmField var index: Int = 0,
    var brandShortCode: String = "",
    var isMetallic: Boolean = false,
    var isMultiColor: Boolean = false,
    // Defaults to true only for plain single-color flosses.
    var useInConverter: Boolean = !isMetallic && !isMultiColor
)
