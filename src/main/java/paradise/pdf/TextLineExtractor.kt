package paradise.pdf

import kotlin.math.abs
import org.apache.pdfbox.text.TextPosition

/**
 * Groups glyphs into rows (same baseline) and each row into chunks split at gaps wider than half a
 * space, so a legend line "symbol  code  name" gives one chunk per column.
 */
object TextLineExtractor {

    /**
     * Built only from non-empty glyph lists; x, y and font read the first glyph, so an empty list
     * would throw.
     */
    class TextChunk(val positions: List<TextPosition>) {
        val text: String = positions.joinToString("") { it.unicode }
        val x: Float get() = positions.first().x
        val y: Float get() = positions.first().y
        val font get() = positions.first().font
    }

    fun rows(positions: List<TextPosition>): ArrayList<Array<TextChunk>> {
        val rows = ArrayList<ArrayList<TextPosition>>()
        // Sorting by baseline then x makes each row's glyphs consecutive, so a glyph only has to
        // be tested against the last row.
        for (tp in positions.sortedWith(compareBy({ it.y }, { it.x }))) {
            val row = rows.lastOrNull()
            // Compared with the row's first glyph, not its last, so drift cannot build up along a
            // row. For example, height 10 accepts baselines within 5.5.
            if (row != null && abs(row.first().y - tp.y) < row.first().height / 2 + 0.5f) row.add(tp) else rows.add(arrayListOf(tp))
        }
        val result = ArrayList<Array<TextChunk>>()
        for (row in rows) {
            row.sortBy { it.x }
            val chunks = ArrayList<TextChunk>()
            var chunk = ArrayList<TextPosition>()
            for (tp in row) {
                val last = chunk.lastOrNull()
                // A font change also splits. For example, widthOfSpace 4 starts a new chunk at any
                // gap over 2.
                if (last != null && (tp.x - (last.x + last.width) > last.widthOfSpace / 2 || tp.font != last.font)) {
                    chunks.add(TextChunk(chunk))
                    chunk = ArrayList()
                }
                chunk.add(tp)
            }
            // Flushes the final chunk, which the loop never closes.
            if (chunk.isNotEmpty()) chunks.add(TextChunk(chunk))
            result.add(chunks.toTypedArray())
        }
        return result
    }
}
