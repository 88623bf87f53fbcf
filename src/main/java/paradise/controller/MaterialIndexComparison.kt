package paradise.controller

import paradise.model.Material

/**
 * Сравнение материалов по индексу
 */
internal object MaterialIndexComparison : (Material, Material) -> Int {
	/**
	 * Сравнение двух материалов по индексу
	 * @param f1 Первый элемент
	 * @param f2 Второй элемент
	 * @return отрицательное число, ноль или положительное число, если индекс f1 меньше, равен или больше индекса f2
	 */
	fun compareIndexes(f1: Material, f2: Material): Int {
		return f1.index.compareTo(f2.index)
	}

	/**
	 * Lets this object be passed wherever a (Material, Material) -> Int function is expected.
	 */
	override fun invoke(first: Material, second: Material): Int {
		return compareIndexes(first, second)
	}
}
