package paradise.controller

import javafx.util.StringConverter
import paradise.model.PaletteRegistry
import paradise.model.ThreadColor2

class ThreadColorConverter : StringConverter<ThreadColor2?>() {
    override fun toString(value: ThreadColor2?): String {
        // A null value shows as the text "null".
        return value?.name ?: "null"
    }

    override fun fromString(string: String?): ThreadColor2? {
        return if(string != null)
            // Text is reduced to a code before lookup, so only the code part of the text decides
            // the match.
            PaletteRegistry.findByCode(PaletteRegistry.codeOf(string))
        else
            null
    }
}
