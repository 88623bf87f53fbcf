/*
 * Converts a ThreadBrand to its name and back; parsing builds a fresh brand holding only the name,
 * with code 0.
 */
package paradise.controller

import javafx.util.StringConverter

import paradise.model.ThreadBrand

/**
 * Преобразование палитры в строку и обратно
 */
class PaletteConverter : StringConverter<ThreadBrand>() {
	override fun toString(palette: ThreadBrand?): String {
		// A null palette throws NullPointerException here.
		return palette!!.name
	}

	override fun fromString(string: String?): ThreadBrand {
		// Null text becomes an empty name.
		return ThreadBrand().apply { name = string ?: ""; code = 0 }
	}
}
