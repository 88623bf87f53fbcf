package paradise.json;

import java.io.IOException;

/** Exposes a JSON object's field names as an array indexed by switch constants. */
public interface ElementRegistry {
  /** Writes the name of the field at index {@code fieldIndex} to the writer. */
  void writeFieldName(paradise.j.c jsonWriter, int fieldIndex) throws IOException;
}
