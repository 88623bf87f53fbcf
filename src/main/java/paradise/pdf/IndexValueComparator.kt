package paradise.pdf

import java.util.Comparator

class IndexValueComparator<T> : Comparator<T> {
	override fun compare(o1: T, o2: T): Int {
		// Same ordering as ValueComparator: a() read as Int?, so null sorts before any number.
		return compareValues((o1 as kotlin.o).a() as Int?, (o2 as kotlin.o).a() as Int?)
	}
}
