/*
 * Orders files by name ignoring case; any element that is not a File throws ClassCastException.
 */
package paradise.controller

import java.io.File
import java.util.Comparator

class FileNameComparator<T> : Comparator<T> {
	override fun compare(o1: T, o2: T): Int {
		val string1 = (o1 as File).name.lowercase()
		val string2 = (o2 as File).name.lowercase()
		return compareValues(string1, string2)
	}
}
