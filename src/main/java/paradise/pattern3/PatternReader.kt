/*
 * Parses the first entry ending in "hkp" from a zip archive into a pattern. It reads a fixed
 * header, a palette with one entry per part, and a series of typed chunks, of which only types 0
 * (cell grid) and 3 (back-stitch segments) are kept. The zip is closed before the model is built,
 * and all data needed after that point lives in the reader's fields. Cells and segments whose
 * color index is out of range are skipped instead of raising an error.
 */
package paradise.pattern3

import java.io.File
import java.util.Date
import java.util.zip.ZipFile
import paradise.buffer.ChunkBuffer
import paradise.security.ContrastChecker
import paradise.pattern2.CrossStitchPattern

/**
 * Rejects negative counts before reading. A count of 0 returns an empty array and reads nothing.
 */
private inline fun <reified T> readArray(count: Int, read: () -> T): Array<T> {
    require(count >= 0) { "Invalid element count: $count" }
    val items = ArrayList<T>()
    repeat(count) { items.add(read()) }
    return items.toTypedArray()
}

class PatternReader(var file: File) {

    lateinit var colors:Array<PaletteEntry>
    var width:Int = 0
    var height:Int = 0
    var partCount:Int = 0
    var grid:LayerChunk? = null
    var backStitches:StitchChunk? = null
    init {
        colors = arrayOf()
    }
    fun parse() : CrossStitchPattern? {

        // `use` closes the archive on every path, including the early null returns.
        ZipFile(file).use { zip ->
            val entry = zip.entries().asSequence().firstOrNull { ContrastChecker.getExtension(it.name) == "hkp" } ?: return null

            val data = ChunkBuffer(ChunkBuffer.readAll(zip.getInputStream(entry)))
            when (data.readString(6)) {
                "HKP2.0", "HKP2.1" -> {
                    width = data.readInt()
                    height = data.readInt()
                    partCount = data.readInt()
                    val chunkCount = data.readInt()
                    data.readLong() // skipped

                    // Negative sizes end the parse with null before any palette entry is read.
                    // chunkCount is not checked here, and a negative value simply runs the loop
                    // zero times.
                    if (width < 0 || height < 0 || partCount < 0) return null

                    colors = readArray(partCount) { PaletteEntry(data) } // palette

                    data.readLong() // skipped

                    // Each chunk begins with a long that is skipped and a type byte. A later chunk
                    // of type 0 or 3 replaces an earlier one.
                    repeat(chunkCount) {
                        data.readLong()
                        val type = data.readUnsignedByte()
                        if (type == 0) grid = LayerChunk(data)
                        if (type == 3) backStitches = StitchChunk(data)
                    }

                    // Reads the trailing metadata so the stream is fully consumed, and the result
                    // is then dropped.
                    FileInfo(data)
                }
                else -> return null
            }
        }

        val pattern = CrossStitchPattern(file.path).apply {
            width = this@PatternReader.width
            height = this@PatternReader.height
            blocks = Array(partCount) { index -> StitchFactory.createPart(index, colors[index]) }
        }

        grid?.let { chunk ->
            val cells = pattern.width.toLong() * pattern.height
            // Color indices are 1-based, and 0 means an empty cell. The bound check on index is
            // done before any division, so when the width is 0 every cell is filtered out.
            chunk.indices.withIndex()
                .filter { (index, colorIndex) -> colorIndex in 1..partCount && index < cells }
                .forEach { (index, colorIndex) ->
                    val x = index % pattern.width
                    // Cells are stored row by row across the pattern width. With a width of 10,
                    // index 23 gives x 3 and y 2.
                    val y = index / pattern.width
                    val part = pattern.blocks[colorIndex - 1]
                    val stitch = StitchFactory.createStitch(x, y, part, chunk.values[index])
                    pattern.addFullStitch(stitch)
                }
        }

        backStitches?.let { chunk ->
            val segments = chunk.segments.filter { it.colorIndex in 1..partCount }.map { segment ->
                val part = pattern.blocks[segment.colorIndex - 1]
                StitchFactory.createBackStitch(part, segment)
            }
            pattern.addBackStitches(segments.toTypedArray())
        }

        return pattern
    }
    class PaletteEntry(a1: ChunkBuffer) {
        private val id = a1.readLong()
        val code = a1.readString()
        val name = a1.readString()
        /**
         * Packs three bytes into an opaque ARGB value. For example, 0x12, 0x34, 0x56 become
         * 0xFF123456.
         */
        val color = 0xFF_00_00_00.toInt() or (a1.readUnsignedByte() shl 16) or (a1.readUnsignedByte() shl 8) or a1.readUnsignedByte()
    }
    class LayerChunk(a1: ChunkBuffer) {
        var name = a1.readString()
        var version = a1.readUnsignedByte()
        var originX = a1.readInt()
        var originY = a1.readInt()
        var width = a1.readInt()
        var height = a1.readInt()
        init {
            require(width >= 0 && height >= 0) { "Invalid layer size: ${width}x$height" }
        }
        /**
         * Properties initialize in declaration order, so the size check runs before these reads.
         * multiplyExact throws ArithmeticException on an overflowing width × height instead of
         * allocating a wrapped size.
         */
        val indices = readArray(Math.multiplyExact(width, height)) { a1.readInt() }
        val values  = readArray(Math.multiplyExact(width, height)) { a1.readUnsignedByte() }
    }
    class StitchChunk(a1: ChunkBuffer) {
        var name = a1.readString()
        var version = a1.readUnsignedByte()
        var originX = a1.readInt()
        var originY = a1.readInt()
        var width = a1.readInt()
        var height = a1.readInt()
        var segmentCount = a1.readInt()
        val segments = readArray(segmentCount) { Segment(a1) }
    }
    class Segment(a1: ChunkBuffer) {
        val x1 = a1.readDouble()
        val y1 = a1.readDouble()
        val x2 = a1.readDouble()
        val y2 = a1.readDouble()
        private val weight = a1.readDouble()
        val colorIndex = a1.readInt()
    }
    class FileInfo(a1:ChunkBuffer) {
        private val sizeBytes  = a1.readLong()
        private val flags      = a1.readUnsignedByte()
        private val zoom       = a1.readDouble()
        private val timestamp  = a1.readLong()
        private val author     = a1.readString()
        private val title      = a1.readString()
        private val comment    = a1.readString()
        private val software   = a1.readString()
        private val company    = a1.readString()
        private val fileName   = a1.readString()
        // Windows FILETIME values converted to Java dates
        private val created    = Date((a1.readLong() - 116_444_736_000_000_000L) / 10_000L)
        /**
         * A raw value equal to the subtracted constant gives Date(0), and each 10,000 ticks add
         * one millisecond.
         */
        private val modified   = Date((a1.readLong() - 116_444_736_000_000_000L) / 10_000L)
    }
}
