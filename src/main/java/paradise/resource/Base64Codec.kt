/*
 * Wraps the JDK's basic Base64 encoder and decoder for byte arrays.
 */
package paradise.resource

import java.util.Base64

object Base64Codec {

	@JvmStatic
	fun decode(input: ByteArray): ByteArray {
		return Base64.getDecoder().decode(input)
	}

	@JvmStatic
	fun encode(input: ByteArray): ByteArray {
		return Base64.getEncoder().encode(input)
	}
}
