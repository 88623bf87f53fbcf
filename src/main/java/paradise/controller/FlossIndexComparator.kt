/*
 * Orders Floss items by ascending index; non-Floss elements throw ClassCastException.
 */
package paradise.controller

import java.util.Comparator

import paradise.model.Floss

class FlossIndexComparator<T> : Comparator<T> {
	override fun compare(o1: T, o2: T): Int {
		return compareValues((o1 as Floss).index, (o2 as Floss).index)
	}
}
