package paradise.json;

import paradise.b.v;
import paradise.b.w;
import paradise.model.ElementAdapter;
import paradise.model.ThreadColor2;
import paradise.adapter.PaletteFile;
import paradise.palette.PaletteFileAdapter;

/**
 * Creates the adapters for {@link PaletteFile} and {@link ThreadColor2}.
 */
public final class GeneratedAdapterFactory implements w {

  /**
   * One lookup and one writer are shared by every adapter this factory creates.
   */
  private static final FieldIndexLookup indexReader = new FieldIndexLookup();
  private static final FieldNameArrayWriter nameWriter = new FieldNameArrayWriter();

  @Override
  public final <T> v<T> a(
      paradise.b.e context, paradise.i.a<T> source) {
    // Only an exact class match counts; subclasses are not matched.
    if (source.a() == PaletteFile.class) {
      return (v<T>) new PaletteFileAdapter(context, indexReader, nameWriter);
    } else if (source.a() == ThreadColor2.class) {
      return (v<T>) new ElementAdapter(context, indexReader, nameWriter);
    } else {
      // null means this factory supplies no adapter for the type.
      return null;
    }
  }
}
