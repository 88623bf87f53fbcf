/*
 * Keeps a free-text note for each stitch kind and for beads, and joins the non-blank ones into a
 * short labelled summary.
 */
package paradise.notes

data class MaterialNotes(
	var fullStitchNote: String = "",
	var halfStitchNote: String = "",
	var quarterStitchNote: String = "",
	var backStitchNote: String = "",
	var frenchKnotNote: String = "",
	var straightStitchNote: String = "",
	var specialtyStitchNote: String = "",
	var petiteStitchNote: String = "",
	var beadsNote: String = "",)
{

	/**
	 * Lines come in a fixed order, each as label: note with the note trimmed, and blank notes are
	 * skipped, so a sole halfStitchNote of " x " gives "half: x".
	 */
	fun describe(): String
	{
		val sb = StringBuilder()
		if (fullStitchNote.isNotBlank())
			sb.appendLine("full: ${fullStitchNote.trim()}")
		if (halfStitchNote.isNotBlank())
			sb.appendLine("half: ${halfStitchNote.trim()}")
		if (quarterStitchNote.isNotBlank())
			sb.appendLine("quarter: ${quarterStitchNote.trim()}")
		if (backStitchNote.isNotBlank())
			sb.appendLine("back: ${backStitchNote.trim()}")
		if (frenchKnotNote.isNotBlank())
			sb.appendLine("french: ${frenchKnotNote.trim()}")
		if (straightStitchNote.isNotBlank())
			sb.appendLine("straight: ${straightStitchNote.trim()}")
		if (specialtyStitchNote.isNotBlank())
			sb.appendLine("special: ${specialtyStitchNote.trim()}")
		if (petiteStitchNote.isNotBlank())
			sb.appendLine("petite: ${petiteStitchNote.trim()}")
		if (beadsNote.isNotBlank())
			sb.appendLine("bead: ${beadsNote.trim()}")
		// The final trim drops the trailing newline, and if all notes are blank the result is an
		// empty string.
		return sb.toString().trim()
	}
}
