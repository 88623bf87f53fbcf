/*
 * Hides UTF-8 text in a cross-stitch pattern as petite stitches on rows added below the design,
 * and reads it back. From column 0 of the new bottom row, encode writes a marker cell naming three
 * palette blocks, then a byte-count cell, then one cell per byte, wrapping to the row above.
 * decode reads the palette from the marker and rebuilds the bytes, and then trimLines removes the
 * added rows.
 */
package paradise.notes

import paradise.pattern2.StitchGridAccess.stitchesAt
import paradise.shapes.Piece

class PetiteStitchEncoder
{
	private var text: String = ""

	// This holds the rows that were added or found, and trimLines removes that many rows and
	// resets it.
	private var lineCount: Int = 0

	fun setText(value: String) { text = value }

	// These are the block ids for digits 1, 2 and 3, and decode overwrites them from the marker
	// cell.
	private var cornerValues: IntArray = intArrayOf(0, 1, 2)

	// Each byte value split into four base-4 digits, one per petite corner
	private val quadTable: Array<IntArray> = Array(256) {
		index ->
		val result = IntArray(4)
		// The least significant digit comes first, so 37 becomes [1, 1, 2, 0], and a digit of 0
		// means an empty corner.
		var remaining = index
		var slot = 0
		while (remaining > 0 && slot < result.size)
		{
			result[slot] = remaining % 4
			remaining /= 4
			slot++
		}
		result
	}

	fun decode(pattern: paradise.pattern2.CrossStitchPattern): String
	{
		return try
		{
			var isValid = true
			var cornerCount = 0
			val cornerRow = pattern.height - 1
			// A PetiteTL means the cell is not a marker, because encode never writes one there.
			for (s in pattern.stitchesAt(0, cornerRow))
			{
				if (s.kind == paradise.shapes.StitchType.PetiteTL) { isValid = false; break }
				if (s.kind == paradise.shapes.StitchType.PetiteTR) { cornerValues[0] = s.part.id; cornerCount++ }
				if (s.kind == paradise.shapes.StitchType.PetiteBL) { cornerValues[1] = s.part.id; cornerCount++ }
				if (s.kind == paradise.shapes.StitchType.PetiteBR) { cornerValues[2] = s.part.id; cornerCount++ }
			}
			if (isValid && cornerCount == 3)
			{
				var col = 1
				var row = pattern.height - 1 // row of count cell
				val countCode = findCode(pattern.stitchesAt(col, row))
				col++
				lineCount = (countCode + 2) / pattern.width + 1
				val info = "Count ${countCode}, lines ${lineCount}"
				val codes = mutableListOf<Int>()
				for (i in 0 until countCode)
				{
					val code = findCode(pattern.stitchesAt(col, row))
					codes.add(if (code > 127) code - 256 else code)
					col++
					if (col == pattern.width) { col = 0; row-- }
				}
				val bytes = codes.map { it.toByte() }.toByteArray()
				text = String(bytes, Charsets.UTF_8)
				trimLines(pattern)
				text
			}
			else
			{
				""
			}
		}
		catch (e: Exception)
		{
			// Any exception yields an empty string.
			e.printStackTrace()
			""
		}
	}

	fun trimLines(pattern: paradise.pattern2.CrossStitchPattern)
	{
		if (lineCount > 0)
		{
			// This filters against the old height, so stitches on the added rows go before the
			// height shrinks.
			pattern.fullStitches = pattern.fullStitches.filter { s -> s.row < pattern.height - lineCount }.toTypedArray()
		}
		pattern.height -= lineCount
		lineCount = 0
		pattern.rebuildIndex()
	}

	fun encode(pattern: paradise.pattern2.CrossStitchPattern)
	{
		if (!text.isNullOrBlank() && pattern.blocks.size >= 3)
		{
			val rawBytes = text.toByteArray(Charsets.UTF_8)
			// The height grows before countRow is taken, so the data lands in the new rows.
			lineCount = (minOf(rawBytes.size, 255) + 2) / pattern.width + 1
			pattern.height += lineCount
			// The text is capped at 255 bytes so that the count fits in one cell's four base-4
			// digits.
			val bytes = if (rawBytes.size > 255) rawBytes.take(255).toByteArray() else rawBytes
			val countRow = pattern.height - 1
			var col = 1
			val copyPieces = mutableListOf<Array<paradise.shapes.Piece>>()
			// Blocks 0, 1 and 2 become digits 1, 2 and 3.
			copyPieces.add(arrayOf(
				Piece(paradise.shapes.StitchType.PetiteTR, 0, countRow, pattern.blocks[0]),
				Piece(paradise.shapes.StitchType.PetiteBL, 0, countRow, pattern.blocks[1]),
				Piece(paradise.shapes.StitchType.PetiteBR, 0, countRow, pattern.blocks[2])
			))
			copyPieces.add(buildStitches(pattern.blocks, bytes.size, col, countRow))
			col++
			var row = countRow
			for (byte in bytes)
			{
				val value = if (byte < 0) byte + 256 else byte.toInt()
				copyPieces.add(buildStitches(pattern.blocks, value, col, row))
				col++
				if (col == pattern.width) { col = 0; row-- }
			}
			for (stitches in copyPieces)
				pattern.addFullStitches(stitches)
			pattern.rebuildIndex()
		}
	}

	private fun buildStitches(blocks: Array<paradise.model.Material>, index: Int, col: Int, row: Int): Array<paradise.shapes.Piece>
	{
		val result = mutableListOf<paradise.shapes.Piece>()
		val quad = quadTable[index]
		// A digit d picks blocks[d - 1].
		if (quad[0] != 0)
			result.add(Piece(paradise.shapes.StitchType.PetiteTL, col, row, blocks[quad[0] - 1]))
		if (quad[1] != 0)
			result.add(Piece(paradise.shapes.StitchType.PetiteTR, col, row, blocks[quad[1] - 1]))
		if (quad[2] != 0)
			result.add(Piece(paradise.shapes.StitchType.PetiteBL, col, row, blocks[quad[2] - 1]))
		if (quad[3] != 0)
			result.add(Piece(paradise.shapes.StitchType.PetiteBR, col, row, blocks[quad[3] - 1]))
		return result.toTypedArray()
	}

	private fun findCode(stitches: Array<paradise.shapes.Piece>): Int
	{
		val quadCode = IntArray(4)
		for (s in stitches)
		{
			// An unknown block makes indexOf return -1, which gives digit 0, read as an empty
			// corner.
			if (s.kind == paradise.shapes.StitchType.PetiteTL) quadCode[0] = cornerValues.indexOf(s.part.id) + 1
			if (s.kind == paradise.shapes.StitchType.PetiteTR) quadCode[1] = cornerValues.indexOf(s.part.id) + 1
			if (s.kind == paradise.shapes.StitchType.PetiteBL) quadCode[2] = cornerValues.indexOf(s.part.id) + 1
			if (s.kind == paradise.shapes.StitchType.PetiteBR) quadCode[3] = cornerValues.indexOf(s.part.id) + 1
		}
		// This is a reverse table lookup that returns -1 when no entry matches.
		for (index in quadTable.indices)
			if (quadTable[index].contentEquals(quadCode)) return index
		return -1
	}
}
