/*
 * Averages two packed colours channel by channel in linear light: each 0–255 component is decoded
 * from sRGB gamma, the two are averaged, and the mean is re-encoded.
 */
package paradise.model

import kotlin.math.roundToInt

object ColorMixer {
	private fun toLinear(comp: Int): Double {
		val comp = comp.toDouble() / 255.0
		return if (comp <= 0.04045) comp / 12.92 else Math.pow((comp + 0.055) / 1.055, 2.4)
	}

	private fun toGamma(value: Double): Double {
		return if ((value <= 0.0031308)) value * 12.92 else Math.pow(value, 1.0 / 2.4) * 1.055 - 0.055
	}

	fun blendColors(color1: Int, color2: Int): Int {
		val newR =
			toGamma((toLinear((color1 shr 16 and 0xFF)) + toLinear((color2 shr 16 and 0xFF))) / 2)
		val newG =
			toGamma((toLinear((color1 shr 8 and 0xFF)) + toLinear((color2 shr 8 and 0xFF))) / 2)
		val newB =
			toGamma((toLinear((color1 and 0xFF)) + toLinear((color2 and 0xFF))) / 2)
		// Alpha is always opaque. For example, black and white average to linear 0.5, which
		// re-encodes to about 0.7354 and rounds to 188.
		return (-16777216 or ((newR * 255).roundToInt() shl 16) or ((newG * 255).roundToInt() shl 8) or ((
			newB * 255
		).roundToInt()))
	}
}
