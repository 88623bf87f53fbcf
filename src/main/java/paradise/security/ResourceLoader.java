/*
 * Opens a named resource packaged under PDFBox's resources path, looking it up through the
 * GlyphList class.
 */
package paradise.security;

import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;

public final class ResourceLoader {
  public static InputStream openResource(String name) throws IOException {
    // resolved against the PDFBox resources folder
    String address = "/org/apache/pdfbox/resources/" + name;
    // Yields null when no such resource exists.
    return GlyphList.class.getResourceAsStream(address);
  }
}
