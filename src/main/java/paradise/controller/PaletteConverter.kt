package paradise.controller

import javafx.util.StringConverter

import paradise.model.ThreadColor2

/**
 * Преобразование палитры в строку и обратно
 */
class PaletteConverter : StringConverter<ThreadColor2>() {
	override fun toString(palette: ThreadColor2?): String {
		// A null palette throws NullPointerException.
		return palette!!.name
	}

	override fun fromString(string: String?): ThreadColor2 {
		// Builds a new palette with code 0 instead of looking one up. Null text becomes an empty
		// name.
		return ThreadColor2().apply { name = string ?: ""; code = 0 }
	}
}
