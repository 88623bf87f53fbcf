/*
 * Checks that PatternLoader picks the reader for a .css file from its leading bytes rather than
 * from its extension, in a fresh temporary directory that JUnit creates for each test.
 */
package paradise.reader;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import paradise.io2.FileUtil;
import paradise.pattern2.CrossStitchPattern;

class PatternLoaderTest {
    @TempDir Path dir;

    /** A .css file is loaded as whatever its first bytes name; unknown bytes load nothing. */
    @Test
    void cssFileIsDispatchedByItsHeader() throws Exception {
        CrossStitchPattern p = new CrossStitchPattern("p");
        p.width = 2;
        p.height = 2;
        File css = dir.resolve("a.css").toFile();
        FileUtil.saveDize(p, css, null);
        assertEquals(2, paradise.io2.PatternLoader.INSTANCE.loadPattern(css).width);

        // Five bytes that match no known header make loadPattern return null rather than throw.
        Files.write(css.toPath(), new byte[] {1, 2, 3, 4, 5});
        assertNull(paradise.io2.PatternLoader.INSTANCE.loadPattern(css));
    }
}
