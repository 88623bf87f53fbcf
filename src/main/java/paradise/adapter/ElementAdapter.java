package paradise.adapter;

import java.io.IOException;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import paradise.json.AdapterFactory;
import paradise.json.ElementRegistry;
import paradise.json.FieldIndexReader;

/**
 * Serializes and deserializes PaletteFile values, delegating the body to PaletteFile itself with
 * the shared context, registry and type token.
 */
public final class ElementAdapter extends TypeAdapter<Object> implements AdapterFactory {
    private Gson context;

    private FieldIndexReader typeToken;

    private ElementRegistry registry;


    public ElementAdapter(Gson context, FieldIndexReader typeToken, ElementRegistry registry) {
        super();
        this.context = context;
        this.typeToken = typeToken;
        this.registry = registry;
    }

    @Override
    public final void write(JsonWriter jsonWriter, Object pattern) throws IOException {
        // A null value becomes a JSON null, and read turns a JSON null back into null, so null
        // round-trips.
        if (pattern == null) {
            jsonWriter.nullValue();
            return;
        }

        // Any non-null value that is not a PaletteFile fails here with ClassCastException.
        var source = (PaletteFile) pattern;
        source.write(context, jsonWriter, registry);
    }

    @Override
    public final Object read(JsonReader jsonReader) throws IOException {
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull();
            return null;
        }
        var result = new PaletteFile();
        result.read(context, jsonReader, typeToken);
        return result;
    }
}
