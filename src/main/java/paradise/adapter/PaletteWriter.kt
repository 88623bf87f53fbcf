/*
 * Saves and loads a list of Floss colours as a chunked file built on ChunkedFileCodec, with one
 * section whose payload is the inner ClrsChunk. writeBody and readBody each wrap the shared colors
 * list in a new ClrsChunk. The chunk's trailer getter therefore serializes the list as it stands,
 * and its load appends decoded colours to that same list.
 */
package paradise.adapter

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.zip.DataFormatException
import paradise.buffer.BytePayload
import paradise.buffer.ChunkBuffer
import paradise.buffer.ChunkedFileCodec
import paradise.io2.BigEndianReader
import paradise.model.Floss

class PaletteWriter(@JvmField var colors: MutableList<Floss>) : ChunkedFileCodec() {
    inner class ClrsChunk(
        private val colors: MutableList<Floss>
    ) : BytePayload() {

        override val header: ByteArray = "CLRS".toByteArray(Charsets.UTF_8)
        /**
         * The getter and load must use the same field order: count, then per colour index,
         * colour, code, name and converter flag.
         */
        override val trailer: ByteArray
            get() {
                val clrsChunk = ChunkBuffer()
                // The count comes first so load knows how many records follow; each record then
                // starts with its list position.
                clrsChunk.writeInt(colors.size)

                colors.forEachIndexed { i, color ->
                    clrsChunk.writeInt(i)
                    clrsChunk.writeInt(color.color)
                    clrsChunk.writeString(color.colorCode)
                    clrsChunk.writeString(color.colorName)
                    clrsChunk.writeBoolean(color.useInConverter)
                }

                return clrsChunk.toByteArray()
            }
        override fun load(value: ByteArray) {
                val clrsChunk = ChunkBuffer(value)

                val colorCount = clrsChunk.readInt()

                // Records are appended rather than replacing existing entries: loading two records
                // into a list of three leaves five.
                repeat(colorCount) { i ->
                    val floss = Floss()
                    // The index comes from the stored data, not from the loop counter i.
                    floss.index = clrsChunk.readInt()
                    floss.color = clrsChunk.readInt()
                    floss.colorCode = clrsChunk.readString()
                    floss.colorName = clrsChunk.readString()
                    floss.useInConverter = clrsChunk.readBoolean()
                    colors.add(floss)
                }
            }
    }

    fun writeFile(file: File) {
        save(file, 1, null)
    }

    fun writeFromStream(name: String, stream: InputStream) {
        read(name, stream, null)
    }

    @Throws(IOException::class)
    override fun writeBody(file: RandomAccessFile) {
        writeSection(file, ClrsChunk(colors))
    }

    override fun onOpen(name: String) {
    }

    @Throws(IOException::class, DataFormatException::class)
    override fun readBody(reader: BigEndianReader, size: Int): Boolean {
        readSection(reader, ClrsChunk(colors))
        // Reports success whenever readSection returns; its exceptions propagate to the caller.
        return true
    }

    companion object
}
