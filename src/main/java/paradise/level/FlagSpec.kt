package paradise.level

/**
 * Holds a name, an enabled switch and its list of values.
 */
class FlagSpec(val isEnabled: Boolean, val name: String, val values: Array<String>)
