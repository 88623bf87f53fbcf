/*
 * Sort key that returns the length of a floss's color code, so "5" sorts before "10".
 */
package paradise.controller

import paradise.model.Floss

internal object CodeLengthKey: (Floss) -> kotlin.Comparable<*> {
    private fun getKey(floss: Floss): kotlin.Comparable<*> {
        return floss.colorCode.length
    }

    override fun invoke(floss: Floss): Comparable<*> {
        return getKey(floss)
    }
}
