package paradise.model;

import java.io.IOException;

import paradise.b.v;

/**
 * Gson type adapter that reads and writes ThreadColor2 values, keeping JSON null as null.
 */
public final class ElementAdapter extends v implements paradise.cT.f {
   private paradise.b.e gson;
   private paradise.cT.b elementType;
   private paradise.cT.d typeToken;

   public ElementAdapter(paradise.b.e gson, paradise.cT.b elementType, paradise.cT.d typeToken) {
      this.gson = gson;
      this.elementType = elementType;
      this.typeToken = typeToken;
   }

   @Override
   public final void a(paradise.j.c out, Object value) throws IOException {
      // A null value is written as JSON null instead of calling writeJson.
      if (value == null) {
         out.f();
      } else {
         ((ThreadColor2)value).writeJson(this.gson, out, this.typeToken);
      }
   }

   @Override
   public final Object a(paradise.j.a jsonReader) throws IOException {
      // The null token must be consumed, or the reader stays on it and the next read fails.
      if (jsonReader.f() == paradise.j.b.NULL) {
         jsonReader.n();
         return null;
      } else {
         ThreadColor2 instance;
         (instance = new ThreadColor2()).readJson(this.gson, jsonReader, this.elementType);
         return instance;
      }
   }
}
