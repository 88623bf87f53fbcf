/*
 * Bridges Gson to ThreadBrand's own serialization: write hands a non-null value to writeJson
 * together with the field-name writer, and read creates an empty ThreadBrand and fills it through
 * readJson with the field-index reader. The Gson instance and the two helpers are supplied once at
 * construction and reused on every call.
 */
package paradise.model;

import java.io.IOException;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import paradise.json.GeneratedAdapter;
import paradise.json.FieldNameWriter;
import paradise.json.FieldIndexReader;

/**
 * Gson type adapter that reads and writes ThreadBrand values, keeping JSON null as null.
 */
public final class ElementAdapter extends TypeAdapter<Object> implements GeneratedAdapter {
   private Gson gson;
   private FieldIndexReader indexReader;
   private FieldNameWriter nameWriter;

   public ElementAdapter(Gson gson, FieldIndexReader indexReader, FieldNameWriter nameWriter) {
      this.gson = gson;
      this.indexReader = indexReader;
      this.nameWriter = nameWriter;
   }

   @Override
   public final void write(JsonWriter out, Object value) throws IOException {
      if (value == null) {
         out.nullValue();
      } else {
         ((ThreadBrand)value).writeJson(this.gson, out, this.nameWriter);
      }
   }

   @Override
   public final Object read(JsonReader jsonReader) throws IOException {
      // peek does not consume the token, so the null must be consumed with nextNull before
      // returning, or the reader would stay positioned on it.
      if (jsonReader.peek() == JsonToken.NULL) {
         jsonReader.nextNull();
         return null;
      } else {
         ThreadBrand instance = new ThreadBrand();
         instance.readJson(this.gson, jsonReader, this.indexReader);
         return instance;
      }
   }
}
