package paradise.adapter;

import java.io.IOException;

import paradise.b.AbstractAdapter;
import paradise.b.ByteSource;
import paradise.cT.AdapterFactory;
import paradise.cT.ElementRegistry;
import paradise.cT.TypeToken;
import paradise.j.JsonReader;
import paradise.j.JsonToken;
import paradise.j.JsonWriter;

/**
 * Serializes and deserializes PaletteFile values, delegating the body to PaletteFile itself with
 * the shared context, registry and type token.
 */
public final class ElementAdapter extends AbstractAdapter implements AdapterFactory {
    private ByteSource context;

    private TypeToken typeToken;

    private ElementRegistry registry;


    public ElementAdapter(ByteSource context, TypeToken typeToken, ElementRegistry registry) {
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
