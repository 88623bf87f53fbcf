/*
 * Sort key that returns a floss's color code, used as the tie-breaker after code length.
 */
package paradise.controller

import paradise.model.Floss

internal object CodeKey: (Floss) -> kotlin.Comparable<*> {
    private fun getKey(floss: Floss): kotlin.Comparable<*> {
        return floss.colorCode
    }

    override fun invoke(floss: Floss): Comparable<*> {
        return getKey(floss)
    }
}
