package paradise.controller

import javafx.util.StringConverter

import paradise.model.PaletteRegistry
import paradise.model.ThreadColor2

/**
 * Отображение названия палитры
 */
class PaletteNameConverter : StringConverter<ThreadColor2>() {
	override fun toString(palette: ThreadColor2?): String {
		// A null palette is shown as the literal text "null".
		return palette?.name ?: "null"
	}

	override fun fromString(text: String?): ThreadColor2? {
		text?.let {
			// Finds the palette by the code derived from the text. Null text returns null.
			return PaletteRegistry.findByCode(PaletteRegistry.codeOf(text))
		}
		return null
	}
}
