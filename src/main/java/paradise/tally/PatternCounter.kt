package paradise.tally

import paradise.pattern2.CrossStitchPattern

/** Recounts a pattern from its stitch arrays, as loaders fill the arrays without the add methods. */
object PatternCounter {
    fun countPattern(p: CrossStitchPattern) {
        // Fresh counters come before any add, so a second call does not count stitches twice.
        p.history = StitchCounter()
        for (b in p.blocks) b.total = StitchCounter()
        // Each stitch goes to the pattern history and to its own material.
        for (s in p.fullStitches) { p.history.addStitch(s); s.part.addStitch(s) }
        for (s in p.backStitches) { p.history.addStitch(s); s.part.addStitch(s) }
        for (s in p.frenchKnots) { p.history.addStitch(s); s.part.addStitch(s) }
        for (s in p.beads) { p.history.addStitch(s); s.part.addStitch(s) }
        for (s in p.specialtyStitches) { p.history.addStitch(s); s.part.addStitch(s) }
    }
}
