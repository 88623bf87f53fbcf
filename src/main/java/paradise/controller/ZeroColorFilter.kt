package paradise.controller

import paradise.model.Floss

/**
 * Проверка, что у нити нулевой цвет
 */
internal object ZeroColorFilter : (Floss) -> Boolean {
	/**
	 * Returns true only when the colour value is exactly 0.
	 */
	fun hasZeroColor(entry: Floss): Boolean = entry.color == 0

	override fun invoke(floss: Floss): Boolean = hasZeroColor(floss)
}
