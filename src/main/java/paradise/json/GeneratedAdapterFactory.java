/*
 * Gson factory that builds adapters for PaletteFile and ThreadBrand, giving each the Gson context
 * and one shared lookup and name writer.
 */
package paradise.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import paradise.model.ElementAdapter;
import paradise.model.ThreadBrand;
import paradise.adapter.PaletteFile;

/**
 * Creates the adapters for {@link PaletteFile} and {@link ThreadBrand}.
 */
public final class GeneratedAdapterFactory implements TypeAdapterFactory {

  private static final FieldIndexLookup indexReader = new FieldIndexLookup();
  private static final FieldNameArrayWriter nameWriter = new FieldNameArrayWriter();

  @Override
  public final <T> TypeAdapter<T> create(
      Gson context, TypeToken<T> type) {
    // An exact raw-class match means subclasses fall through to null, so Gson asks its next
    // factory.
    if (type.getRawType() == PaletteFile.class) {
      // This is paradise.adapter's ElementAdapter, unlike the imported paradise.model one used for
      // ThreadBrand.
      return (TypeAdapter<T>) new paradise.adapter.ElementAdapter(context, indexReader, nameWriter);
    } else if (type.getRawType() == ThreadBrand.class) {
      return (TypeAdapter<T>) new ElementAdapter(context, indexReader, nameWriter);
    } else {
      return null;
    }
  }
}
