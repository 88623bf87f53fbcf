package paradise.io2

import java.io.DataInputStream
import java.io.InputStream

/**
 * Big-endian reader of the chunked container frame (magic, version, mode, section headers).
 */
class BigEndianReader(stream: InputStream) : DataInputStream(stream) {
    /** Fills [bytes] completely or throws EOFException. */
    fun readBytes(bytes: ByteArray) = readFully(bytes)
}
