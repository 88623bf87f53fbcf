/*
 * Writes a field name to a Gson JsonWriter by looking up its integer index in a fixed array, the
 * reverse of FieldIndexLookup's map.
 */
package paradise.json;

import java.io.IOException;

import com.google.gson.stream.JsonWriter;

/** Maps switch constants to field names. */
public final class FieldNameArrayWriter implements FieldNameWriter {
  private static final String[] FIELD_NAMES = {
    "isMetallic",
    "brandName",
    "code",
    "palettes",
    "isMultiColor",
    "xspCodes",
    "version",
    "colorsFile",
    "isFabric",
    "isBead",
    "Companion",
    "pmCodes",
    "name",
    "shortName",
    "isTrusted",
    "info",
  };

  @Override
  public final void writeFieldName(JsonWriter jsonWriter, int fieldIndex) throws IOException {
    // An index of -1 or above 15 throws ArrayIndexOutOfBoundsException.
    jsonWriter.name(FIELD_NAMES[fieldIndex]);
  }
}
