/*
 * Holds the options a replace dialog collects; the defaults are brand code 251, leading-zero
 * number replacement, and no color or blend replacement.
 */
package paradise.controller

data class GenericOptions(
    val prefix: String = "",
    val colorName: String = "",
    val brandCode: Int = 251,
    val replaceNumbers: NumberReplaceMode = NumberReplaceMode.REPLACE_LEADING_ZEROS,
    val replaceColors: ColorReplaceMode = ColorReplaceMode.NO_REPLACE,
    val replaceBlends: BlendReplaceMode = BlendReplaceMode.NO_REPLACE,
    val useSameSolidCodes: Boolean = false,
    val useSolidCodesInBlends: Boolean = false
)
