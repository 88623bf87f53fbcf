/*
 * Loads thread palettes from a bundled JSON resource the first time the object is used, then
 * answers lookups by numeric code or by name. A palette's own code is matched by scanning the list
 * in load order, and any PM codes after the first go into a map that is consulted only when that
 * scan finds nothing. If loading throws IOException, the stack trace is printed and both the list
 * and the map stay empty, so code lookups return null.
 */
package paradise.model

import java.io.IOException
import java.util.LinkedHashMap
import java.util.Locale
import paradise.adapter.PaletteFile

object PaletteRegistry {
    private val _colors = ArrayList<ThreadBrand>()
    private val colorsByPmCode = LinkedHashMap<Int, ThreadBrand>()

    init {
        try {
            val loaded = PaletteFile.loadFromResource("colors/palettes.json")
            for (color in loaded) {
                // Every PM code after the first also resolves to this palette
                if (color.pmCodes.size > 1) {
                    for (i in 1 until color.pmCodes.size) {
                        colorsByPmCode[color.pmCodes[i]] = color
                    }
                }
            }
            _colors.addAll(loaded)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    val colors: List<ThreadBrand> get() = _colors

    /**
     * Returns null when no palette has the code; otherwise it returns whatever that palette's
     * findColor gives for the name.
     */
    fun findEntry(code: Int, name: String): Floss? {
        val thread = findByCode(code) ?: return null
        return thread.findColor(name)
    }

    /**
     * Own codes take priority over extra PM codes: the map is checked only after no palette in the
     * list matches.
     */
    @JvmStatic
    fun findByCode(code: Int): ThreadBrand? {
        for (c in _colors) {
            if (c.code == code) return c
        }
        return colorsByPmCode[code]
    }

    fun getColorOrDefault(code: Int): ThreadBrand {
        // Falls back to the palette with code 0; the !! throws when that palette is missing as
        // well.
        return findByCode(code) ?: findByCode(0)!!
    }

    /**
     * When no palette matches, the code is returned as decimal text, so 999 with no match gives
     * "999".
     */
    fun nameOf(code: Int, isThread: Boolean): String {
        val color = findByCode(code)
        return color?.name ?: code.toString()
    }

    /**
     * Substring checks on the lowercased name run before any exact name match, so a name
     * containing "dmc" returns 0 even when another palette's name equals it exactly. Names that
     * match nothing also return 0.
     */
    fun codeOf(name: String): Int {
        val lower = name.lowercase(Locale.getDefault())
        if (lower.contains("dmc")) return 0
        if (lower.contains("anc")) return 1
        if (lower.contains("gamma")) return 92
        if (lower.contains("pnk")) return 143
        if (lower.contains("пнк")) return 143
        if (lower.contains("dimensions")) return 149
        if (lower.contains("mill hill")) return 200
        if (lower.contains("millhill")) return 200
        if (lower.contains("mhg")) return 200
        if (lower.contains("luca")) return 152
        if (lower.contains("kreinik_j1")) return 51
        if (lower.contains("kreinik_bf")) return 18
        if (lower.contains("#")) return 251

        for (c in _colors) {
            if (c.name.equals(name, ignoreCase = true)) {
                return c.code
            }
        }
        return 0
    }
}
