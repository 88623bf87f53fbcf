/*
 * Shows a palette's name, or the text "null" when there is none; parsing maps the text to a code
 * and looks that code up in PaletteRegistry.
 */
package paradise.controller

import javafx.util.StringConverter

import paradise.model.PaletteRegistry
import paradise.model.ThreadBrand

/**
 * Отображение названия палитры
 */
class PaletteNameConverter : StringConverter<ThreadBrand>() {
	override fun toString(palette: ThreadBrand?): String {
		return palette?.name ?: "null"
	}

	override fun fromString(text: String?): ThreadBrand? {
		text?.let {
			return PaletteRegistry.findByCode(PaletteRegistry.codeOf(text))
		}
		// Null text returns null without any registry lookup.
		return null
	}
}
