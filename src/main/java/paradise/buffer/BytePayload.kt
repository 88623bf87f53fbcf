package paradise.buffer

/**
 * One section of a chunked file: [header] is the 4-byte tag, [trailer] the payload bytes to
 * write, and [load] parses a payload read back.
 */
abstract class BytePayload {
    /**
     * Written before the length; readChunk skips exactly this many bytes without checking them.
     */
    abstract val header: ByteArray

    abstract val trailer: ByteArray

    abstract fun load(bytes: ByteArray)
}
