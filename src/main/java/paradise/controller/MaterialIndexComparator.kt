/*
 * Orders Material items by ascending index; a non-Material element throws ClassCastException.
 */
package paradise.controller

import java.util.Comparator

import paradise.model.Material

class MaterialIndexComparator<T> : Comparator<T> {
	override fun compare(o1: T, o2: T): Int {
		return compareValues((o1 as Material).index, (o2 as Material).index)
	}
}
