/*
 * Checks that a pattern written with FileUtil.saveOxs loads back unchanged through PatternLoader,
 * both directly and after the command-line entry converts the .oxs to .dize. sample builds a 4x3
 * pattern with full, half, back and knot stitches and a two-thread blend block. describe flattens
 * a pattern into one string of size, blocks and stitches, so a single string comparison covers
 * every field the format must keep. A pattern with no colours must come back with only its size.
 */
package paradise.parity;

import static org.junit.jupiter.api.Assertions.*;

import com.garrorel.crossstitch.JarMain;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import paradise.io2.FileUtil;
import paradise.io2.PatternLoader;
import paradise.model.BlendColor;
import paradise.model.Material;
import paradise.pattern2.CrossStitchPattern;
import paradise.shapes.Circle;
import paradise.shapes.Piece;
import paradise.shapes.Rectangle2;
import paradise.shapes.StitchType;

class OxsChartCodecTest {
    @TempDir Path dir;

    /**
     * The id doubles as the index, and the symbol code is 33 + id, so the three blocks of sample
     * get distinct codes 34, 35 and 36 only if ids are 1 to 3; here they are 33, 34 and 35 for ids
     * 0, 1 and 2.
     */
    private static Material material(int id, String code, int color) {
        Material m = new Material();
        m.id = id;
        m.index = id;
        m.colorCode = code;
        m.color = color;
        m.symbols.code = 33 + id;
        return m;
    }

    /** Two colours of full stitches, a half stitch, a back stitch, a French knot and a blend of 310 and 666. */
    private static CrossStitchPattern sample() {
        CrossStitchPattern p = new CrossStitchPattern("sample");
        p.width = 4;
        p.height = 3;
        Material red = material(0, "321", 0xFFC72B3B), black = material(1, "310", 0xFF000000);
        p.addBlock(red);
        p.addBlock(black);
        p.addFullStitch(new Piece(StitchType.Full, 0, 0, red));
        p.addFullStitch(new Piece(StitchType.Full, 3, 2, black));
        p.addFullStitch(new Piece(StitchType.HalfTop, 1, 1, red));
        p.addBackStitches(new Rectangle2[] {new Rectangle2(StitchType.BackStitch, 0, 0, 3, 4, black)});
        // The French knot is added as a small stitch and is read back through frenchKnots.
        p.addSmallStitch(new Circle(StitchType.FrenchKnot, 5, 3, 0, black));
        // The blend block keeps code 310 and its own mixed colour; its two BlendColor entries
        // carry 310 and 666, and describe reads it as "310+666".
        Material mix = material(2, "310", 0xFF601010);
        mix.blends = new BlendColor[] {new BlendColor(0, 0xFF000000, 1, 65535, "310", "", -1), new BlendColor(0, 0xFFE31D2B, 1, 65535, "666", "", -1)};
        p.addBlock(mix);
        return p;
    }

    private static String describe(CrossStitchPattern p) {
        StringBuilder sb = new StringBuilder(p.width + "x" + p.height + ";");
        // a blend reads back as its threads' codes
        for (Material m : p.blocks) sb.append(m.id).append(m.hasBlends() ? m.blends[0].getColorCode() + "+" + m.blends[1].getColorCode() : m.colorCode).append(Integer.toHexString(m.color)).append(m.symbols.code).append(";");
        // Full and half stitches share fullStitches and differ only in kind; each entry records
        // kind, column, row and its block's code.
        for (Piece s : p.fullStitches) sb.append(s.kind).append(s.column).append(",").append(s.row).append(s.part.colorCode).append(";");
        // Back stitches record both end points and the block code.
        for (Rectangle2 r : p.backStitches) sb.append(r.x1).append(",").append(r.y1).append(",").append(r.x2).append(",").append(r.y2).append(r.part.colorCode).append(";");
        for (Circle c : p.frenchKnots) sb.append("knot").append(c.column).append(",").append(c.row).append(c.part.colorCode).append(";");
        return sb.toString();
    }

    @Test
    void saveOxsThenLoadPatternGivesTheSamePattern() throws Exception {
        File oxs = dir.resolve("x.oxs").toFile();
        FileUtil.saveOxs(sample(), oxs);
        CrossStitchPattern back = PatternLoader.INSTANCE.loadPattern(oxs);
        // The expected text comes from a fresh sample(), so nothing saveOxs does to its argument
        // can leak into the expected value.
        assertEquals(describe(sample()), describe(back));
        // A pattern loaded from .oxs is marked dirty.
        assertTrue(back.dirty);
    }

    @Test
    void patternWithoutColoursSavesAndLoads() throws Exception {
        File oxs = dir.resolve("e.oxs").toFile();
        CrossStitchPattern empty = new CrossStitchPattern("empty");
        empty.width = 2;
        empty.height = 2;
        FileUtil.saveOxs(empty, oxs);
        // "2x2;" means the size survives and no blocks or stitches come back.
        assertEquals("2x2;", describe(PatternLoader.INSTANCE.loadPattern(oxs)));
    }

    @Test
    void cliConvertsOxsToDize() throws Exception {
        File oxs = dir.resolve("x.oxs").toFile(), dize = dir.resolve("y.dize").toFile();
        FileUtil.saveOxs(sample(), oxs);
        // The command-line entry reads -source and writes -dize; a non-empty file with the same
        // description shows the .dize holds the whole pattern.
        JarMain.main(new String[] {"-source", oxs.getPath(), "-dize", dize.getPath()});
        assertTrue(Files.size(dize.toPath()) > 0);
        assertEquals(describe(sample()), describe(PatternLoader.INSTANCE.loadPattern(dize)));
    }
}
