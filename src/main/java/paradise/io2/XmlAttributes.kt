package paradise.io2

import com.ximpleware.NavException
import com.ximpleware.VTDNav

/**
 * Attribute reads on the current element of a VTD navigator.
 */
object XmlAttributes {

    /** The attribute value, or "" when the element has no such attribute. */
    @JvmStatic
    @Throws(NavException::class)
    fun getStringAttr(nav: VTDNav, name: String): String {
        val index = nav.getAttrVal(name)
        return if (index == -1) "" else nav.toString(index)
    }

    /** The attribute read as a number and doubled, so "2.5" gives 5 (half-cell units). */
    @JvmStatic
    @Throws(NavException::class)
    fun getDoubledFloatAttr(nav: VTDNav, name: String): Int {
        // A missing attribute reads as "", which toFloat rejects; "1.7" gives 3 after truncation.
        return (getStringAttr(nav, name).toFloat() * 2).toInt()
    }
}
