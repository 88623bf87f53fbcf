/*
 * Maps a blend color to its color code text, callable as a function or through colorText.
 */
package paradise.controller

import paradise.model.BlendColor

/**
 * Функция, возвращающая строку отображения цвета блендинга
 */
internal object BlendColorTextExtractor : (BlendColor) -> CharSequence {
	fun colorText(blend: BlendColor): CharSequence = blend.colorCode

	override fun invoke(blend: BlendColor): CharSequence = colorText(blend)
}
