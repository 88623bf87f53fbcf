/*
 * Holds a symbol's code, five alternative values, two colors and an index, plus an optional PDF
 * TextPosition and pixel buffer that are marked transient. The code and the values use 65535 as
 * the unset marker, and preferredValue and alternateValue walk them in a fixed order and return
 * the first one that is set. Because this is a data class, equals, hashCode and copy include every
 * constructor property, the transient ones as well. The secondary constructors either normalise a
 * single code or attach text-extraction data.
 */
package paradise.model

import org.apache.pdfbox.text.TextPosition
import paradise.dither.PixelBuffer

data class Symbols(
    @JvmField var code: Int = 65535,
    @JvmField var primaryValue: Int = 65535,
    @JvmField var secondaryValue: Int = 65535,
    @JvmField var quaternaryValue: Int = 65535,
    @JvmField var tertiaryValue: Int = 65535,
    @JvmField var quinaryValue: Int = 65535,
    @JvmField var symbolColor: Int = -16777216,
    @JvmField var backgroundColor: Int = -1,
    @JvmField var index: Int = 0,
    @Transient @JvmField var textPosition: TextPosition? = null,
    @Transient private var fontStyle: PixelBuffer? = null
) {
    /**
     * The soft hyphen U+00AD is stored as 256, and every other code point is kept unchanged.
     */
    constructor(unicode: Int) : this() {
        this.code = when (unicode) {
            0x00AD -> 256
            else -> unicode
        }
        this.primaryValue = 65535
        this.secondaryValue = 65535
        this.quaternaryValue = 65535
        this.tertiaryValue = 65535
        this.quinaryValue = 65535
    }

    /**
     * textBefore is stored as index; all five values keep their 65535 defaults.
     */
    constructor(unicode: Int, textBefore: Int, textPosition: TextPosition, fontStyle: PixelBuffer) : this() {
        this.code = unicode
        this.index = textBefore
        this.textPosition = textPosition
        this.fontStyle = fontStyle
    }

    fun getFontStyle(): PixelBuffer? {
        return this.fontStyle
    }

    fun setFontStyle(fontStyle: PixelBuffer?) {
        this.fontStyle = fontStyle
    }

    /**
     * Lookup order is code, primary, quaternary, then secondary. Tertiary and quinary are never
     * consulted.
     */
    fun preferredValue(): Int {
        if (this.code != 65535) return this.code
        if (this.primaryValue != 65535) return this.primaryValue
        if (this.quaternaryValue != 65535) return this.quaternaryValue
        if (this.secondaryValue != 65535) return this.secondaryValue
        return 65535
    }

    /**
     * This uses the same chain as preferredValue, but primary is tried before code.
     */
    fun alternateValue(): Int {
        // For example, code 65 with primaryValue 12 gives 12 here, while preferredValue gives 65.
        if (this.primaryValue != 65535) return this.primaryValue
        if (this.code != 65535) return this.code
        if (this.quaternaryValue != 65535) return this.quaternaryValue
        if (this.secondaryValue != 65535) return this.secondaryValue
        return 65535
    }

    /**
     * With a TextPosition present, the result is its unicode text; otherwise index 3 and code 65
     * give " 3 65".
     */
    override fun toString(): String {
        if (this.textPosition != null) {
            return this.textPosition!!.unicode
        }
        return " " + this.index + " " + this.code
    }

    companion object
}
