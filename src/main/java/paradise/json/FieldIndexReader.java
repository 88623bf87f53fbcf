package paradise.json;

import java.io.IOException;

import com.google.gson.stream.JsonReader;

/** Exposes a JSON object's field name as a switch-able index. */
public interface FieldIndexReader {
  /**
   * Returns the switch constant index of the field name read from {@code reader}, or -1 if the
   * field is not known.
   */
  int readFieldIndex(JsonReader reader) throws IOException;
}
