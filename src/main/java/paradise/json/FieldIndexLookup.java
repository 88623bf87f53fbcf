/*
 * Turns a JSON field name read from a Gson JsonReader into a fixed integer index, using a map
 * built once when the class loads.
 */
package paradise.json;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.stream.JsonReader;

/** Maps field names to switch constants. */
public final class FieldIndexLookup implements FieldIndexReader {
  private static final Map<String, Integer> fieldIndexes;

  static {
    Map<String, Integer> m = new HashMap<>();
    // Indices 0 to 15 equal each name's position in FieldNameArrayWriter's array, so reading and
    // writing map a name to the same number.
    m.put("isMetallic", 0);
    m.put("brandName", 1);
    m.put("code", 2);
    m.put("palettes", 3);
    m.put("isMultiColor", 4);
    m.put("xspCodes", 5);
    m.put("version", 6);
    m.put("colorsFile", 7);
    m.put("isFabric", 8);
    m.put("isBead", 9);
    m.put("Companion", 10);
    m.put("pmCodes", 11);
    m.put("name", 12);
    m.put("shortName", 13);
    m.put("isTrusted", 14);
    m.put("info", 15);
    fieldIndexes = m;
  }

  @Override
  public final int readFieldIndex(JsonReader reader) throws IOException {
    String key = reader.nextName();
    Integer index = fieldIndexes.get(key);
    // A name not in the map, such as "color", gives -1 instead of null.
    return index == null ? -1 : index;
  }
}
