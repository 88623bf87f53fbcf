package paradise.json;

import java.io.IOException;

import com.google.gson.stream.JsonWriter;

/** Exposes a JSON object's field names as an array indexed by switch constants. */
public interface FieldNameWriter {
  /** Writes the name of the field at index {@code fieldIndex} to the writer. */
  void writeFieldName(JsonWriter jsonWriter, int fieldIndex) throws IOException;
}
