package paradise.reader

import paradise.pattern2.CrossStitchPattern

/**
 * Reader for Cross Stitch Professional Platinum (.xsp) patterns, also used to tell what a .css
 * file holds.
 *
 * Nothing in this tree records the .xsp layout (no field list, magic number, writer or sample), so
 * no .xsp file is read here: loadPattern returns null, which its callers report as
 * "Unable to load this pattern" / loading_error.
 */
object PatternLoader {

    /**
     * Held in an object, so one setting applies to the whole process.
     */
    private var strict = false

    /** The "XSP half-stitch order" menu switch of the main window. */
    @JvmStatic
    fun setStrictMode(strictMode: Boolean) {
        strict = strictMode
    }

    @JvmStatic
    fun getStrictMode(): Boolean = strict

    /** paletteCode -1 keeps the file's palette; any other brand code replaces it. */
    @JvmStatic
    fun loadPattern(path: String, paletteCode: Int): CrossStitchPattern? = null

    /**
     * The extension to load a .css file as, from its first four bytes: an XSD header (first
     * little-endian word 0x510, or 0xFF 0xFF 0xFF 0xFF for a truncated one) gives "xsd", the DIZE
     * magic gives "dize"; anything else gives "", which no loader takes.
     */
    @JvmStatic
    fun detectExtension(header: ByteArray): String {
        // Kotlin bytes are signed; masking makes 0xFF read as 255, not -1.
        val b = header.map { it.toInt() and 0xFF }
        // Needs at least two bytes. all() checks every byte, so only a header made entirely of
        // 0xFF matches.
        if (b[0] == 0x10 && b[1] == 0x05 || b.all { it == 0xFF }) return "xsd"
        // Compares the whole array, so only an exactly four-byte header can match.
        if (String(header, Charsets.ISO_8859_1) == "DIZE") return "dize"
        return ""
    }
}
