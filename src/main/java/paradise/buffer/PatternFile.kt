/*
 * Reads and writes a cross-stitch pattern as a sequence of tagged chunks, on top of the
 * ChunkedFileCodec base. Each payload class pairs a four-character tag with a load that fills
 * model objects from a ChunkBuffer and a trailer that writes the same fields. Fields are matched
 * purely by position, so every load and trailer pair must stay in step field by field. writeBody
 * and readBody walk the sections in one fixed order: header, fabric, info, materials, the stitch
 * collections, specialty pages, then legend materials. The header chunk stores the format
 * signature in the shared header field, and readBody checks that field before reading further. The
 * Loader companion wraps the whole read, turning a rejected signature or any exception into null.
 */
package paradise.buffer

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.zip.DataFormatException
import kotlin.math.roundToInt
import paradise.geometry.PdfPoint
import paradise.fabric.Fabric
import paradise.io2.BigEndianReader
import paradise.model.BlendColor
import paradise.model.Material
import paradise.model.Symbols
import paradise.model.StrandCounts
import paradise.notes.MaterialNotes
import paradise.notes.PatternInfo
import paradise.pattern2.CrossStitchPattern
import paradise.shapes.Circle
import paradise.shapes.Page
import paradise.shapes.Piece
import paradise.shapes.Polygon
import paradise.shapes.Rectangle2
import paradise.shapes.StitchType

