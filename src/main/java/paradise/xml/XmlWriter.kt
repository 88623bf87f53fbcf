package paradise.xml

import java.io.Writer
import javax.xml.stream.XMLOutputFactory
import javax.xml.stream.XMLStreamWriter

/**
 * Writes an XmlDocument through the JDK StAX writer: each nesting level is indented by depth
 * copies of the indent string; empty elements are written as <a/> unless the flag asks for
 * <a></a>.
 */
class XmlWriter(private val out: Writer) {

    private var indent = ""
    private var expandEmpty = false
    /**
     * Level L is indented by L*depth copies. For example, indent "  " with depth 2 puts level 1 at
     * four spaces.
     */
    private var depth = 1

    fun setIndent(indent: String) {
        this.indent = indent
    }

    fun setExpandEmpty(expandEmpty: Boolean) {
        this.expandEmpty = expandEmpty
    }

    fun setDepth(depth: Int) {
        this.depth = depth
    }

    internal fun write(version: String, encoding: String, root: XmlDocument.Element?) {
        val xw = XMLOutputFactory.newInstance().createXMLStreamWriter(out)
        // Writes only the declaration; the bytes' real encoding is set by the Writer passed in.
        xw.writeStartDocument(encoding, version)
        if (root != null) writeElement(xw, root, 0)
        xw.writeCharacters("\n")
        xw.writeEndDocument()
        xw.flush()
    }

    private fun writeElement(xw: XMLStreamWriter, element: XmlDocument.Element, level: Int) {
        xw.writeCharacters("\n" + indent.repeat(level * depth))
        // StAX takes attributes only straight after a start or empty element, so they are written
        // next.
        if (element.children.isEmpty() && !expandEmpty) xw.writeEmptyElement(element.name)
        else xw.writeStartElement(element.name)
        for ((name, value) in element.attributes) xw.writeAttribute(name, value)
        // An empty element has no end tag to write.
        if (element.children.isEmpty() && !expandEmpty) return
        for (child in element.children) writeElement(xw, child, level + 1)
        // The closing tag goes on its own line only after children, so an expanded empty element
        // gives <a></a> on one line.
        if (element.children.isNotEmpty()) xw.writeCharacters("\n" + indent.repeat(level * depth))
        xw.writeEndElement()
    }
}
