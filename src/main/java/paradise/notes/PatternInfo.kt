/*
 * Holds a pattern's descriptive text fields, with the fabric name defaulting to Aida.
 */
package paradise.notes

data class PatternInfo(
	@JvmField var patternName: String = "",
	@JvmField var designedBy: String = "",
	@JvmField var company: String = "",
	@JvmField var copyright: String = "",
	@JvmField var notes: String = "",
	@JvmField var fabricName: String = "Aida",)
