package paradise.pdf

import java.util.Comparator
import paradise.model.Material

class CodeComparator : Comparator<Material> {

	// Shorter strings sort first; equal lengths compare case-insensitively
	private fun compareByLength(s1: String, s2: String): Int {
		// Numeric codes of different length therefore sort by value, so for example "99" comes
		// before "310".
		if (s1.length < s2.length)
			return -1
		else if (s1.length > s2.length)
			return 1
		// For example, "ab" sorts before "abc" whatever the letters, and "AB" equals "ab".
		return s1.compareTo(s2, ignoreCase = true)
	}

	/**
	 * Blended materials compare by their first blend's colorCode, and non-blended ones by
	 * colorCode.
	 */
	override fun compare(f1: Material, f2: Material): Int {
		// Only the codes are compared. Having blends or not never decides the order by itself, so
		// a blend and a plain floss with the same code compare as 0.
		return if (f1.hasBlends() && !f2.hasBlends()) {
			// When only one side has blends, its first blend's colorCode is compared against the
			// other's colorCode.
			this.compareByLength(f1.blends!![0].colorCode, f2.colorCode)
		} else if (!f1.hasBlends() && f2.hasBlends()) {
			this.compareByLength(f1.colorCode, f2.blends!![0].colorCode)
		} else if (f1.hasBlends() && f2.hasBlends()) {
			val result = this.compareByLength(f1.blends!![0].colorCode, f2.blends!![0].colorCode)
			// A tie on the first blend falls back to the second blend, so each blend list needs at
			// least two entries.
			if (result != 0) result else this.compareByLength(
				f1.blends!![1].colorCode,
				f2.blends!![1].colorCode
			)
		} else {
			this.compareByLength(f1.colorCode, f2.colorCode)
		}
	}
}
