package paradise.resource

import java.io.InputStream
import java.util.HashMap
import java.util.Locale

import javafx.scene.text.Font
import paradise.geometry.DefaultFont
import paradise.model.Material

object FontLoader {

	fun loadFontFor(material: Material) {

		// load Material's Font
		var fontStream: InputStream? = null
		try {
			fontStream =
				javaClass.classLoader.getResourceAsStream("fonts/${material.fontName.lowercase(Locale.getDefault())}.ttf")
			// This runs even when the stream is null, and the null check below then sets it back
			// to true.
			material.defaultTypeface = false
		} catch (ex: Exception) {
			ex.printStackTrace()
		}

		// if Material's Font not found, use default font
		if (fontStream == null) {
			val defaultFontName = if (material.fontName.contains("Arial", ignoreCase = true)) {
				"Arial"
			} else if (material.fontName.contains("Times", ignoreCase = true)) {
				"Times New Roman"
			} else {
				"CrossStitch3"
			}
			// The path is built but never read. The material always gets DefaultFont here.
			val defaultFontPath = "fonts/${defaultFontName.lowercase(Locale.getDefault())}.ttf"
			material.typeface = DefaultFont()
			material.defaultTypeface = true
		}
	}

	@JvmField
	var fontCache: MutableMap<String, Font?> = HashMap()

	fun getFont(name: String?, size: Int): Font? {
		if (name == null) {
			return Font.getDefault()
		}
		// The cache key is the lowercased name plus the size, for example "arial_12".
		if (!fontCache.containsKey(name.lowercase(Locale.getDefault()) + "_" + size)) {
			var font: Font? = Font.loadFont(
				javaClass.classLoader.getResourceAsStream("fonts/" + name.lowercase(Locale.getDefault()) + ".ttf"),
				size.toDouble()
			)
			if (font == null) {
				// Unknown fonts fall back to CrossStitch3 at the same size. If CrossStitch3 is
				// also missing, its own call does not fall back again and caches null.
				if (!name.equals("CrossStitch3", ignoreCase = true)) font = getFont("CrossStitch3", size)
			}
			fontCache[name.lowercase(Locale.getDefault()) + "_" + size] = font
		}
		// A cached null still yields the platform default font.
		return fontCache[name.lowercase(Locale.getDefault()) + "_" + size] ?: Font.getDefault()
	}
}
