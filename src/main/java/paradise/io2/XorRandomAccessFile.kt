package paradise.io2

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset

/**
 * RandomAccessFile with the little-endian and fixed-width string fields of the XSD, SCC, SP and
 * palette files. When [key] is given, every byte read is XOR'd with the key byte at its file
 * position (modulo the key length).
 */
class XorRandomAccessFile @JvmOverloads constructor(path: String, mode: String, private val key: ByteArray? = null) : RandomAccessFile(path, mode) {

    constructor(file: File, mode: String) : this(file.path, mode)

    override fun read(): Int {
        // The position is taken before reading so the key byte matches the file offset: with a
        // 4-byte key, offset 9 uses key[1].
        val pos = filePointer
        val b = super.read()
        // End of file (-1) is returned unchanged.
        return if (b < 0 || key == null) b else (b xor key[(pos % key.size).toInt()].toInt()) and 0xFF
    }

    /**
     * Routed through the ranged read so whole-array reads are decoded too.
     */
    override fun read(b: ByteArray): Int = read(b, 0, b.size)

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val pos = filePointer
        val n = super.read(b, off, len)
        // Only the n bytes actually read are decoded; at end of file n is -1 and the loop does
        // nothing.
        if (key != null) for (i in 0 until n) b[off + i] = (b[off + i].toInt() xor key[((pos + i) % key.size).toInt()].toInt()).toByte()
        return n
    }

    private fun le(count: Int): ByteBuffer = ByteBuffer.wrap(readBytes(count)).order(ByteOrder.LITTLE_ENDIAN)

    /**
     * Throws EOFException when fewer than count bytes remain.
     */
    fun readBytes(count: Int): ByteArray = ByteArray(count).also { readFully(it) }

    fun readUShortLE(): Int = le(2).short.toInt() and 0xFFFF
    fun readIntLE(): Int = le(4).int
    fun readUIntLE(): Long = readIntLE().toLong() and 0xFFFFFFFFL
    fun readLongLE(): Long = le(8).long
    fun readFloatLE(): Float = le(4).float
    /**
     * DataInput's readInt, so this one is big-endian.
     */
    fun readIntBE(): Int = readInt()

    /** Three bytes R, G, B as 0xRRGGBB (the order [writeRgb] writes). */
    fun readRgb(): Int = (readUnsignedByte() shl 16) or (readUnsignedByte() shl 8) or readUnsignedByte()

    /** [readRgb] followed by one padding byte. */
    fun readRgbPadded(): Int = readRgb().also { readUnsignedByte() }

    /** [length] bytes, the text ending at the first zero byte. */
    fun readFixedString(length: Int): String = text(readBytes(length))

    /** Bytes up to a zero byte, at most [length]; with [skipRest] the rest of the [length] bytes is skipped too. */
    fun readNullTerminated(length: Int, skipRest: Boolean): String {
        val bytes = ByteArray(length)
        var n = 0
        while (n < length) {
            val b = readUnsignedByte()
            // The zero byte counts towards n, so with skipRest the reader ends exactly length
            // bytes on: "AB" plus its zero in a 10-byte field skips 7 more.
            if (b == 0) { n++; break }
            bytes[n++] = b.toByte()
        }
        if (skipRest) skipBytes(length - n)
        return text(bytes)
    }

    /** A length byte followed by that many bytes. */
    fun readShortString(): String = text(readBytes(readUnsignedByte()))

    /**
     * Writes are not XOR'd with the key; only reads are decoded.
     */
    fun writeShortLE(value: Int) = write(byteArrayOf(value.toByte(), (value shr 8).toByte()))
    fun writeIntLE(value: Int) = write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array())
    fun writeRgb(value: Int) = write(byteArrayOf((value shr 16).toByte(), (value shr 8).toByte(), value.toByte()))

    /** [value] cut or zero-padded to exactly [length] bytes. */
    fun writeFixedString(value: String, length: Int) = write(value.toByteArray(charset).copyOf(length))

    companion object {
        /** Single-byte ANSI code page of the Windows programs these files come from. */
        private val charset: Charset = Charset.forName("windows-1251")

        private fun text(bytes: ByteArray): String {
            // Without a zero byte the whole array is the text.
            val end = bytes.indexOf(0).let { if (it < 0) bytes.size else it }
            return String(bytes, 0, end, charset)
        }

        // These read from a byte array and apply no key.
        @JvmStatic
        fun readShortLE(data: ByteArray, offset: Int): Int = ByteBuffer.wrap(data, offset, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0xFFFF

        @JvmStatic
        fun readIntLE(data: ByteArray, offset: Int): Int = ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).int
    }
}
