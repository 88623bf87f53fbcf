/*
 * Converts between a floss and its color code text; parsing makes a new floss that holds only the
 * typed code, and a null floss shows as empty text.
 */
package paradise.controller

import javafx.util.StringConverter
import paradise.model.Floss

internal class ColorStringConverter: StringConverter<Floss>() {
    override fun toString(`object`: Floss?): String {
        return `object`?.colorCode ?: ""
    }

    override fun fromString(string: String): Floss {
        val floss = Floss()
        floss.colorCode = string
        return floss
    }
}