class PatternFile(
    val pattern: CrossStitchPattern,
) : ChunkedFileCodec() {

    /**
     * Filled by HeaderChunk.load during readBody and compared against the signature straight
     * after; it stays at its initial value until a header section has been read.
     */
    private var header = ""

    /**
     * Guards every count read from a chunk before that count sizes an array. Callers pass the
     * payload's byte length as the limit, so a count can never exceed the number of bytes
     * available. For a 120-byte payload, a count of 500 or of -3 throws DataFormatException, while
     * 0 yields an empty array.
     */
    private fun checkCount(count: Int, limit: Int): Int {
        if (count < 0 || count > limit)
            throw DataFormatException("Invalid element count: $count")
        return count
    }

    /**
     * Holds six free-text pattern fields as strings. Load reads them back in exactly the order the
     * trailer writes them, so a new field has to be appended to both at the same position.
     */
    inner class InfoChunk(private val info: PatternInfo) : BytePayload() {
        private val tag = "INFO".toByteArray(Charsets.UTF_8)

        override val header: ByteArray
            get() = tag
        override fun load(value: ByteArray) = ChunkBuffer(value).run {
                info.patternName = getString()
                info.designedBy = getString()
                info.company = getString()
                info.copyright = getString()
                info.notes = getString()
                info.fabricName = getString()
            }

        override val trailer: ByteArray
            get() = ChunkBuffer().run {
                writeString(info.patternName)
                writeString(info.designedBy)
                writeString(info.company)
                writeString(info.copyright)
                writeString(info.notes)
                writeString(info.fabricName)
                toByteArray()
            }
    }

    /**
     * Fabric settings: three short fields, one int colour and three strings, matched by position
     * between load and trailer.
     */
    inner class FabricChunk(private val fabric: Fabric) : BytePayload() {
        private val tag = "FBRK".toByteArray(Charsets.UTF_8)

        override val header: ByteArray
            get() = tag
        override fun load(value: ByteArray) = ChunkBuffer(value).run {
                fabric.type = readUShort()
                fabric.stitchesPerInch = readShort()
                fabric.colorCode = readUShort()
                fabric.color = readInt()
                fabric.fabricName = getString()
                fabric.colorName = getString()
                fabric.brandName = getString()
            }

        override val trailer: ByteArray
            get() = ChunkBuffer().run {
                writeShort(fabric.type)
                writeShort(fabric.stitchesPerInch)
                writeShort(fabric.colorCode)
                writeInt(fabric.color)
                writeString(fabric.fabricName)
                writeString(fabric.colorName)
                writeString(fabric.brandName)
                toByteArray()
            }
    }

    /**
     * Carries the format signature plus the pattern dimensions. Its own header property is the
     * tag, so load reaches the codec's signature field through this@PatternFile.
     */
    private inner class HeaderChunk(
        private val pattern: CrossStitchPattern,
    ) : BytePayload() {
        private val tag = "PTRN".toByteArray(Charsets.UTF_8)

        override val header: ByteArray
            get() = tag
        override fun load(value: ByteArray) = ChunkBuffer(value).run {
                // Stored on the outer codec so that readBody can reject the file as soon as this
                // section has been read.
                this@PatternFile.header = getString()
                pattern.width = readShort()
                pattern.height = readShort()
            }

        /**
         * After the signature and size, the trailer appends the collection counts and the fabric's
         * stitches per inch. Load reads only the first three values and leaves the rest of the
         * payload unread.
         */
        override val trailer: ByteArray
            get() = ChunkBuffer().run {
                writeString("CrossStitchParadise")
                writeShort(pattern.width)
                writeShort(pattern.height)
                writeShort(pattern.blocks.size)
                writeShort(pattern.fullStitches.size)
                writeShort(pattern.backStitches.size)
                writeShort(pattern.frenchKnots.size)
                writeShort(pattern.beads.size)
                writeShort(pattern.specialtyStitches.size)
                writeShort(pattern.fabric.stitchesPerInch)
                toByteArray()
            }
    }

    /**
     * Reads or writes one material list. When useAlternate is true it uses pattern.legendBlocks
     * instead of pattern.blocks, so the same class serves both the main materials section and the
     * trailing legend section.
     */
    private inner class MaterialsChunk(
        private val pattern: CrossStitchPattern,
        private val useAlternate: Boolean,
    ) : BytePayload() {
        private val tag = "MATS".toByteArray(Charsets.UTF_8)

        override val header: ByteArray
            get() = tag
        override fun load(value: ByteArray) = ChunkBuffer(value).run {
                // Materials follow one another in a single buffer. Each one is followed inline by
                // its strands, symbols and notes sub-chunks and then its blend list, so the
                // leading count is the only framing and every field must be consumed in write
                // order.
                val newBlocks = Array(checkCount(readShort(), value.size)) {
                    Material().apply {
                        id = readUShort()
                        index = readUShort()
                        organizerIndex = readUShort()
                        brandCode = readUShort()
                        color = readInt()
                        colorCode = getString()
                        colorName = getString()
                        fontName = getString()
                        // These nested chunks are read from the same buffer in the order the
                        // trailer emits them: strands, then symbols, then notes.
                        readChunk(StrandsChunk(strands))
                        readChunk(SymbolsChunk(symbols))
                        readChunk(NotesChunk(notes))
                        isBead = readBoolean()
                        // Bead dimensions are stored in tenths
                        if (isBead) {
                            // A stored value of 25 becomes 2.5. The trailer multiplies by ten and
                            // rounds, so 2.54 is written as 25 and reads back as 2.5.
                            beadDiameter = readShort() / 10f
                            beadLength = readShort() / 10f
                        }
                        // The blend count is a single byte. At zero, the material keeps whatever
                        // blends array it was constructed with.
                        val blends = readByte()
                        if (blends > 0)
                            this.blends = Array(blends) { BlendColor().also { readChunk(BlendChunk(it)) } }
                    }
                }
                // The array is assigned wholesale, replacing any materials already held in that
                // slot of the pattern.
                if (useAlternate) {
                    pattern.legendBlocks = newBlocks
                } else {
                    pattern.blocks = newBlocks
                }
            }

        override val trailer: ByteArray
            get() = ChunkBuffer().run {
                writeShort((if (useAlternate) pattern.legendBlocks else pattern.blocks).size)
                (if (useAlternate) pattern.legendBlocks else pattern.blocks).forEach { material ->
                    writeShort(material.id)
                    writeShort(material.index)
                    writeShort(material.organizerIndex)
                    writeShort(material.brandCode)
                    writeInt(material.color)
                    writeString(material.colorCode)
                    writeString(material.colorName)
                    writeString(material.fontName)
                    writeChunk(StrandsChunk(material.strands))
                    writeChunk(SymbolsChunk(material.symbols))
                    writeChunk(NotesChunk(material.notes))
                    writeBoolean(material.isBead)
                    if (material.isBead) {
                        // Rounds to the nearest tenth before writing, the inverse of the division
                        // by ten in load.
                        writeShort((material.beadDiameter * 10f).roundToInt())
                        writeShort((material.beadLength * 10f).roundToInt())
                    }
                    // The count is written unconditionally so that load always has a byte to read.
                    // The blend sub-chunks follow only when hasBlends() reports some.
                    writeByte(material.blends.size)
                    if (material.hasBlends()) {
                        material.blends.forEach {
                            writeChunk(BlendChunk(it))
                        }
                    }
                }
                toByteArray()
            }
    }

    /**
     * Full stitches: each record holds column, row, kind code and the id of its material. The
     * material is resolved with findBlockById, and the !! turns an unknown id into an exception.
     * Because of this lookup, the materials section must come before the stitch sections, as it
     * does in readBody.
     */
    inner class StitchesChunk(
        private val pattern: CrossStitchPattern,
    ) : BytePayload() {
        private val tag = "STCH".toByteArray(Charsets.UTF_8)

        override val header: ByteArray
            get() = tag
        override fun load(value: ByteArray) = ChunkBuffer(value).run {
                pattern.fullStitches = Array(checkCount(readInt(), value.size)) {
                    // Column and row are read into locals first because Piece takes the kind as
                    // its first argument, while the kind code comes after them in the record.
                    val column = readUShort()
                    val row = readUShort()
                    Piece(
                        StitchType.StitchKindFactory.fromCode(readUShort()),
                        column,
                        row,
                        pattern.findBlockById(readUShort())!!
                    )
                }
            }

        override val trailer: ByteArray
            get() = ChunkBuffer(pattern.fullStitches.size shl 3).run {
                writeInt(pattern.fullStitches.size)
                pattern.fullStitches.forEach {
                    writeShort(it.column)
                    writeShort(it.row)
                    writeShort(it.kind.toCode())
                    writeShort(it.part.id)
                }
                toByteArray()
            }
    }

    /**
     * Backstitches are line segments stored as two endpoints, a kind code and a material id. The
     * endpoints are read into locals first because the constructor expects the kind before them.
     */
    inner class BackstitchChunk(
        private val pattern: CrossStitchPattern,
    ) : BytePayload() {
        private val tag = "BACK".toByteArray(Charsets.UTF_8)

        override val header: ByteArray
            get() = tag
        override fun load(value: ByteArray) = ChunkBuffer(value).run {
                pattern.backStitches = Array(checkCount(readInt(), value.size)) {
                    val x1 = readUShort()
                    val y1 = readUShort()
                    val x2 = readUShort()
                    val y2 = readUShort()
                    Rectangle2(
                        StitchType.StitchKindFactory.fromCode(readUShort()),
                        x1,
                        y1,
                        x2,
                        y2,
                        pattern.findBlockById(readUShort())!!,
                    )
                }
            }

        override val trailer: ByteArray
            get() = ChunkBuffer().run {
                writeInt(pattern.backStitches.size)
                pattern.backStitches.forEach {
                    writeShort(it.x1)
                    writeShort(it.y1)
                    writeShort(it.x2)
                    writeShort(it.y2)
                    writeShort(it.kind.toCode())
                    writeShort(it.part.id)
                }
                toByteArray()
            }

    }

    /**
     * Two arrays share this chunk: French knots, then beads, each prefixed by its own int count.
     * Knots store no radius and are rebuilt with radius 0, while beads carry a radius between row
     * and kind.
     */
    inner class NodesChunk(
        private val pattern: CrossStitchPattern
    ) : BytePayload() {
        private val tag = "NODE".toByteArray(Charsets.UTF_8)

        override val header: ByteArray
            get() = tag
        override fun load(value: ByteArray) = ChunkBuffer(value).run {
                pattern.frenchKnots = Array(checkCount(readInt(), value.size)) {
                    val column = readUShort()
                    val row = readUShort()
                    Circle(
                        StitchType.StitchKindFactory.fromCode(readUShort()),
                        column,
                        row,
                        0,
                        pattern.findBlockById(readUShort())!!,
                    )
                }
                // This count is checked against the whole payload length, not against the bytes
                // left after the knots.
                pattern.beads = Array(checkCount(readInt(), value.size)) {
                    val column = readUShort()
                    val row = readUShort()
                    val radius = readUShort()
                    Circle(
                        StitchType.StitchKindFactory.fromCode(readUShort()),
                        column,
                        row,
                        radius,
                        pattern.findBlockById(readUShort())!!,
                    )
                }
            }

        override val trailer: ByteArray
            get() = ChunkBuffer().run {
                writeInt(pattern.frenchKnots.size)
                pattern.frenchKnots.forEach {
                    writeShort(it.column)
                    writeShort(it.row)
                    writeShort(it.kind.toCode())
                    writeShort(it.part.id)
                }
                writeInt(pattern.beads.size)
                pattern.beads.forEach {
                    writeShort(it.column)
                    writeShort(it.row)
                    writeShort(it.radius)
                    writeShort(it.kind.toCode())
                    writeShort(it.part.id)
                }
                toByteArray()
            }
    }

    /**
     * Specialty stitches are pages, each with a name, label, note and three nested shape lists.
     * Every shape inherits the page's material, so only the page stores a material id; rectangles
     * and circles store just their geometry and a kind code.
     */
    inner class SpecialChunk(
        private val pattern: CrossStitchPattern,
    ) : BytePayload() {
        private val tag = "SPEC".toByteArray(Charsets.UTF_8)

        override val header: ByteArray
            get() = tag
        override fun load(value: ByteArray) = ChunkBuffer(value).run {
                pattern.specialtyStitches = Array(checkCount(readInt(), value.size)) { e ->
                    val column = readUShort()
                    val row = readUShort()
                    val kind = StitchType.StitchKindFactory.fromCode(readUShort())
                    val part = pattern.findBlockById(readUShort())!!
                    val name = getString()
                    val label = getString()
                    val note = getString()

                    Page(kind, column, row, part).apply {
                        this.name = name
                        this.label = label
                        this.note = note
                        // Every nested count is checked against the full payload size, the same
                        // bound used for the outer count.
                        polygons = Array(checkCount(readInt(), value.size)) {
                            Polygon(
                                Array(checkCount(readInt(), value.size)) {
                                    PdfPoint().apply {
                                        // Points are stored as doubles and narrowed to float on
                                        // load. The trailer widens the floats, so a saved point
                                        // reads back unchanged.
                                        x = readDouble().toFloat()
                                        y = readDouble().toFloat()
                                    }
                                },
                                part,
                            )
                        }
                        rectangles = Array(checkCount(readInt(), value.size)) {
                            val x1 = readUShort()
                            val y1 = readUShort()
                            val x2 = readUShort()
                            val y2 = readUShort()
                            Rectangle2(
                                StitchType.StitchKindFactory.fromCode(readUShort()),
                                x1,
                                y1,
                                x2,
                                y2,
                                part,
                            )
                        }
                        circles = Array(checkCount(readInt(), value.size)) {
                            val column = readUShort()
                            val row = readUShort()
                            val radius = readUShort()
                            Circle(
                                StitchType.StitchKindFactory.fromCode(readUShort()),
                                column,
                                row,
                                radius,
                                part,
                            )
                        }
                        // Called only after all three shape arrays are assigned, so the bounds
                        // cover every polygon, rectangle and circle of the page.
                        updateBounds()
                    }
                }
            }

        override val trailer: ByteArray
            get() = ChunkBuffer().run {
                writeInt(pattern.specialtyStitches.size)
                pattern.specialtyStitches.forEach {
                    writeShort(it.column)
                    writeShort(it.row)
                    writeShort(it.kind.toCode())
                    writeShort(it.part.id)
                    writeString(it.name)
                    writeString(it.label)
                    writeString(it.note)
                    writeInt(it.polygons.size)
                    it.polygons.forEach { pol ->
                        writeInt(pol.points.size)
                        pol.points.forEach { p ->
                            writeDouble(p.x.toDouble())
                            writeDouble(p.y.toDouble())
                        }
                    }
                    writeInt(it.rectangles.size)
                    it.rectangles.forEach { r ->
                        writeShort(r.x1)
                        writeShort(r.y1)
                        writeShort(r.x2)
                        writeShort(r.y2)
                        writeShort(r.kind.toCode())
                    }
                    writeInt(it.circles.size)
                    it.circles.forEach { c ->
                        writeShort(c.column)
                        writeShort(c.row)
                        writeShort(c.radius)
                        writeShort(c.kind.toCode())
                    }
                }
                toByteArray()
            }
    }

    /**
     * A plain nested class rather than an inner one, so it needs no PatternFile instance; the
     * materials chunk builds one per material. It holds eight one-byte strand counts in a fixed
     * order.
     */
    class StrandsChunk(private val labels: StrandCounts) : BytePayload() {
        private val tag = "STRN".toByteArray(Charsets.UTF_8)

        override val header: ByteArray
            get() = tag
        override fun load(value: ByteArray) = ChunkBuffer(value).run {
                labels.fullStitch = readByte()
                labels.halfStitch = readByte()
                labels.quarterStitch = readByte()
                labels.backStitch = readByte()
                labels.frenchKnot = readByte()
                labels.petiteStitch = readByte()
                labels.specialtyStitch = readByte()
                labels.straightStitch = readByte()
            }

        override val trailer: ByteArray
            get() = ChunkBuffer().run {
                writeByte(labels.fullStitch)
                writeByte(labels.halfStitch)
                writeByte(labels.quarterStitch)
                writeByte(labels.backStitch)
                writeByte(labels.frenchKnot)
                writeByte(labels.petiteStitch)
                writeByte(labels.specialtyStitch)
                writeByte(labels.straightStitch)
                toByteArray()
            }
    }

    /**
     * Nine per-stitch-type note strings. Their order differs from StrandsChunk's, with straight
     * and specialty coming before petite here, so each chunk's load and trailer have to be kept in
     * step on their own terms.
     */
    class NotesChunk(private val note: MaterialNotes) : BytePayload() {
        private val tag = "NOTE".toByteArray(Charsets.UTF_8)

        override val header: ByteArray
            get() = tag
        override fun load(value: ByteArray) = ChunkBuffer(value).run {
                note.fullStitchNote = getString()
                note.halfStitchNote = getString()
                note.quarterStitchNote = getString()
                note.backStitchNote = getString()
                note.frenchKnotNote = getString()
                note.straightStitchNote = getString()
                note.specialtyStitchNote = getString()
                note.petiteStitchNote = getString()
                note.beadsNote = getString()
            }

        override val trailer: ByteArray
            get() = ChunkBuffer().run {
                writeString(note.fullStitchNote)
                writeString(note.halfStitchNote)
                writeString(note.quarterStitchNote)
                writeString(note.backStitchNote)
                writeString(note.frenchKnotNote)
                writeString(note.straightStitchNote)
                writeString(note.specialtyStitchNote)
                writeString(note.petiteStitchNote)
                writeString(note.beadsNote)
                toByteArray()
            }
    }

    /**
     * Six short values followed by two int colours. quaternaryValue is stored before
     * tertiaryValue, and it is that position in the stream, not the name, that ties each value to
     * its field.
     */
    class SymbolsChunk(private val symbols: Symbols) : BytePayload() {
        private val tag = "SYMB".toByteArray(Charsets.UTF_8)

        override val header: ByteArray
            get() = tag
        override fun load(value: ByteArray) = ChunkBuffer(value).run {
                symbols.code = readShort()
                symbols.primaryValue = readShort()
                symbols.secondaryValue = readShort()
                symbols.quaternaryValue = readShort()
                symbols.tertiaryValue = readShort()
                symbols.quinaryValue = readShort()
                symbols.symbolColor = readInt()
                symbols.backgroundColor = readInt()
            }

        override val trailer: ByteArray
            get() = ChunkBuffer().run {
                writeShort(symbols.code)
                writeShort(symbols.primaryValue)
                writeShort(symbols.secondaryValue)
                writeShort(symbols.quaternaryValue)
                writeShort(symbols.tertiaryValue)
                writeShort(symbols.quinaryValue)
                writeInt(symbols.symbolColor)
                writeInt(symbols.backgroundColor)
                toByteArray()
            }
    }

    /**
     * One colour of a blend: brand code, colour, strand count as a byte, organizer index, then the
     * code and name strings.
     */
    class BlendChunk(private val blend: BlendColor) : BytePayload() {
        private val tag = "BLND".toByteArray(Charsets.UTF_8)

        override val header: ByteArray
            get() = tag
        override fun load(value: ByteArray) = ChunkBuffer(value).run {
                blend.brandCode = readUShort()
                blend.color = readInt()
                blend.strand = readByte()
                blend.organizerIndex = readUShort()
                blend.colorCode = getString()
                blend.colorName = getString()
            }

        override val trailer: ByteArray
            get() = ChunkBuffer().run {
                writeShort(blend.brandCode)
                writeInt(blend.color)
                writeByte(blend.strand)
                writeShort(blend.organizerIndex)
                writeString(blend.colorCode)
                writeString(blend.colorName)
                toByteArray()
            }
    }

    /**
     * Always saves with version 2, the version at which readBody expects the trailing legend
     * materials section.
     */
    @Throws(IOException::class)
    fun save(file: File, key: ByteArray?) = save(file, version = 2, key)

    /**
     * Names the pattern after the given path and marks it hidden.
     */
    override fun onOpen(path: String) {
        pattern.name = path
        pattern.hidden = true
    }

    @Throws(IOException::class)
    override fun writeBody(file: RandomAccessFile) {
        writeSection(file, HeaderChunk(pattern))
        writeSection(file, FabricChunk(pattern.fabric))
        writeSection(file, InfoChunk(pattern.info))
        writeSection(file, MaterialsChunk(pattern, false))
        writeSection(file, StitchesChunk(pattern))
        writeSection(file, BackstitchChunk(pattern))
        writeSection(file, NodesChunk(pattern))
        writeSection(file, SpecialChunk(pattern))
        writeSection(file, MaterialsChunk(pattern, true))
    }

    @Throws(DataFormatException::class, IOException::class)
    override fun readBody(reader: BigEndianReader, version: Int): Boolean {
        readSection(reader, HeaderChunk(pattern))
        // Reject files that do not carry the format signature
        if (!header.equals("CrossStitchParadise", ignoreCase = true))
            return false
        readSection(reader, FabricChunk(pattern.fabric))
        readSection(reader, InfoChunk(pattern.info))
        readSection(reader, MaterialsChunk(pattern, false))
        readSection(reader, StitchesChunk(pattern))
        readSection(reader, BackstitchChunk(pattern))
        readSection(reader, NodesChunk(pattern))
        readSection(reader, SpecialChunk(pattern))
        // Legend materials are only present from format version 2 on
        if (version >= 2)
            readSection(reader, MaterialsChunk(pattern, true))

        return true
    }

    /**
     * load is the entry point for opening a file. It builds a fresh pattern named after the file's
     * absolute path and asks the codec to read into it.
     */
    companion object Loader {
        fun load(file: File, key: ByteArray?): CrossStitchPattern? {
            val codec = PatternFile(CrossStitchPattern(file.absolutePath))
            return try {
                // The pattern is returned only when the codec reports success. A false result,
                // such as a signature mismatch, gives null.
                if (codec.load(file, key)) {
                    codec.pattern
                } else {
                    null
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }
}
