/*
 * Checks the bookkeeping of CrossStitchPattern. rebuildIndex recounts the stitch totals from the
 * stitches already added instead of adding to the counts the add methods kept, and it fills
 * stitchGrid. It also turns a one-entry blend into a plain block, links blend entries to the plain
 * block with the same code, and sorts the distinct colours into the private sortedBlocks field,
 * which the test reads by reflection. isEmpty turns false once a full stitch is added.
 */
package paradise.pattern2;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import paradise.model.BlendColor;
import paradise.model.Material;
import paradise.model.ThreadColor;
import paradise.shapes.Circle;
import paradise.shapes.Piece;
import paradise.shapes.Rectangle2;
import paradise.shapes.StitchType;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CrossStitchPatternTest {
    private static Material block(int id, String code) {
        Material m = new Material();
        m.id = id;
        m.colorCode = code;
        // The id goes into the low bits of an opaque black, so every block gets a different
        // colour.
        m.color = 0xFF000000 | id;
        return m;
    }

    @Test
    void rebuildIndexCountsOnceFlattensSingleBlendsAndSortsColours() throws Exception {
        CrossStitchPattern p = new CrossStitchPattern("t");
        p.width = 2;
        p.height = 1;
        // Only a and b are plain blocks; single holds one blend entry with code 100, and blend
        // holds two, 99 and 1000.
        Material a = block(0, "310"), b = block(1, "99"), single = block(2, "X"), blend = block(3, "Blend");
        single.blends = new BlendColor[]{new BlendColor(0, 0xFF0000FF, 2, 65535, "100", "blue", -1)};
        blend.blends = new BlendColor[]{new BlendColor(0, 0xFF111111, 1, 65535, "99", "", -1),
                new BlendColor(0, 0xFF222222, 1, 65535, "1000", "", -1)};
        for (Material m : new Material[]{a, b, single, blend}) p.addBlock(m);
        Piece full = new Piece(StitchType.Full, 0, 0, a);
        p.addFullStitch(full);
        p.addFullStitches(new Piece[]{new Piece(StitchType.HalfTop, 1, 0, b)});
        p.addBackStitches(new Rectangle2[]{new Rectangle2(StitchType.BackStitch, 0, 0, 2, 2, single)});
        // There is one stitch of each kind, so each count below is 1 only if rebuildIndex replaces
        // what the add methods counted; a doubled count would read 2.
        p.addSmallStitch(new Circle(StitchType.FrenchKnot, 1, 1, 0, blend));

        // After this call, blend.blends[0], with code 99, must point to b, the plain block with
        // the same code, so its source id is b.id = 1.
        p.rebuildIndex();

        // The add methods already counted; rebuildIndex recounts from scratch instead of doubling.
        assertEquals(1, p.history.stitches);
        assertEquals(1, p.history.halfStitches);
        assertEquals(1, p.history.backStitches);
        assertEquals(1, p.history.frenchKnots);
        assertEquals(1, a.total.stitches);
        // The grid cell holds the very Piece object that was added.
        assertSame(full, p.stitchGrid[0][0][0]);
        // A single blend becomes a plain block with that blend's code and strands.
        assertEquals("100", single.colorCode);
        assertEquals(2, single.strands.fullStitch);
        assertEquals(0, single.blends.length);
        // A blend entry links to the plain block with the same code.
        assertEquals(b.id, blend.blends[0].getSourceId());
        // Distinct colours, shorter codes first.
        Field f = CrossStitchPattern.class.getDeclaredField("sortedBlocks");
        f.setAccessible(true);
        String[] codes = Arrays.stream((ThreadColor[]) f.get(p)).map(ThreadColor::getColorCode).toArray(String[]::new);
        // X is gone because single became code 100, and Blend's own code is absent while 1000 from
        // its second entry is present; shorter codes come first, so 99, then 100 before 310, then
        // 1000.
        assertArrayEquals(new String[]{"99", "100", "310", "1000"}, codes);
    }

    @Test
    void patternOfFullStitchesOnlyIsNotEmpty() {
        CrossStitchPattern p = new CrossStitchPattern("t");
        assertTrue(p.isEmpty());
        // A pattern holding only a full stitch counts as non-empty.
        p.addFullStitch(new Piece(StitchType.Full, 0, 0, block(0, "310")));
        assertFalse(p.isEmpty());
    }
}
