/*
 * Picks a loader from the file extension and then passes every successful result through the same
 * post-processing step. Before the switch, a ".css" name is replaced by a type detected from the
 * first four bytes. Zip archives either hold a project that loads directly, or their inner pattern
 * is extracted, loaded by calling loadPattern again, and then deleted. Each branch also sets the
 * dirty flag for its format, and "xsd" and "pxsd" both fall through to a shared loader at the end.
 */
package paradise.io2

import java.io.File
import paradise.buffer.PatternFile
import paradise.security.ContrastChecker
import paradise.level.ArchiveUtils
import paradise.map.MapFile
import paradise.notes.PetiteStitchEncoder
import paradise.parity.OxsChartCodec
import paradise.pattern2.CrossStitchPattern
import paradise.pattern3.PatternReader
import paradise.resource.FontLoader
import paradise.shapes.StitchType
import paradise.xsd.XsdFile

/**
 * Selects a loader for the requested file by extension.
 */
object PatternLoader {

    fun loadPattern(file: File): CrossStitchPattern? {
        var ext = ContrastChecker.getExtension(file.name)

        /* .css files are identified by their first bytes */
        if (ext == "css") {
            // Reads only four header bytes. The detected type then drives the same switch as a
            // real extension would.
            val header = ContrastChecker.readMagicBytes(file, 4)
            ext = paradise.reader.PatternLoader.detectExtension(header)
        }

        when (ext) {

            "xsp" -> return paradise.reader.PatternLoader.loadPattern(file.absolutePath, -1)?.also { p ->
                p.dirty = true
            }?.finishPattern()

            "zip" -> {
                // An archive that contains a project is loaded as a whole, and extraction is
                // skipped.
                if (ArchiveUtils.containsHoopsXpub(file)) {
                    return ArchiveUtils.loadXpub(file)?.also { p ->
                        p.dirty = false
                    }?.finishPattern()
                }

                /* Otherwise extract the contained pattern file, load it and delete it again */
                val css = ArchiveUtils.extractCss(file) ?: return null
                // The recursive call already applies finishPattern, so it is not applied again
                // here. The pattern is renamed to the archive path, so the temporary file's name
                // does not stay on it.
                return loadPattern(css).also { p ->
                    css.delete()

                    if (p != null) {
                        p.dirty = false
                        p.name = file.absolutePath
                    }
                }
            }

            "saga" -> return ArchiveUtils.loadXpub(file)?.also { p ->
                p.dirty = false
            }?.finishPattern()

            "oxs" -> return (OxsChartCodec().loadChart(file.absolutePath))?.also { p ->
                p.dirty = true
            }?.finishPattern()

            "dize" -> return (PatternFile.load(file, ContrastChecker.deriveSigKey(file)))
                ?.also { p ->
                    p.dirty = false
                    // Only this format marks the pattern hidden as well as clean.
                    p.hidden = true
                }?.finishPattern()

            "pat" -> {
                return CrossStitchPattern(file.absolutePath).also { p ->
                    p.dirty = true
                }.finishPattern()
            }

            "hks" -> return ((PatternReader(file).parse())?.also { p ->
                p.dirty = false
            })?.finishPattern()

            "scc" -> {

                val map = MapFile()
                map.load(file)

                return CrossStitchPattern(file.absolutePath).also { p ->
                    p.dirty = true
                }.finishPattern()
            }

            /* Both are loaded below */
            "xsd", "pxsd" -> {}

            else -> return null
        }

        // "pxsd" always loads as clean, while "xsd" keeps the dirty value the loader set.
        return XsdFile.load(file, ContrastChecker.deriveSigKey(file))?.also { p ->
            p.dirty = p.dirty && ext != "pxsd"
        }?.finishPattern()
    }

    /* The same post-processing for callers outside this object (ScanTab) */
    @JvmStatic
    @JvmName("finishLoadedPattern")
    fun finishPattern(pattern: CrossStitchPattern): CrossStitchPattern = pattern.finishPattern()

    /* Common post-processing applied to every loaded pattern */
    @JvmStatic
    fun CrossStitchPattern.finishPattern(): CrossStitchPattern {

        // Rebuilds the index before decoding notes and walking the blocks. Each block gets its
        // font, and blocks that have straight stitches but no back stitches copy the
        // straight-stitch strand count into the back-stitch slot.
        this.rebuildIndex()

        this.notes = PetiteStitchEncoder().decode(this)

        this.blocks.forEach {

            FontLoader.loadFontFor(it)

            // Parts with straight stitches but no back stitches take over the straight-stitch value
            if (it.hasStitchType(StitchType.StraightStitch)) {
                if (!it.hasStitchType(StitchType.BackStitch)) {
                    it.strands.backStitch = it.strands.straightStitch
                }
            }
        }

        return this
    }
}
