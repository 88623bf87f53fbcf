package paradise.xml

/**
 * In-memory XML tree built with child/attribute calls and written out through an XmlWriter.
 */
class XmlDocument {

    private var version = "1.0"
    private var encoding = "utf-8"
    /**
     * With no root, only the declaration and a newline are written.
     */
    private var root: Element? = null

    fun setVersion(version: String) {
        this.version = version
    }

    fun setEncoding(encoding: String) {
        this.encoding = encoding
    }

    /**
     * A second call replaces the root, and the earlier tree is dropped.
     */
    fun addRoot(name: String): Element = Element(name).also { root = it }

    fun writeTo(writer: XmlWriter) {
        writer.write(version, encoding, root)
    }

    /** An element; child() returns the new child, attribute() returns this element for chaining. */
    class Element(val name: String) {
        /**
         * Insertion order is the output order. Setting a name again overwrites its value but keeps
         * its first position.
         */
        val attributes = LinkedHashMap<String, String>()
        val children = ArrayList<Element>()

        fun child(name: String): Element = Element(name).also { children.add(it) }

        fun attribute(name: String, value: Any): Element {
            // Any value is stored via toString; for example, 3 becomes "3".
            attributes[name] = value.toString()
            return this
        }
    }
}
