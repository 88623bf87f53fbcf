/*
 * Identifies a distinct thread color by its brand and its color code, ignoring case in the code,
 * so it can key sets and maps while also carrying display fields.
 */
package paradise.model

import paradise.bc.Stored

/**
 * Holds information about a unique thread color used in a pattern
 */
class ThreadColor(@Stored var color: Int = 0,
                  @Stored var colorCode: String = "",
                  @Stored var brandCode: Int = 0,
                  @Stored var colorName: String = "",
                  @Stored var isBead: Boolean = false) {

    constructor(material: Material) : this(material.color, material.colorCode,
            material.brandCode, material.colorName, material.isBead)

    /**
     * Passes no isBead, so a color built from a blend always starts with isBead false.
     */
    constructor(blend: BlendColor) : this(blend.color, blend.colorCode,
            blend.brandCode, blend.colorName)

    /**
     * Lowercases the code before hashing so that codes equals treats as the same hash alike, for
     * example "B5200" and "b5200" with the same brand.
     */
    override fun hashCode(): Int {
        return colorCode.lowercase().hashCode().xor(brandCode)
    }

    /**
     * Only colorCode and brandCode decide equality, so two instances that differ only in color,
     * colorName or isBead are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null || other !is ThreadColor) return false
        return (colorCode.equals(other.colorCode, ignoreCase = true)
                && brandCode == other.brandCode)
    }

    override fun toString(): String {
        return "Color(color=$color, colorCode=$colorCode, brandCode=$brandCode, colorName=$colorName, isBead=$isBead)"
    }
}
