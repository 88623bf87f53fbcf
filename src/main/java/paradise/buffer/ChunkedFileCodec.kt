/*
 * Reads and writes a container file with a magic prefix, a version, a mode word and a body that
 * the subclass lays out. save() and read() set the shared mode and key fields first and then call
 * the subclass hook. That hook calls writeSection or readSection for each section, and those two
 * methods branch on the same fields. For that reason, sections can only be written or read from
 * inside writeBody or readBody. The header must be complete before either hook runs.
 */
package paradise.buffer

import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.zip.Deflater
import java.util.zip.Inflater
import paradise.io2.BigEndianReader

/**
 * Abstract container-file codec: magic header + version + optional DEFLATE section.
 *
 * Header layout (big-endian):
 *   [4]  magic            ("DIZE")
 *   [2]  version          (concrete decides semantics)
 *   [2]  compressionMode  (0 = uncompressed, 1 = compressed with caller key, 2 = compressed with built-in key)
 *   [*]  body             (concrete-defined)
 *
 * Each section:
 *   [4]  tag              (4 bytes — concrete assigns per section)
 *   [2]  flags
 *   [4]  uncompressedLen  (only when compressed)
 *   [4]  dataLen
 *   [*]  data             (DEFLATE when compressed, then XOR'd with key when a key is set)
 */
abstract class ChunkedFileCodec {

    /** Mapped from header [2]. */
    private var mode: Int = 2
    /**
     * XOR key for section data. It is null only when a file read in mode 0 cleared it, and save()
     * never sets it to null.
     */
    private var key: ByteArray? = null
    /**
     * Shared scratch space for every deflate and inflate step on this instance, so section calls
     * on one instance must not overlap.
     */
    @JvmField
    var buffer = ByteArray(8192)

    /* Subclass hooks ---------------------------------------------------- */
    protected abstract fun onOpen(path: String)
    protected abstract fun writeBody(raf: RandomAccessFile)
    /**
     * The Boolean returned here is what read() and load() return. The version is the header value,
     * unchanged.
     */
    protected abstract fun readBody(reader: BigEndianReader, version: Int): Boolean

    /* Section helpers usable by subclasses ------------------------------ */

    protected fun writeSection(raf: RandomAccessFile, section: BytePayload) {
        // Writes the tag, a flags word that is always 1, the lengths and then the data. With a
        // nonzero mode, the data is deflated and then XORed with the key.
        raf.write(section.header)
        raf.writeShort(1)
        val payload = section.trailer
        val data: ByteArray = if (mode == 0) {
            payload
        } else {
            // Deflates through the shared buffer one chunk at a time, up to 8192 bytes each, and
            // appends each chunk to the output until the deflater reports that it has finished.
            val deflater = Deflater()
            deflater.setInput(payload)
            deflater.finish()
            var compressed = ByteArray(0)
            var bytes: Int
            while (!deflater.finished()) {
                bytes = deflater.deflate(buffer)
                compressed += buffer.copyOf(bytes)
            }
            deflater.end()
            // Byte i is XORed with key[i % key.size], so the key repeats. With a 4-byte key, byte
            // 5 uses key[1].
            key?.let { k -> for (i in compressed.indices) compressed[i] = (compressed[i].toInt() xor k[i % k.size].toInt()).toByte() }
            compressed
        }
        // The uncompressed length is written only in the compressed modes, which matches the
        // branch in readSection that reads two ints.
        if (mode != 0) raf.writeInt(payload.size)
        raf.writeInt(data.size)
        raf.write(data)
    }

    protected fun readSection(reader: BigEndianReader, section: BytePayload) {
        reader.readBytes(ByteArray(4))  // tag
        reader.readUnsignedShort()      // flags

        // In mode 0 a single length is used for both values, so data is passed through as it is.
        val (uncompressedLen, compressedLen) = if (mode != 0) {
            reader.readInt() to reader.readInt()
        } else {
            val n = reader.readInt(); n to n
        }
        val compressed = ByteArray(compressedLen)
        reader.readBytes(compressed)
        // Undoes the XOR before inflating, which reverses the write order of deflate first and
        // then XOR.
        key?.let { k -> for (i in compressed.indices) compressed[i] = (compressed[i].toInt() xor k[i % k.size].toInt()).toByte() }
        // A section with a declared length of 0 never reaches section.load, so its previous
        // contents stay as they are.
        if (uncompressedLen > 0) {
            val raw = if (mode == 0) compressed else {
                val inflater = Inflater()
                inflater.setInput(compressed)
                // The output array is sized from the declared length. If inflating produces more
                // bytes than that, arraycopy throws.
                val output = ByteArray(uncompressedLen)
                var offset = 0
                var read: Int
                while (!inflater.finished()) {
                    read = inflater.inflate(buffer)
                    System.arraycopy(buffer, 0, output, offset, read)
                    offset += read
                }
                inflater.end()
                output
            }
            section.load(raw)
        }
    }

    /* Container API ----------------------------------------------------- */

    protected fun save(file: File, version: Int, encryptionKey: ByteArray?) {
        // A caller key selects mode 1. Without one, the built-in key and mode 2 are used, so
        // save() never writes mode 0.
        if (encryptionKey != null){
            key = encryptionKey
            mode = 1
        } else {
            this.mode = 2
            this.key = "CrossStitchParadise".toByteArray(Charsets.UTF_8)
        }

        // Truncates any existing file before writing the header, so no stale bytes remain past the
        // new end.
        val raf = RandomAccessFile(file, "rw")
        raf.setLength(0)
        raf.write(magic)
        raf.writeShort(version)
        raf.writeShort(mode)
        writeBody(raf)
        raf.close()
    }

    /**
     * The stream is buffered with the same 8192 size as the scratch buffer.
     */
    fun load(f: File, encryptionKey: ByteArray?) = read(f.path, f.inputStream().buffered(8192), encryptionKey)

    fun read(path: String, stream: InputStream, encryptionKey: ByteArray?): Boolean {
        // onOpen runs before the magic check, so it is called even for files that are then
        // rejected.
        onOpen(path)
        val reader = BigEndianReader(stream)
        val magicBuf = ByteArray(magic.size)
        reader.readBytes(magicBuf)
        if (!magicBuf.contentEquals(magic)) { reader.close(); return false }
        val version = reader.readUnsignedShort()
        mode = reader.readUnsignedShort()

        // Mode 1 without a caller key fails early. Any unknown mode keeps the key from the
        // previous call on this instance.
        key = when (mode) {
            0 -> null
            1 -> encryptionKey ?: run { reader.close(); return false }
            2 -> "CrossStitchParadise".toByteArray(Charsets.UTF_8)
            else -> key
        }
        val ok = readBody(reader, version)
        reader.close()
        return ok
    }

    companion object {
        /** File magic prefix. */
        @JvmField
        var magic: ByteArray = "DIZE".toByteArray(Charsets.UTF_8)

        /**
         * Compares sizes first, then each byte. It is used above to check the magic prefix.
         */
        infix fun ByteArray.contentEquals(other: ByteArray): Boolean {
            if (size != other.size) return false
            for (i in indices) if (this[i] != other[i]) return false
            return true
        }
    }
}
