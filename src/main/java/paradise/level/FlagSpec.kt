package paradise.level

/**
 * Holds a name, an enabled switch and its list of values. The saga writer returns one as its
 * status: enabled on success, the name holding the error message otherwise.
 */
class FlagSpec(val isEnabled: Boolean, val name: String, val values: Array<String>) {
    val isSuccess get() = isEnabled
    val errorMessage get() = name
}
