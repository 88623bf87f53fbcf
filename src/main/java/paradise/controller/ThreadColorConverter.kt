/*
 * Converts thread brands to and from text; a null brand shows as the text "null", and parsing
 * looks up a brand by the code derived from the string.
 */
package paradise.controller

import javafx.util.StringConverter
import paradise.model.PaletteRegistry
import paradise.model.ThreadBrand

class ThreadColorConverter : StringConverter<ThreadBrand?>() {
    override fun toString(value: ThreadBrand?): String {
        return value?.name ?: "null"
    }

    override fun fromString(string: String?): ThreadBrand? {
        // Null text yields no brand without querying the registry.
        return if(string != null)
            PaletteRegistry.findByCode(PaletteRegistry.codeOf(string))
        else
            null
    }
}
