package paradise.pdf

import java.util.Comparator

class ValueComparator<T> : Comparator<T> {
	override fun compare(o1: T, o2: T): Int {
		// Casts both values to kotlin.o and orders them by a() read as Int?, with null sorting
		// first.
		return compareValues((o1 as kotlin.o).a() as Int?, (o2 as kotlin.o).a() as Int?)
	}
}
