/*
 * Gson TypeAdapter that maps a JSON null to a Java null in both directions and otherwise hands the
 * stream to a PaletteFile, which reads or writes its own members itself; the adapter consumes or
 * emits only the null token.
 */
package paradise.adapter;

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
 * Serializes and deserializes PaletteFile values, delegating the body to PaletteFile itself with
 * the shared context, field name writer and field index reader.
 */
public final class ElementAdapter extends TypeAdapter<Object> implements GeneratedAdapter {
    /**
     * Passed unchanged to each PaletteFile call; indexReader is used only when reading and
     * nameWriter only when writing.
     */
    private Gson context;

    private FieldIndexReader indexReader;

    private FieldNameWriter nameWriter;


    public ElementAdapter(Gson context, FieldIndexReader indexReader, FieldNameWriter nameWriter) {
        super();
        this.context = context;
        this.indexReader = indexReader;
        this.nameWriter = nameWriter;
    }

    @Override
    public final void write(JsonWriter jsonWriter, Object value) throws IOException {
        if (value == null) {
            jsonWriter.nullValue();
            return;
        }

        // A non-null value of any other type fails this cast with a ClassCastException.
        var source = (PaletteFile) value;
        source.write(context, jsonWriter, nameWriter);
    }

    @Override
    public final Object read(JsonReader jsonReader) throws IOException {
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull();
            return null;
        }
        var result = new PaletteFile();
        result.read(context, jsonReader, indexReader);
        return result;
    }
}
