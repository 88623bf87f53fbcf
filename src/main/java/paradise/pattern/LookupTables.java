package paradise.pattern;

import paradise.model.Symbols;
import paradise.model.StrandCounts;

/**
 * Turns a material's symbols and strand counts into the per-colour records of an XSD file; XsdFile
 * reads them back the same way.
 */
public final class LookupTables {
    /**
     * One shared instance; the methods keep no state between calls.
     */
    public static final LookupTables instance = new LookupTables();

    /**
     * Bounds and ColorRange are inner classes of XsdPattern and need an enclosing instance to be
     * created. This one serves every call.
     */
    private final XsdPattern owner = new XsdPattern();

    // The six symbol codes, in the order the dize SYMB chunk stores them.
    public XsdPattern.Bounds bounds(Symbols symbols) {
        XsdPattern.Bounds bounds = owner.new Bounds();
        bounds.minX = symbols.code;
        bounds.minY = symbols.primaryValue;
        bounds.maxX = symbols.secondaryValue;
        bounds.maxY = symbols.quaternaryValue;
        bounds.extentX = symbols.tertiaryValue;
        bounds.extentY = symbols.quinaryValue;
        return bounds;
    }

    // Background (white by default) and symbol colour (black by default) as RGB.
    public XsdPattern.ColorSpec colorSpec(Symbols symbols) {
        XsdPattern.ColorSpec spec = new XsdPattern.ColorSpec();
        // The masks keep the low 24 bits and drop alpha, so for example 0xFF123456 becomes
        // 0x123456.
        spec.color = symbols.backgroundColor & 0xFFFFFF;
        spec.weight = symbols.symbolColor & 0xFFFFFF;
        return spec;
    }

    // Same order as StrandCounts(ColorRange, Settings) reads them.
    public XsdPattern.ColorRange colorRange(StrandCounts strands) {
        XsdPattern.ColorRange range = owner.new ColorRange();
        // Each StrandCounts field goes to a fixed slot. Moving one here without the matching
        // change on the reading side swaps counts between stitch types.
        range.first = strands.fullStitch;
        range.second = strands.halfStitch;
        range.third = strands.quarterStitch;
        range.fourth = strands.backStitch;
        range.fifth = strands.frenchKnot;
        range.sixth = strands.petiteStitch;
        range.seventh = strands.specialtyStitch;
        range.eighth = strands.straightStitch;
        return range;
    }
}
