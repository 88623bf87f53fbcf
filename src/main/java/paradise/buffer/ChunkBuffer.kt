package paradise.buffer

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Little-endian payload buffer, laid out like a .NET BinaryReader/BinaryWriter: strings are UTF-8
 * with a 7-bit variable-length byte count. Used for the .dize/palette/scan chunk payloads and the
 * .hkp data of .hks files.
 */
class ChunkBuffer private constructor(private val input: ByteBuffer?, size: Int) {
    private val output = ByteArrayOutputStream(size)
    private val scratch = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)

    constructor() : this(null, 256)
    constructor(size: Int) : this(null, maxOf(size, 32))
    constructor(bytes: ByteArray) : this(ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN), 32)

    /**
     * Only the ByteArray constructor sets an input, so reading from a buffer built for writing
     * throws NullPointerException.
     */
    private val data: ByteBuffer get() = input!!

    /* Reading ----------------------------------------------------------- */

    fun readByte(): Int = data.get().toInt()
    fun readUnsignedByte(): Int = data.get().toInt() and 0xFF
    fun readBoolean(): Boolean = data.get().toInt() != 0
    /**
     * Masked like readUShort, so the result is 0..65535: a stored -1 reads as 65535.
     */
    fun readShort(): Int = data.getShort().toInt() and 0xFFFF
    fun readUShort(): Int = data.getShort().toInt() and 0xFFFF
    fun readUnsignedShort(): Int = readUShort()
    fun readInt(): Int = data.getInt()
    fun readLong(): Long = data.getLong()
    fun readDouble(): Double = data.getDouble()
    /**
     * The IntBuffer view does not move this buffer's position, so it is advanced here by four
     * bytes per value.
     */
    fun readInts(values: IntArray) { data.asIntBuffer().get(values); data.position(data.position() + values.size * 4) }

    /** Reads [length] raw bytes as a string, e.g. a file signature. */
    fun readString(length: Int): String = String(ByteArray(length).also { data.get(it) }, Charsets.UTF_8)

    /** Reads a string prefixed with its 7-bit variable-length byte count. */
    fun readString(): String {
        var length = 0
        var shift = 0
        // Each byte carries seven bits, lowest group first, and a set high bit means another byte
        // follows: 0x96 0x01 gives 22 + 128 = 150.
        do {
            val b = readUnsignedByte()
            length = length or ((b and 0x7F) shl shift)
            shift += 7
        } while (b and 0x80 != 0)
        return readString(length)
    }

    fun getString(): String = readString()

    /** Reads a nested chunk written by [writeChunk] into [payload]. */
    fun readChunk(payload: BytePayload) {
        // The tag is skipped unchecked, then the four-byte little-endian length written by
        // writeChunk is read.
        data.position(data.position() + payload.header.size)
        payload.load(ByteArray(readInt()).also { data.get(it) })
    }

    fun readPayload(payload: BytePayload) = readChunk(payload)

    /* Writing ----------------------------------------------------------- */

    private fun put(count: Int) = output.write(scratch.array(), 0, count).also { scratch.clear() }

    /**
     * Only the low eight bits are written, so 300 is stored as 44.
     */
    fun writeByte(value: Int) = output.write(value)
    fun writeBoolean(value: Boolean) = output.write(if (value) 1 else 0)
    /**
     * put() copies exactly the bytes just written to scratch and clears it, so every value starts
     * again at position 0.
     */
    fun writeShort(value: Int) = put(scratch.putShort(value.toShort()).position())
    fun writeInt(value: Int) = put(scratch.putInt(value).position())
    fun writeLong(value: Long) = put(scratch.putLong(value).position())
    fun writeDouble(value: Double) = put(scratch.putDouble(value).position())
    fun writeInts(values: IntArray) = values.forEach { writeInt(it) }

    fun writeString(value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        var length = bytes.size
        // A length of 300 becomes 0xAC 0x02: the low seven bits with the high bit set, then the
        // remaining 2.
        while (length >= 0x80) {
            output.write(length and 0x7F or 0x80)
            length = length ushr 7
        }
        output.write(length)
        output.write(bytes)
    }

    /** Writes [payload] as a nested chunk: tag, payload length, payload. */
    fun writeChunk(payload: BytePayload) {
        val bytes = payload.trailer
        output.write(payload.header)
        writeInt(bytes.size)
        output.write(bytes)
    }

    fun writePayload(payload: BytePayload) = writeChunk(payload)

    fun toByteArray(): ByteArray = output.toByteArray()
    fun toBytes(): ByteArray = toByteArray()

    companion object {
        @JvmStatic
        fun readAll(stream: InputStream): ByteArray = stream.use { it.readBytes() }
    }
}
