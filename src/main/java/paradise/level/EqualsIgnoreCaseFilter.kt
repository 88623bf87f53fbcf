/*
 * Case-insensitive string predicate; a null searchString never matches a candidate.
 */
package paradise.level

class EqualsIgnoreCaseFilter(private val searchString: String?) :
    Function1<String, Boolean> {
    override fun invoke(p1: String): Boolean {
        val candidate: String = p1
        return candidate.equals(searchString, true)
    }
}
